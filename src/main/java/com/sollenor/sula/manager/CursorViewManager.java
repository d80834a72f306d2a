/*
 * Manages overlay cursor images, one per display id, each shown as a small window through the
 * WindowManager. showCursor with a Context builds the view from a Flutter asset and adds it once
 * per id; after that, setCursor moves the window and the one-argument hide and show calls toggle
 * its visibility. The static windowManager is stored when a view is added and reused for later
 * layout updates, so setCursor only works after such an add.
 */
package com.sollenor.sula.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import io.flutter.FlutterInjector;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CursorViewManager {

    static String TAG = "CursorViewManager";
    static WindowManager windowManager;
    /**
     * Keyed by display id. An entry is put only after its view has been added to the window
     * manager, and nothing in this class removes entries.
     */
    static Map<Integer,View> cursorViews = new HashMap<>();

    public static void setCursor(int x, int y, int displayId) {
        // Requires a view already registered for displayId. An unknown id yields null here, and
        // the next line then throws NullPointerException.
        View cursorView = cursorViews.get(displayId);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cursorView.getLayoutParams();
        // These are offsets from the top-left corner, because the view was added with gravity TOP
        // | START.
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(cursorView, params);
    }

    /**
     * Unknown ids are ignored, so callers may pass any display id, including one that has no
     * cursor.
     */
    public static void hideCursor(int displayId) {
        View cursorView = cursorViews.get(displayId);
        if (cursorView == null) {
            return;
        }
        cursorView.setVisibility(View.GONE);
    }

    public static void showCursor(int displayId) {
        View cursorView = cursorViews.get(displayId);
        if (cursorView == null) {
            return;
        }
        cursorView.setVisibility(View.VISIBLE);
    }

    /**
     * A new view is decoded from the default asset on every call, even when the id already has a
     * view; in that case the three-argument overload returns early and the new view is discarded.
     */
    public static void showCursor(int displayId, Context context) throws IOException {
        showCursor(displayId, context, getDefaultCursorView(context));
    }

    public static void showCircleCursor(int displayId, Context context) throws IOException {
        showCursor(displayId, context, getCircleCursorView(context));
    }

    /**
     * The asset path is resolved through the Flutter loader, because Flutter packages its assets
     * under a lookup key. The decoded bitmap is copied over its full bounds, and a failure to open
     * the asset is rethrown unchecked.
     */
    public static ImageView getCircleCursorView(Context context) {
        AssetManager am = context.getAssets();
        String assetKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/circle_cursor.png");
        final Bitmap bitmap;
        try {
            InputStream assetStream = am.open(assetKey);
            Bitmap assetBitmap = BitmapFactory.decodeStream(assetStream);
            bitmap = Bitmap.createBitmap(
                    assetBitmap,
                    0,
                    0,
                    assetBitmap.getWidth(),
                    assetBitmap.getHeight()
            );
            // The stream is closed only on success; if decoding or copying throws, close is
            // skipped.
            assetStream.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setDrawingCacheEnabled(false);
        return view;
    }

    /**
     * Same steps as getCircleCursorView, but reads assets/cursor.png.
     */
    public static ImageView getDefaultCursorView(Context context) {
        AssetManager am = context.getAssets();
        String assetKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/cursor.png");
        final Bitmap bitmap;
        try {
            InputStream assetStream = am.open(assetKey);
            Bitmap assetBitmap = BitmapFactory.decodeStream(assetStream);
            bitmap = Bitmap.createBitmap(
                    assetBitmap,
                    0,
                    0,
                    assetBitmap.getWidth(),
                    assetBitmap.getHeight()
            );
            assetStream.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setDrawingCacheEnabled(false);
        return view;
    }


    /**
     * A second call for an id that already has a view returns at once, so the first view stays and
     * the new one is never added.
     */
    public static void showCursor(int displayId, Context context, View cursorView) {
        if (cursorViews.containsKey(displayId)) {
            return;
        }

        // The window manager from this context is stored for later setCursor calls on any display.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.TOP | Gravity.START;
        // The overlay takes no focus and lets touches outside it pass to windows behind. It may
        // also lay out over the system bars and past the screen edges.
        params.flags |=
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // A fixed 48x48 pixel window replaces the WRAP_CONTENT sizes given to the constructor, and
        // the cursor starts at the top-left corner.
        params.width = 48;
        params.height = 48;
        params.x = 0;
        params.y = 0;

        Log.d(TAG , "show cursor");
        // addView throws if the window cannot be added, for example without overlay permission.
        // The id is then not recorded, so a later call tries again.
        windowManager.addView(cursorView, params);
        cursorViews.put(displayId, cursorView);
    }
}

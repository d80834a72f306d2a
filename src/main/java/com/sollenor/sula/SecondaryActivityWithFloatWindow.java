/*
 * Shows a placeholder text view and lays a full-screen Flutter overlay window over the same
 * display, driven by the engine FlutterHelper returns for that display id. onCreate reads the
 * side-by-side 3D extra before building the overlay, because showFlutterFullScreen uses it to
 * choose between one full-screen view and a horizontal layout whose right half mirrors each drawn
 * Flutter frame. A hide_window call on the second channel hides the overlay and sets hasAppOpened;
 * after that, focus returning to the placeholder shows the overlay again. A separate
 * MediaProjection path turns captured screen frames into bitmaps drawn onto the mirror surface.
 */
package com.sollenor.sula;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.window.layout.WindowMetricsCalculator;

import com.sollenor.aas_client.AASClient;
import com.sollenor.sula.manager.CursorViewManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SecondaryActivityWithFloatWindow extends Activity {
    private static final String TAG = "SecondaryActivityWithFloatWindow";
    WindowManager mWindowManager;
    Display currentDisplay;
    /**
     * Created in showFlutterFullScreen, and onDestroy, closeFlutter and the second channel handler
     * all dereference it, so that method must have run first.
     */
    FlutterView flutterViewHome;
    FlutterTextureView flutterTextureView;
    /**
     * Engine for this display's id; the overlay, platform views, plugins and both method channels
     * are bound to it.
     */
    FlutterEngine engine;

    /**
     * Matched in onActivityResult to pick out the screen-capture permission result.
     */
    private static final int REQUEST_CODE = 100;
    MediaProjectionManager projectionManager;
    /**
     * Right half of the side-by-side layout; it stays null unless isSideBySide3D is true.
     */
    SurfaceView mirrorSurfaceView;
    /**
     * Set through onAppOpen by the hide_window call; until then, focus changes on the placeholder
     * leave the overlay's visibility alone.
     */
    boolean hasAppOpened = false;
    /**
     * Read from the launching intent extra of the same name, and it must be set before
     * showFlutterFullScreen runs.
     */
    boolean isSideBySide3D = false;
    /**
     * Keeps at most one mirror update posted at a time; it is read and written on the UI thread.
     */
    private boolean isUpdating = false;
    /**
     * Held so stop() can remove the same listener instance that was added.
     */
    private ViewTreeObserver.OnDrawListener drawListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Its id keys the engine, the circle cursor and the screen dispatcher.
        currentDisplay = mWindowManager.getDefaultDisplay();
        TextView textView = new TextView(this);
        textView.setText("Placeholder for FlutterView");
        // The listener sits on the placeholder because the overlay is FLAG_NOT_FOCUSABLE, so
        // window focus arrives through this activity's own window.
        textView.getViewTreeObserver()
                .addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        Log.d(TAG, "onWindowFocusChanged invoked textview hasFocus -> " + hasFocus);
                        // After hide_window made the overlay invisible, regaining focus here
                        // brings it back; before that call the flag is false and nothing changes.
                        if (hasFocus && hasAppOpened) {
                            Log.d(TAG, "onWindowFocusChanged invoked textview hasFocus -> " + hasFocus);
                            flutterViewHome.setVisibility(View.VISIBLE);
                        }
                    }
                });
        setContentView(textView);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing extras or a missing key leave the default false, which gives the single
                // full-screen overlay.
                isSideBySide3D = extras.getBoolean("isSideBySide3D", false);
                Log.d(TAG, "isSideBySide3D -> " + isSideBySide3D);
            }
        }

        // Must come after the extra is read, since the window layout depends on isSideBySide3D.
        showFlutterFullScreen();

        try {
            // An IOException from showing the cursor is rethrown unchecked, which aborts onCreate.
            CursorViewManager.showCircleCursor(currentDisplay.getDisplayId(), this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ScreenManager.getInstance().connectDispatcher(this, currentDisplay.getDisplayId());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged invoked hasFocus -> " + hasFocus);
    }

    /**
     * Called from onDestroy; removeView needs the exact view that was added to the window manager.
     */
    void closeFlutter() {
        // The overlay window's root: in side-by-side 3D mode that is the layout holding the view.
        mWindowManager.removeView(flutterViewHome.getRootView());
    }

    @Override
    protected void onDestroy() {
        // The engine is cached per display and outlives this activity, so the overlay goes and the
        // engine lets go of the view and the platform views' output target.
        closeFlutter();
        flutterViewHome.detachFromFlutterEngine();
        engine.getPlatformViewsController().detach();
        super.onDestroy();
    }

    void showFlutterFullScreen() {

        engine = FlutterHelper.getEngine(this, currentDisplay.getDisplayId());

        AASClient.addFlutterEngine(engine);
        Log.d("sula", "testFlutterFullScreen invoke");

        WindowManager.LayoutParams params;
        // From Android O, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY instead
        // of TYPE_PHONE; both need the draw-over-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }


        // Explicitly set the gravity
        params.gravity = Gravity.TOP | Gravity.START;
        // OR-ing keeps the constructor flags; the layout flags let the window extend over screen
        // areas normally kept for system bars.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        params.x = 0;
        params.y = 0;

        WindowMetricsCalculator windowMetricsCalculator = WindowMetricsCalculator.getOrCreate();
        // Replaces MATCH_PARENT with the largest bounds a window can take here, e.g. 1920x1080 on
        // a 1920x1080 screen.
        Rect maximumBounds = windowMetricsCalculator.computeMaximumWindowMetrics(this).getBounds();
        params.width = maximumBounds.width();
        params.height = maximumBounds.height();

        // A texture-backed view is used because TextureView.getBitmap is what
        // updateTargetSurfaceView reads frames from.
        flutterTextureView = new FlutterTextureView(this);

        flutterViewHome = new FlutterView(this, flutterTextureView);

        flutterViewHome.attachToFlutterEngine(engine);

        // Platform views need the activity, renderer and executor attached before plugins and the
        // custom view factory are registered on the engine.
        engine.getPlatformViewsController().attach(this, engine.getRenderer(), engine.getDartExecutor());

        GeneratedPluginRegister.registerGeneratedPlugins(engine);
        // Reports the resumed state to Dart so the app renders as a foreground app.
        engine.getLifecycleChannel().appIsResumed();

        // Register a custom PlatformView
        FlutterHelper.registerPlatformView(engine);

        // Built for its side effect of setting up the first channel; the instance is not kept.
        new MethodChannelHandler(engine, this);

        // Second channel on the same messenger; its handler holds this activity so it can hide the
        // overlay.
        MethodChannel channelSecond = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                "second_sula");
        SecondMethodChannelHandler secondMethodChannelHandler = new SecondMethodChannelHandler(this);
        channelSecond.setMethodCallHandler(secondMethodChannelHandler);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (isSideBySide3D) {
            mirrorSurfaceView = new SurfaceView(this);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            // Horizontal LinearLayout (the default orientation) with Flutter on the left half and
            // the mirror on the right; a 1920-pixel-wide display gives two 960-pixel columns, and
            // an odd width such as 1921 leaves one pixel uncovered.
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams flutterViewParams = new LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams surfaceViewParams = new LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);

            linearLayout.addView(flutterViewHome, flutterViewParams);
            linearLayout.addView(mirrorSurfaceView, surfaceViewParams);
            // The layout, not flutterViewHome, becomes the window root, which is why closeFlutter
            // removes getRootView().
            windowManager.addView(linearLayout, params);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            // Mirror each drawn Flutter frame into mirrorSurfaceView, at most one pending update at a
            // time
            drawListener = new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    // The flag is set before posting and cleared after the update, so draws that
                    // happen while a post is pending are dropped, not queued.
                    if (!isUpdating) {
                        isUpdating = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTargetSurfaceView();
                                isUpdating = false;
                            }
                        });
                    }

                }
            };
            // Added to the texture view's tree, which is the overlay window's tree, so each draw
            // pass of that window triggers it.
            flutterTextureView.getViewTreeObserver().addOnDrawListener(drawListener);

            // The callbacks only log; updateTargetSurfaceView locks the canvas directly and gets
            // null while the surface is not ready.
            mirrorSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                    Log.d(TAG, "mirrorSurfaceView surfaceCreated");
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                }
            });
        } else {
            windowManager.addView(flutterViewHome, params);
        }
    }

    private void updateTargetSurfaceView() {
        // Until the texture's surface exists there is nothing to read, so the update is skipped.
        if (!flutterTextureView.isAvailable()) {
            return;
        }

        // Each call allocates a new view-sized bitmap, which is recycled below once drawn.
        Bitmap bitmap = flutterTextureView.getBitmap();

        if (bitmap != null) {
            // Draw the Bitmap onto the targetSurfaceView
            Canvas canvas = mirrorSurfaceView.getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    // Drawn unscaled at 0,0; with both halves the same width, the copy lines up
                    // with the mirror column.
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } finally {
                    // Posting in finally keeps the surface from staying locked if drawing throws.
                    mirrorSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            // Recycle the Bitmap to free up memory
            bitmap.recycle();
        }
    }

    /**
     * Stops further mirror updates by removing the listener added in the side-by-side branch.
     */
    public void stop() {
        flutterTextureView.getViewTreeObserver().removeOnDrawListener(drawListener);
    }

    /**
     * Copies one frame between SurfaceViews through PixelCopy, with the callback run on the main
     * looper.
     */
    private void renderSurfaceToSurface(SurfaceView sourceSurfaceView,
            SurfaceView targetSurfaceView) {
        Surface sourceSurface = sourceSurfaceView.getHolder().getSurface();
        Surface targetSurface = targetSurfaceView.getHolder().getSurface();

        if (sourceSurface.isValid() && targetSurface.isValid()) // Make sure the surfaces are valid
        {

            Log.d(TAG, "renderSurfaceToSurface sourceSurfaceView -> " + sourceSurfaceView);

            // Sized to the source view; the callback recycles it after a successful or failed copy
            // alike.
            Bitmap bitmap = Bitmap.createBitmap(sourceSurfaceView.getWidth(), sourceSurfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            PixelCopy.request(sourceSurfaceView, bitmap, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    // Pixels have been copied successfully

                    Log.d(TAG, "Pixels copied successfully");

                    Canvas targetCanvas = targetSurface.lockCanvas(null); // Get the Canvas of
                                                                          // the target Surface

                    if (targetCanvas != null) {
                        try {
                            // Clear the target Surface before drawing
                            targetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                            // Draw the rendering content of the source Surface onto the target Surface
                            targetCanvas.drawBitmap(bitmap, 0, 0, null);
                        } finally {
                            targetSurface.unlockCanvasAndPost(targetCanvas); // Unlock and post the
                                                                             // content to the target
                                                                             // Surface
                        }
                    }

                } else {
                    Log.e("RenderSurface", "Failed to copy pixels: " + copyResult);
                }
                bitmap.recycle();
            }, new Handler(Looper.getMainLooper()));

        } else {
            // Handle the case where one or both of the surfaces are invalid
            Log.e(TAG, "Invalid surface");
        }
    }

    /**
     * Mirrors the screen into an ImageReader through a virtual display half the real width, e.g.
     * 960x1080 for a 1920x1080 screen, and draws each newest image onto the mirror surface.
     */
    private void startScreenCapture(MediaProjection mediaProjection) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        int densityDpi = displayMetrics.densityDpi;
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        Log.d(TAG, "startScreenCapture displayWidth -> " + displayWidth + " displayHeight -> " + displayHeight);
        // Two buffers let one image be processed while the next is written.
        ImageReader imageReader = ImageReader.newInstance(displayWidth, displayHeight,
                PixelFormat.RGBA_8888, 2);

        Surface surface = imageReader.getSurface();

        mediaProjection.createVirtualDisplay("applib-vd",
                displayWidth / 2, displayHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                surface, null, null);

        // A null handler runs the listener on the calling thread's looper.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Takes the newest frame and discards older queued ones, so slow drawing skips
                // frames instead of falling behind.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    processImage(image);
                    // Closing returns the buffer to the reader; with both buffers held, no new
                    // frames arrive.
                    image.close();
                }
            }
        }, null);

    }

    private void processImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows can be wider than the pixels they hold: for width 960, 4 bytes per pixel and a
        // stride of 3904, padding is 3904 - 3840 = 64 bytes.
        int rowPadding = rowStride - pixelStride * image.getWidth();

        // Create bitmap from image buffer
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride,
                image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        // Render the bitmap onto mirrorSurfaceView
        Canvas canvas = mirrorSurfaceView.getHolder().lockCanvas();
        canvas.drawBitmap(bitmap, 0, 0, null);
        mirrorSurfaceView.getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Called by the hide_window handler, so the placeholder's focus listener may show the overlay
     * again.
     */
    void onAppOpen() {
        hasAppOpened = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and a denied capture, are ignored.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                startScreenCapture(mediaProjection);

            }
        }
    }
}

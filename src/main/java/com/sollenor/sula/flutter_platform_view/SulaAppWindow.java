/*
 * Shows a virtual display inside a Flutter widget. A TextureView's surface feeds the display,
 * touches on the view are injected onto that display, and a per-view MethodChannel links the
 * widget to Dart. Creation parameters set the starting size, density and corner radius. Later
 * channel calls resize the display, move tasks between displays and take focus. The display is
 * created when the first surface arrives and its id is sent to Dart as "display"; later surfaces
 * are only reattached to it. dispose cuts the channel and frees the display, surface and texture
 * on a delayed background thread.
 */
package com.sollenor.sula.flutter_platform_view;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import com.sollenor.sula.input.Position;
import com.sollenor.sula.manager.SulaInputManager;
import com.sollenor.sula.util.DisplayHelper;
import com.sollenor.sula.util.ShizukuSystemServerApi;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

class SulaAppWindow implements PlatformView {

    static String TAG = "SulaAppWindow";
    FlutterEngine engine;
    MethodChannel channel;
    /**
     * Wraps surfaceTexture; the two are set together when the texture becomes available, and this
     * Surface is swapped for a new one on each size change.
     */
    Surface surface = null;
    SurfaceTexture surfaceTexture;
    /**
     * Set only when the display is created; a later surface reuses the same display, so the id
     * does not change.
     */
    int displayId = Display.INVALID_DISPLAY;

    VirtualDisplay virtualDisplay;
    /**
     * Pixel size from the creation params, replaced by the resize call; onTouch drops points
     * beyond it.
     */
    int width = 0;
    int height = 0;
    /**
     * Kept from creation and passed unchanged to every create and resize of the display.
     */
    int densityDpi = 0;
    /**
     * Gives the view's full bounds with corners of the given radius in pixels; with
     * setClipToOutline, the drawn display is clipped to a rounded rectangle that follows the
     * view's current size.
     */
    public class RoundedOutlineProvider extends ViewOutlineProvider {
        private final float radius;

        public RoundedOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }

    /**
     * For a SurfaceHolder: the first surface creates the display, announces its id and registers a
     * rotation watcher, and later surfaces only reattach to the existing display.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated holder.getSurface" + holder.getSurface());
            if (virtualDisplay != null) {
                virtualDisplay.setSurface(holder.getSurface());
            } else {
                virtualDisplay = DisplayHelper.createVD(width, height,
                        densityDpi, holder.getSurface());
                displayId = virtualDisplay.getDisplay().getDisplayId();
                Log.d(TAG, "virtualDisplay.getDisplay().getDisplayId() " + virtualDisplay.getDisplay().getDisplayId());
                channel.invokeMethod("display", virtualDisplay.getDisplay().getDisplayId());


                // Binder callbacks arrive off the main thread, and Flutter channels must be called
                // on the platform thread, so each case posts its call to the main looper;
                // ROTATION_90, for example, sends "rotate" with 90, and any other value sends
                // nothing.
                IRotationWatcher.Stub rotationStub = new IRotationWatcher.Stub() {
                    @Override
                    public void onRotationChanged(int rotation) throws RemoteException {
                        Log.d(TAG, "Display rotated, request reset rotation " + rotation);
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        channel.invokeMethod("rotate", 0);
                                    }
                                });
                                break;
                            case Surface.ROTATION_90:
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        channel.invokeMethod("rotate", 90);
                                    }
                                });
                                break;
                            case Surface.ROTATION_180:
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        channel.invokeMethod("rotate", 180);
                                    }
                                });
                                break;
                            case Surface.ROTATION_270:
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "rotate 270");
                                        channel.invokeMethod("rotate", 270);
                                    }
                                });
                                break;
                        }
                    }
                };
                try {
                    // Watches the rotation of the new display only; a RemoteException aborts
                    // surface creation as an unchecked exception.
                    ShizukuSystemServerApi.WINDOW_MANAGER_INTERFACE.get().watchRotation(rotationStub, displayId);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged holder.getSurface" + holder.getSurface() + " width: " + width + " height: " + height);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // The display is only detached, not released, so the next surfaceCreated reattaches
            // the same display and id.
            virtualDisplay.setSurface(null);
            Log.d(TAG, "surfaceDestroyed");
        }
    };

    private final View surfaceOrTextureView;

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 获取 Pointer 的数量
            int pointerCount = event.getPointerCount();

            int action = event.getAction();
            // The pointer that went down or up is encoded in the action's upper bits:
            // ACTION_POINTER_DOWN for index 1 is 0x105, and (0x105 & 0xff00) >> 8 gives 1; for
            // other actions the result is 0.
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            Log.d(TAG, "action -> " + action + " pointerIndex -> " + pointerIndex);
            // The masked action drops those index bits, leaving values such as ACTION_MOVE that
            // apply to the whole event.
            int rawAction = event.getActionMasked();

            // Each pointer is injected as its own stream under its pointer id, so secondary down
            // and up events are sent as plain DOWN and UP, for the changing pointer alone.
            boolean pointerChange = rawAction == MotionEvent.ACTION_POINTER_DOWN
                    || rawAction == MotionEvent.ACTION_POINTER_UP;
            if (rawAction == MotionEvent.ACTION_POINTER_DOWN) {
                rawAction = MotionEvent.ACTION_DOWN;
            } else if (rawAction == MotionEvent.ACTION_POINTER_UP) {
                rawAction = MotionEvent.ACTION_UP;
            }

            // 遍历所有 Pointer
            for (int i = 0; i < pointerCount; i++) {
                // On a pointer change only that pointer is injected; for any other action every
                // pointer is sent with the same action, so a two-finger move gives two MOVE
                // injections, one under each pointer's id.
                if (pointerChange && i != pointerIndex) {
                    continue;
                }
                // 获取 Pointer ID 和坐标
                int pointerId = event.getPointerId(i);
                float pressure = event.getPressure(i);
                // Button fields belong to the whole event, so every pointer injected from it
                // carries the same values.
                int actionButton = event.getActionButton();
                int buttonState = event.getButtonState();
                // Coordinates are truncated to whole pixels, so 120.7 becomes 120, and are passed
                // together with the stored width and height.
                int pointerX = (int)event.getX(i);
                int pointerY = (int)event.getY(i);

                // 在这里处理 Pointer 信息
                {
                    Position position = new Position(pointerX, pointerY, width, height);
                    // Points past the stored size are dropped: with width 800, x 800 passes and x
                    // 801 is skipped.
                    if (pointerX > width || pointerY > height)
                    {
                        Log.d(TAG, "pointerX -> " + pointerX + " pointerY -> " + pointerY);
                        continue;
                    }
                    // Touches go to the virtual display by id. displayId stays INVALID_DISPLAY until
                    // a surface has created the display.
                    SulaInputManager.getInstance().injectTouch(rawAction, pointerId, position,
                            pressure, actionButton, buttonState, displayId);
                }
            }
            // Returning false lets the view's own touch handling run; because the view is
            // clickable, that handling claims the gesture, so later moves still reach this
            // listener.
            return false;
        }
    };

    /**
     * width, height and densityDpi must be present as Integer and radius as Double, as
     * StandardMessageCodec decodes small Dart ints and doubles; a missing key fails on unboxing.
     */
    SulaAppWindow(Context context, int id, Map<String, Object> creationParams, FlutterEngine engine) {
        this.engine = engine;
        String packageName = (String) creationParams.get("packageName");
        // The suffix is the map's viewId, which must be a String, so "3" gives a name ending in
        // app_window_3; each view needs its own value to get its own channel.
        String channelName = "com.sollenor.neo_desktop/app_window_" + (String) creationParams.get("viewId");

        Log.d(TAG, "instance create creationParams -> " + creationParams);
        width = (Integer)creationParams.get("width");
        height = (Integer)creationParams.get("height");
        densityDpi = (Integer)creationParams.get("densityDpi");
        // Unboxed as Double first, then narrowed to float.
        float radius = (float) (double)creationParams.get("radius");
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), channelName);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                switch (call.method) {
                    // Only acknowledges the call; nothing is resized.
                    case "on_resize":
                        result.success("ok");
                        break;
                    case "resize":
                        // The new size replaces the touch bounds at once. The display is resized
                        // only if it already exists, keeping the creation density; otherwise the
                        // display is later created at the texture's own size.
                        width = (Integer) call.argument("width");
                        height = (Integer) call.argument("height");
                        Log.d(TAG, "resize " + width + " " + height);
                        if (virtualDisplay != null) {
                            virtualDisplay.resize(width, height, densityDpi);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 1000);
                        result.success("ok");
                        break;
                    case "requestFocus":
                        // The view is made focusable again before asking for focus; pointer
                        // capture exists only from API 26, hence the version check.
                        surfaceOrTextureView.setClickable(true);
                        surfaceOrTextureView.setFocusable(true);
                        surfaceOrTextureView.setFocusableInTouchMode(true);
                        surfaceOrTextureView.requestFocus();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            surfaceOrTextureView. requestPointerCapture();
                        }
                        result.success("ok");
                        break;
                    case "move_task":
                        try {
                            // Moves a root task onto the given display through the system server;
                            // both arguments must be Integers. A RemoteException escapes as
                            // unchecked, so no result is sent.
                            ShizukuSystemServerApi.ACTIVITY_TASK_MANAGER_INTERFACE.get().moveRootTaskToDisplay(
                                    (Integer) call.argument("task_id"),
                                    (Integer) call.argument("display_id")
                            );
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                        result.success("ok");
                        break;
                    case "test":
                        result.success("ok");
                        break;
                }
            }
        });

        surfaceOrTextureView = new TextureView(context);
        // Focusable in touch mode, since requestFocus does not succeed in touch mode otherwise.
        surfaceOrTextureView.setClickable(true);
        surfaceOrTextureView.setFocusable(true);
        surfaceOrTextureView.setFocusableInTouchMode(true);

        // The rounded clip uses the radius from the creation params, in pixels.
        surfaceOrTextureView.setOutlineProvider(new RoundedOutlineProvider(radius));
        surfaceOrTextureView.setClipToOutline(true);

        surfaceOrTextureView.setOnTouchListener(onTouchListener);

        ((TextureView)surfaceOrTextureView).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // The first texture creates the display at this callback's width and height, not
                // the stored fields; a later texture re-points the existing display.
                Log.d(TAG, "onSurfaceTextureAvailable");
                // Both are kept, so that a later size change and dispose can release them.
                surfaceTexture = surface;
                SulaAppWindow.this.surface = new Surface(surface);
                if (virtualDisplay != null) {
                    virtualDisplay.setSurface(SulaAppWindow.this.surface);
                } else {
                    virtualDisplay = DisplayHelper.createVD(width, height,
                            densityDpi, SulaAppWindow.this.surface);
                    displayId = virtualDisplay.getDisplay().getDisplayId();
                    // Dart learns the display id only here, once, when the display is created.
                    channel.invokeMethod("display", virtualDisplay.getDisplay().getDisplayId());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                // The display is moved onto a fresh Surface wrapping the same texture on every
                // size change, and the one it leaves is released.
                Surface previous = SulaAppWindow.this.surface;
                SulaAppWindow.this.surface = new Surface(surface);
                virtualDisplay.setSurface(SulaAppWindow.this.surface);
                // Released only after setSurface, so the display is never left pointing at a
                // released Surface.
                previous.release();
                Log.d(TAG, "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                Log.d(TAG, "onSurfaceTextureDestroyed");
                // Returning false tells TextureView not to release the SurfaceTexture itself;
                // dispose releases it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });
    }

    @NonNull
    @Override
    public View getView() {
        return surfaceOrTextureView;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose");
        // Dart no longer reaches this window.
        channel.setMethodCallHandler(null);
        // dispose returns at once. The display, then its surface and texture, are released on a
        // background thread about one second later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interruption ends the thread through an unchecked exception before
                    // anything is released.
                    throw new RuntimeException(e);
                }
                // Each object is released only if it was created; surface and surfaceTexture are
                // assigned together, so a non-null surface implies a texture to release.
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (surface != null) {
                    surface.release();
                    surfaceTexture.release();
                }
            }
        }).start();

    }

    @Override
    public void onFlutterViewAttached(@NonNull View flutterView) {
    }
}

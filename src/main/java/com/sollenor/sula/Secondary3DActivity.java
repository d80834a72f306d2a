/*
 * Shows a Flutter UI twice, side by side, on the display this plain Activity opens on. onCreate
 * shows the circle cursor if overlays are allowed, connects the display to the dispatcher, and
 * wires the per-display engine by hand: plugins, a texture-backed FlutterView, platform views, a
 * method channel handler and the resumed state. The FlutterView and two SurfaceViews each take
 * half the display width; after each draw pass of the texture view, a bitmap snapshot is painted
 * into both surfaces. Touches on the left surface are passed on to the FlutterView.
 */
package com.sollenor.sula;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.sollenor.aas_client.AASClient;
import com.sollenor.sula.manager.CursorViewManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

import java.io.IOException;

public class Secondary3DActivity extends Activity {

  FlutterTextureView flutterTextureView;

  FlutterView flutterView;

  SurfaceView leftSurface;

  SurfaceView rightSurface;

  /**
   * Set only while updateTargetSurfaceView runs; onDraw skips the copy while it is true.
   */
  boolean isUpdating = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterTextureView = new FlutterTextureView(this);
    // Rendering through a FlutterTextureView lets updateTargetSurfaceView read frames with
    // getBitmap.
    flutterView = new FlutterView(this, flutterTextureView);
    Display currentDisplay = getWindowManager().getDefaultDisplay();
    if (Settings.canDrawOverlays(this)) {
      try {
        CursorViewManager.showCircleCursor(
          currentDisplay.getDisplayId(),
          this
        );
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    Log.d(
      "SecondaryActivity",
      "connectDispatcher -> " + currentDisplay.getDisplayId()
    );
    ScreenManager
      .getInstance()
      .connectDispatcher(this, currentDisplay.getDisplayId());
    FlutterEngine flutterEngine = FlutterHelper.getEngine(
      this,
      currentDisplay.getDisplayId()
    );
    AASClient.addFlutterEngine(flutterEngine);
    GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    flutterView.attachToFlutterEngine(flutterEngine);
    FlutterHelper.registerPlatformView(flutterEngine);
    flutterEngine
      .getPlatformViewsController()
      .attach(
        this,
        flutterEngine.getRenderer(),
        flutterEngine.getDartExecutor()
      );

    new MethodChannelHandler(flutterEngine, this);
    // As a plain Activity this class forwards no lifecycle events to Dart, so the resumed state is
    // sent directly.
    flutterEngine.getLifecycleChannel().appIsResumed();

    // 创建FrameLayout并添加左右SurfaceView
    FrameLayout frameLayout = new FrameLayout(this);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    currentDisplay.getRealMetrics(displayMetrics);

    // On a 1920-pixel-wide display the FlutterView and each surface are 960 wide, and the right
    // surface's left margin of 960 puts it on the right half.
    frameLayout.addView(
      flutterView,
      new FrameLayout.LayoutParams(
        displayMetrics.widthPixels / 2,
        displayMetrics.heightPixels
      )
    );
    // Both surfaces are added after the FlutterView, so the left one lies over it in the same
    // half.
    leftSurface = new SurfaceView(this);
    rightSurface = new SurfaceView(this);
    // 设置左右SurfaceView的布局参数
    FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
      displayMetrics.widthPixels / 2,
      displayMetrics.heightPixels
    );
    leftParams.leftMargin = 0;
    FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
      displayMetrics.widthPixels / 2,
      displayMetrics.heightPixels
    );
    rightParams.leftMargin = displayMetrics.widthPixels / 2; // 右侧屏幕
    // 添加左右SurfaceView到布局
    frameLayout.addView(leftSurface, leftParams);
    frameLayout.addView(rightSurface, rightParams);
    leftSurface.setClickable(true);
    leftSurface.setOnTouchListener(
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Returning false lets the surface's own touch handling run after the event is
          // forwarded.
          flutterView.dispatchTouchEvent(event);
          return false;
        }
      }
    );
    // 将布局添加到Activity
    setContentView(frameLayout);
    // 监听FlutterTextureView的内容变化
    flutterTextureView
      .getViewTreeObserver()
      .addOnDrawListener(
        new ViewTreeObserver.OnDrawListener() {
          @Override
          public void onDraw() {
            if (!isUpdating) {
              isUpdating = true;
              updateTargetSurfaceView();
              isUpdating = false;
            }
          }
        }
      );
  }

  @Override
  protected void onDestroy() {
    // The engine is cached per display and outlives this activity, so it lets go of the view and
    // the platform views' output target here; a recreated activity attaches them again.
    flutterView.getAttachedFlutterEngine().getPlatformViewsController().detach();
    flutterView.detachFromFlutterEngine();
    super.onDestroy();
  }

  private void updateTargetSurfaceView() {
    if (!flutterTextureView.isAvailable()) {
      return;
    }
    // 获取FlutterTextureView的快照
    Bitmap bitmap = flutterTextureView.getBitmap();
    if (bitmap != null) {
      // 将快照绘制到左侧目标SurfaceView
      Canvas leftCanvas = leftSurface.getHolder().lockCanvas();
      // lockCanvas returns null while the surface is not ready, and that side is skipped for this
      // frame; the finally block posts a locked canvas even if drawing throws.
      if (leftCanvas != null) {
        try {
          leftCanvas.drawBitmap(bitmap, 0, 0, null); // 绘制快照
        } finally {
          leftSurface.getHolder().unlockCanvasAndPost(leftCanvas);
        }
      }

      // 将快照绘制到右侧目标SurfaceView
      Canvas rightCanvas = rightSurface.getHolder().lockCanvas();
      if (rightCanvas != null) {
        try {
          rightCanvas.drawBitmap(bitmap, 0, 0, null); // 绘制快照
        } finally {
          rightSurface.getHolder().unlockCanvasAndPost(rightCanvas);
        }
      }
      // Each draw pass allocates a new bitmap, so it is freed right after both copies.
      bitmap.recycle(); // 回收快照
    }
  }
}

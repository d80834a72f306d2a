/*
 * Hosts the Flutter UI on the display the activity opens on, and ties it to the cursor, dispatcher
 * and display machinery. During creation the base class calls provideFlutterEngine, which takes
 * the per-display engine from FlutterHelper, and then configureFlutterEngine, which builds the
 * MethodChannelHandler. onCreate then sets up ScreenManager, starts the dispatcher server and
 * cursor on the default display, and connects this display to the dispatcher. After the first
 * Flutter frame a sticky Shizuku listener is added; when the binder arrives the activity opens
 * windows on relevant displays, sends "server_started" to Dart and watches for displays added
 * later. onDestroy removes both listeners.
 */
package com.sollenor.sula;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenor.aas_client.AASClient;
import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.manager.CursorViewManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.manager.ShizukuManager;
import com.sollenor.sula.util.ActivityHelper;
import com.sollenor.sula.util.DisplayHelper;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

import java.io.IOException;
import java.util.List;

import rikka.shizuku.Shizuku;

public class MainActivity extends FlutterActivity
  implements Shizuku.OnBinderReceivedListener {

  static String TAG = "MainActivity";

  /**
   * Set in configureFlutterEngine; onBinderReceived uses its channel, which is only reached after
   * the UI is displayed, so the handler exists by then.
   */
  MethodChannelHandler methodChannelHandler;

  FlutterSurfaceView flutterSurfaceView;

  /**
   * Non-null only after a binder has been received; kept so a repeated binder or onDestroy can
   * unregister it.
   */
  DisplayManager.DisplayListener displayListener;

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Log.d(TAG, "onWindowFocusChanged hasFocus -> " + hasFocus);
  }

  @Override
  public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {
    Log.d(
      TAG,
      "onFlutterSurfaceViewCreated flutterSurfaceView is -> " +
      flutterSurfaceView.getClass().getName()
    );
    // The cast expects the surface view's parent to be a FlutterView and throws ClassCastException
    // otherwise; the result is only logged.
    FlutterView flutterView = (FlutterView) flutterSurfaceView.getParent();
    Log.d(TAG, "flutterView -> " + flutterView);
    this.flutterSurfaceView = flutterSurfaceView;
    io.flutter.Log.setLogLevel(Log.VERBOSE);
    flutterSurfaceView.setOnFocusChangeListener(
      new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          Log.d(TAG, "flutterSurfaceView onFocusChange focus -> " + hasFocus);
        }
      }
    );
    super.onFlutterSurfaceViewCreated(flutterSurfaceView);
  }

  @Override
  public void onFlutterUiDisplayed() {
    super.onFlutterUiDisplayed();
    // The sticky form calls onBinderReceived at once if Shizuku already holds a binder, so a
    // binder that arrived earlier is not missed.
    Shizuku.addBinderReceivedListenerSticky(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    // Runs before the dispatcher calls below, which go through the same ScreenManager instance.
    ScreenManager.getInstance().initScreen(this);

    Display currentDisplay = getWindowManager().getDefaultDisplay();
    int displayId = currentDisplay.getDisplayId();
    // Only on the default display is the dispatcher server started and the cursor shown, and this
    // happens before connectDispatcher below.
    if (displayId == Display.DEFAULT_DISPLAY) {
      ScreenManager.getInstance().startDispatcherSocketServer();
      showCursor(displayId);
    }

    // Every display connects to the dispatcher; on the default display the server was already
    // started above.
    ScreenManager.getInstance().connectDispatcher(this, displayId);
  }

  /**
   * Without overlay permission this opens the system overlay-permission screen and shows no cursor
   * on this call. With permission, an IOException from the cursor view becomes an unchecked
   * exception that aborts onCreate.
   */
  void showCursor(int displayId) {
    if (!Settings.canDrawOverlays(this)) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
      startActivity(intent);
    } else {
      try {
        CursorViewManager.showCursor(displayId, this);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Runs after provideFlutterEngine, so the handler's channel lives on the per-display engine
    // returned there.
    methodChannelHandler = new MethodChannelHandler(flutterEngine, this);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d(TAG, "onConfigurationChanged:");
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      Log.d(TAG, "onConfigurationChanged: Landscape");
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      Log.d(TAG, "onConfigurationChanged: Portrait");
    }
    // Refreshes the entry of this activity's display, so the new size after rotation is recorded.
    Display display = getWindowManager().getDefaultDisplay();
    List<DisplayNode> displayNodes = ScreenManager.getInstance().displayNodes;
    // There is no break, so every node whose displayId matches is refreshed, each by its own
    // index.
    for (int i = 0; i < displayNodes.size(); i++) {
      if (displayNodes.get(i).displayId == display.getDisplayId()) {
        ScreenManager.getInstance().updateDisplay(i, display);
      }
    }
  }

  @Nullable
  @Override
  public FlutterEngine provideFlutterEngine(@NonNull Context context) {
    // The display the window sits on selects the engine, so each display gets its own from
    // FlutterHelper.
    Display currentDisplay = getWindowManager().getDefaultDisplay();
    int displayId = currentDisplay.getDisplayId();
    FlutterEngine flutterEngine = FlutterHelper.getEngine(this, displayId);
    AASClient.addFlutterEngine(flutterEngine);
    GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    return flutterEngine;
  }

  @Override
  public void onBinderReceived() {
    // ShizukuManager's own listener is notified first, before any display work here.
    ShizukuManager.getInstance().BINDER_RECEIVED_LISTENER.onBinderReceived();
    DisplayManager displayManager = (DisplayManager) getSystemService(
      Context.DISPLAY_SERVICE
    );
    // 获取所有连接的屏幕
    Display[] displays = displayManager.getDisplays();
    // Covers every display getDisplays returns, including the one hosting this activity, except
    // those DisplayHelper rejects, as for added displays: an app window's display gets no screen.
    for (Display display : displays) {
      if (DisplayHelper.isRelevantDisplay(display.getName())) {
        ActivityHelper.startActivityOnSecondDisplay(this, display);
      }
    }

    // Sent without a result callback, so any reply from Dart is ignored.
    methodChannelHandler.channel.invokeMethod("server_started", null);
    Toast
      .makeText(this, "Server激活成功，前期检测用，后续会移除", Toast.LENGTH_SHORT)
      .show();
    // 注册监听器
    // A binder received again replaces the listener of the previous one instead of adding another.
    if (displayListener != null) {
      displayManager.unregisterDisplayListener(displayListener);
    }
    // Added displays get the same relevance check and launch as the startup loop; removals and
    // property changes do nothing.
    displayListener =
      new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
          Display appearedDisplay = displayManager.getDisplay(displayId);
          Log.d(
            TAG,
            "onDisplayAdded: " + appearedDisplay.getDisplayId()
          );
          if (DisplayHelper.isRelevantDisplay(appearedDisplay.getName())) {
            ActivityHelper.startActivityOnSecondDisplay(
              getContext(),
              appearedDisplay
            );
          }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
          // 屏幕移除
        }

        @Override
        public void onDisplayChanged(int displayId) {
          // 屏幕属性改变
        }
      };
    // A null handler delivers the callbacks on the calling thread's looper.
    displayManager.registerDisplayListener(displayListener, null);
  }

  @Override
  protected void onDestroy() {
    // Neither Shizuku nor the display manager calls back into this activity once it is gone.
    Shizuku.removeBinderReceivedListener(this);
    if (displayListener != null) {
      ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
        .unregisterDisplayListener(displayListener);
    }
    super.onDestroy();
  }
}

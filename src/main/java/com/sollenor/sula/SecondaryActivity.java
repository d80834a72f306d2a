/*
 * Runs a Flutter UI on the display it is opened on. During super.onCreate the base class calls
 * provideFlutterEngine, which returns the per-display engine with plugins registered, and
 * configureFlutterEngine, which adds platform views and a MethodChannelHandler before the base
 * configuration. onCreate then shows the circle cursor if overlays are allowed, connects the
 * display to the dispatcher and, on Android 11 and later, lets the window extend under system bars
 * and the display cutout.
 */
package com.sollenor.sula;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenor.aas_client.AASClient;
import com.sollenor.sula.manager.CursorViewManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

import java.io.IOException;

public class SecondaryActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Log.d("SecondaryActivity", "currentDisplay -> " + currentDisplay);
        // Without overlay permission no cursor is shown and no permission screen is opened; an
        // IOException from the cursor view aborts creation.
        if (Settings.canDrawOverlays(this)) {
            try {
                CursorViewManager.showCircleCursor(currentDisplay.getDisplayId(), this);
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
        // 获取Window对象
        Window window = getWindow();
        // 设置窗口不使用系统边距来适应刘海屏
        // 对于Android 11（API level 30）及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API level 30, matching this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        FlutterHelper.registerPlatformView(flutterEngine);
        // The handler is not stored here; the channel keeps it as its call handler.
        new MethodChannelHandler(flutterEngine, this);
        super.configureFlutterEngine(flutterEngine);
    }

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        int displayId = currentDisplay.getDisplayId();
        FlutterEngine flutterEngine = FlutterHelper.getEngine(this, displayId);
        AASClient.addFlutterEngine(flutterEngine);
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        return flutterEngine;
    }
}

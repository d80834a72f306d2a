/*
 * Handles calls on the activity's second Flutter channel: a "hide_window" call makes the
 * activity's Flutter overlay invisible, flags the app as opened and replies with null.
 */
package com.sollenor.sula;

import android.view.View;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class SecondMethodChannelHandler implements MethodChannel.MethodCallHandler {
    private static final String TAG = "SecondMethodChannelHandler";
    final SecondaryActivityWithFloatWindow activity;

    public SecondMethodChannelHandler(SecondaryActivityWithFloatWindow activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        if (call.method.equals("hide_window")) {
            byte[] params = call.arguments();
            activity.flutterViewHome.setVisibility(View.INVISIBLE);
            // Setting the flag lets the activity's placeholder focus listener make the overlay
            // visible again once that window regains focus.
            activity.onAppOpen();
            result.success(null);
        }
    }
}

/*
 * Builds one SulaAppWindow per Flutter platform view request, decoding creation arguments with
 * StandardMessageCodec and giving every window the engine passed at construction.
 */
package com.sollenor.sula.flutter_platform_view;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class SulaAppWindowFactory extends PlatformViewFactory {
    FlutterEngine flutterEngine;

    public SulaAppWindowFactory(FlutterEngine engine) {
        super(StandardMessageCodec.INSTANCE);
        this.flutterEngine = engine;
    }

    @NonNull
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // args must decode to a map or the cast fails; the window names its channel from the map's
        // viewId, not from the viewId parameter.
        final Map<String, Object> creationParams = (Map<String, Object>) args;

        return new SulaAppWindow(context, viewId, creationParams, flutterEngine);
    }
}

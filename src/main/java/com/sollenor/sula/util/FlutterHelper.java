package com.sollenor.sula.util;

import android.content.Context;

import com.sollenor.sula.flutter_platform_view.SulaAppWindowFactory;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

public class FlutterHelper {

    public static final String DEFAULT_VIEW_TYPE = "sula_app_window";

    /**
     * One engine per display id, kept for the life of the process.
     */
    static final Map<Integer, FlutterEngine> engines = new HashMap<>();

    /**
     * The engine of displayId, made on first use with Dart's default entrypoint running.
     */
    public static FlutterEngine getEngine(Context context, int displayId) {
        FlutterEngine engine = engines.get(displayId);
        if (engine == null) {
            engine = new FlutterEngine(context);
            engine.getDartExecutor().executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault());
            engines.put(displayId, engine);
        }
        return engine;
    }

    /**
     * Lets Dart create app windows of viewType on engine.
     */
    public static void registerPlatformView(FlutterEngine engine, String viewType) {
        engine.getPlatformViewsController().getRegistry()
                .registerViewFactory(viewType, new SulaAppWindowFactory(engine));
    }

    public static void registerPlatformView(FlutterEngine engine) {
        registerPlatformView(engine, DEFAULT_VIEW_TYPE);
    }
}

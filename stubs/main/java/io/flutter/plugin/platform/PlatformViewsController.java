// Stand-in for Flutter's PlatformViewsController: holds the registry and what it is attached to.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class PlatformViewsController {

  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private Context context;

  public void attach(Context context, FlutterRenderer textureRegistry, DartExecutor dartExecutor) {
    this.context = context;
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  public Context getContext() {
    return context;
  }
}

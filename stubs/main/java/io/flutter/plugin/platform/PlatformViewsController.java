// Stand-in for Flutter's PlatformViewsController: holds the registry. No Flutter renderer runs, so
// whoever plays Flutter's part makes the views through the registry, not through this controller.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class PlatformViewsController {

  private final PlatformViewRegistry registry = new PlatformViewRegistry();

  public void attach(Context context, FlutterRenderer textureRegistry, DartExecutor dartExecutor) {}

  public PlatformViewRegistry getRegistry() {
    return registry;
  }
}

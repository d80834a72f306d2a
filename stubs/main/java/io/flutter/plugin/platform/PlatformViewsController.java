// Stand-in for Flutter's PlatformViewsController: holds the registry. No Flutter renderer runs, so
// whoever plays Flutter's part makes the views through the registry, not through this controller.
// As Flutter's own, it serves one output target at a time: attach fails until detach.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class PlatformViewsController {

  private final PlatformViewRegistry registry = new PlatformViewRegistry();

  private Context context;

  public void attach(Context context, FlutterRenderer textureRegistry, DartExecutor dartExecutor) {
    if (this.context != null) {
      throw new AssertionError("A PlatformViewsController can only be attached to a single output"
          + " target; attach was called while it was already attached.");
    }
    this.context = context;
  }

  public void detach() {
    context = null;
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }
}

// Stand-in for the Flutter engine: no Dart VM runs. It holds the parts that the app reaches: the
// DartExecutor (its messenger), the platform views controller, the renderer and the lifecycle
// channel.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {

  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViewsController = new PlatformViewsController();
  private final FlutterRenderer renderer = new FlutterRenderer();
  private final LifecycleChannel lifecycleChannel = new LifecycleChannel();

  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public FlutterRenderer getRenderer() {
    return renderer;
  }

  public LifecycleChannel getLifecycleChannel() {
    return lifecycleChannel;
  }
}

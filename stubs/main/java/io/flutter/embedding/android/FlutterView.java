// Stand-in for the Flutter embedding's FlutterView: holds its render surface and, once attached,
// the engine whose UI it shows.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {

  private FlutterEngine flutterEngine;

  public FlutterView(Context context, FlutterSurfaceView flutterSurfaceView) {
    this(context, (View) flutterSurfaceView);
  }

  public FlutterView(Context context, FlutterTextureView flutterTextureView) {
    this(context, (View) flutterTextureView);
  }

  private FlutterView(Context context, View renderSurface) {
    super(context);
    addView(renderSurface);
  }

  public void attachToFlutterEngine(FlutterEngine flutterEngine) {
    this.flutterEngine = flutterEngine;
  }

  public void detachFromFlutterEngine() {
    flutterEngine = null;
  }

  public FlutterEngine getAttachedFlutterEngine() {
    return flutterEngine;
  }
}

// Stand-in for the Flutter embedding's FlutterActivity. It calls the host hooks in the real one's
// order: provideFlutterEngine, configureFlutterEngine, a FlutterSurfaceView and
// onFlutterSurfaceViewCreated, a FlutterView as content, then onFlutterUiDisplayed once, after
// onCreate, where the real one waits for the first frame.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlutterEngine flutterEngine = provideFlutterEngine(this);
    configureFlutterEngine(flutterEngine);
    FlutterSurfaceView flutterSurfaceView = new FlutterSurfaceView(this);
    onFlutterSurfaceViewCreated(flutterSurfaceView);
    FlutterView flutterView = new FlutterView(this, flutterSurfaceView);
    flutterView.attachToFlutterEngine(flutterEngine);
    setContentView(flutterView);
    new Handler(Looper.getMainLooper()).post(this::onFlutterUiDisplayed);
  }

  public FlutterEngine provideFlutterEngine(Context context) {
    return new FlutterEngine(context);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {}

  public void onFlutterUiDisplayed() {}

  public Context getContext() {
    return this;
  }
}

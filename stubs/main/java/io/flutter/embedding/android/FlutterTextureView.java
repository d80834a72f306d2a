// Stand-in for the Flutter embedding's FlutterTextureView: the texture Flutter renders into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {

  public FlutterTextureView(Context context) {
    super(context);
  }
}

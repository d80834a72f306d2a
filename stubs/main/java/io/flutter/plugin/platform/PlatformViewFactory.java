// Stand-in for Flutter's PlatformViewFactory: makes the platform views of one view type. Creation
// arguments reach it undecoded, so the codec is only named.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

  public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}

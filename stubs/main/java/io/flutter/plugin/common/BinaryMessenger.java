// Stand-in for Flutter's BinaryMessenger. Messages stay as method calls: no codec runs between
// the platform side and the caller that plays Dart (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void invokeMethodTowardDart(String channel, MethodCall call);
}

// Stand-in for Flutter's lifecycle channel: keeps the last state told to Dart.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {

  private String state = "AppLifecycleState.detached";

  public void appIsResumed() {
    state = "AppLifecycleState.resumed";
  }
}

// Stand-in for the Flutter engine's DartExecutor, the engine's BinaryMessenger. No Dart runs, so a
// caller plays the Dart side: callFromDart calls a method on a channel and returns the reply, and
// callsToDart lists what the platform side invoked toward Dart on a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, List<MethodCall>> callsToDart = new HashMap<>();
  private DartEntrypoint entrypoint;

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    entrypoint = dartEntrypoint;
  }

  public boolean isExecutingDart() {
    return entrypoint != null;
  }

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public synchronized void setMethodCallHandler(String channel,
      MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public synchronized void invokeMethodTowardDart(String channel, MethodCall call) {
    callsToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
  }

  public synchronized List<MethodCall> callsToDart(String channel) {
    return List.copyOf(callsToDart.getOrDefault(channel, List.of()));
  }

  public synchronized MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
    return handlers.get(channel);
  }

  /** Calls method on channel as Dart would; the reply is not done while the handler holds it. */
  public Reply callFromDart(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = getMethodCallHandler(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
    return reply;
  }

  /** What Dart receives for one call. */
  public static class Reply implements MethodChannel.Result {
    public boolean done;
    public Object value;
    public String errorCode;

    @Override
    public void success(Object result) {
      done = true;
      value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
      done = true;
      errorCode = code;
    }

    @Override
    public void notImplemented() {
      done = true;
      errorCode = "notImplemented";
    }
  }

  /** Names the Dart function to run; the default one is main() of the app's bundle. */
  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint("flutter_assets", "main");
    }
  }
}

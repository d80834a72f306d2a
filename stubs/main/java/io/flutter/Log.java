// Stand-in for the Flutter engine's io.flutter.Log: keeps the level that the app sets.
package io.flutter;

public final class Log {

  private static int logLevel = android.util.Log.DEBUG;

  private Log() {}

  public static void setLogLevel(int level) {
    logLevel = level;
  }
}

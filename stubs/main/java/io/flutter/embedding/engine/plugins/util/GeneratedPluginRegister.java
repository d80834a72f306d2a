// Stand-in for the Flutter embedding's GeneratedPluginRegister: registers the generated plugins
// through io.flutter.plugins.GeneratedPluginRegistrant where that class exists.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public class GeneratedPluginRegister {

  public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ClassNotFoundException e) {
      // No plugins were generated for this app.
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not register the generated plugins", e);
    }
  }
}

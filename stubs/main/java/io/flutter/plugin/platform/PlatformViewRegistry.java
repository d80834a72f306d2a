// Stand-in for Flutter's PlatformViewRegistry: keeps factories by view type and hands one out to
// whoever plays Flutter's part in creating a platform view.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {

  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /** False when the view type already has a factory, which is then kept. */
  public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewType, factory) == null;
  }

  public PlatformViewFactory getFactory(String viewType) {
    return factories.get(viewType);
  }
}

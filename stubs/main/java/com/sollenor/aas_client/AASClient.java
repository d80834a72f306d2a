// Stand-in for the maker's AAS client library: it keeps the Flutter engines that it is given.
package com.sollenor.aas_client;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

public class AASClient {

  private static final List<FlutterEngine> flutterEngines = new ArrayList<>();

  public static void addFlutterEngine(FlutterEngine flutterEngine) {
    flutterEngines.add(flutterEngine);
  }
}

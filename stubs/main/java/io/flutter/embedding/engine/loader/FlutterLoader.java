// Stand-in for the Flutter embedding's FlutterLoader: maps a Flutter asset to its APK asset path.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {

  /** Flutter bundles its assets under flutter_assets/ in the APK's assets. */
  public String getLookupKeyForAsset(String asset) {
    return "flutter_assets/" + asset;
  }
}

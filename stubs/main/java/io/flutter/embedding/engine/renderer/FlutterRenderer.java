// Stand-in for the Flutter engine's renderer: nothing is rendered here.
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {}

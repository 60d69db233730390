// Stand-in for the registrant that Flutter's tool writes for each app: the app names no plugin.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {}
}

// Stand-in for Flutter's messenger: the Dart side's calls reach the handler of their channel as
// MethodCall objects, with no codec between them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** The Dart side's call on a channel; a channel with no handler answers not implemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(call, reply);
    }
  }
}

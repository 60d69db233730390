/*
 * Drives MainActivity from the command line as the Dart side would. main runs the single
 * Robolectric test through JUnit and prints any failure traces. That test splits the "calls"
 * system property into method names with optional JSON arguments, sends each call on com.vodapp1
 * and prints its reply.
 */
package com.norsaren.mfvlek;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Dart side's part. It starts MainActivity under Robolectric, sends each call
 * of the property "calls" ("method {json args}; method ...") on com.vodapp1 and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {

  public static void main(String[] args) {
    org.junit.runner.Result run = JUnitCore.runClasses(DartSide.class);
    run.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    // Robolectric leaves a non-daemon thread behind
    System.exit(run.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void sendCalls() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Calls are split on ";" and each is trimmed, then split once at its first space: "query
    // {"sql":"SELECT 1"}" gives the method query and a JSONObject, while a name alone sends null
    // arguments.
    for (String line : System.getProperty("calls", "").split(";")) {
      String[] call = line.trim().split(" ", 2);
      // An empty property or a trailing ";" yields a blank piece, which is skipped rather than
      // sent as a method with no name.
      if (call[0].isEmpty()) {
        continue;
      }
      String method = call[0];
      activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("com.vodapp1",
          new MethodCall(method, call.length > 1 ? new JSONObject(call[1]) : null),
          new MethodChannel.Result() {
            @Override
            public void success(Object result) {
              System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
              System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
              System.out.println(method + " -> not implemented");
            }
          });
      // Advances the main looper two seconds, so replies posted with a delay print before the next
      // call is sent.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
  }
}

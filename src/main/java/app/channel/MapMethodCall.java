package app.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Method call backed by a map; doesn't interact with a channel directly. */
public class MapMethodCall extends DelegatingResult {
  final Map<String, Object> arguments;
  final boolean cancelled;
  final ResultCapture result = new ResultCapture();

  /**
   * Keeps the last error and the last success. A later call overwrites earlier values, and both
   * can be set at once.
   */
  public class ResultCapture implements MethodResult {
    String errorCode;
    String errorMessage;
    Object errorDetails;

    Object successValue;

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
    }

    @Override
    public void success(Object result) {
      this.successValue = result;
    }
  }

  public MapMethodCall(Map<String, Object> arguments, boolean cancelled) {
    this.arguments = arguments;
    this.cancelled = cancelled;
  }

  @Override
  public <T> T getArgument(String key) {
    // The cast is unchecked: a wrong type only fails where the caller assigns the value, and a
    // missing key gives null.
    @SuppressWarnings("unchecked")
    T result = (T) arguments.get(key);
    return result;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public boolean hasArgument(String key) {
    return arguments.containsKey(key);
  }

  @Override
  public String getMethod() {
    // The method name shares the argument map under the key "method"; a non-String value there
    // throws ClassCastException.
    return (String) arguments.get("method");
  }

  @Override
  public MethodResult getResult() {
    return result;
  }

  /** Returns the captured error as a map. */
  public Map<String, Object> toErrorMap() {
    // The shape is {error: {code, message, data}}, and any field never set stays null.
    Map<String, Object> errorMap = new HashMap<>();
    Map<String, Object> details = new HashMap<>();
    details.put("code", result.errorCode);
    details.put("message", result.errorMessage);
    details.put("data", result.errorDetails);
    errorMap.put("error", details);

    return errorMap;
  }

  /** Returns the captured success result as a map. */
  public Map<String, Object> toSuccessMap() {
    // The shape is {result: value}, and the key is present even when the value is null.
    Map<String, Object> successMap = new HashMap<>();
    successMap.put("result", result.successValue);
    return successMap;
  }

  /** Sends the error to the regular MethodChannel.Result. */
  public void sendError(MethodChannel.Result result) {
    // Sends whatever was captured; if error was never called, all three values are null.
    ResultCapture capture = this.result;
    result.error(capture.errorCode, capture.errorMessage, capture.errorDetails);
  }

  /**
   * Collects the error response into a list.
   *
   * <p>This has no effect if the result was cancelled. Otherwise, the error map is added to the
   * given list.
   */
  public void collectError(List<Map<String, Object>> results) {
    if (!isCancelled()) {
      results.add(toErrorMap());
    }
  }

  /**
   * Collects the success response into a list.
   *
   * <p>This has no effect if the result was cancelled. Otherwise, the success map is added to the
   * given list.
   */
  public void collectSuccess(List<Map<String, Object>> results) {
    if (!isCancelled()) {
      results.add(toSuccessMap());
    }
  }
}

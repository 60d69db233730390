package app.channel;

/** Receives the reply to a method call: an error or a success value. */
public interface MethodResult {
  void error(String errorCode, String errorMessage, Object errorDetails);

  void success(Object result);
}

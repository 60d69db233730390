package app.channel;

/**
 * The result is fetched through getResult() on every call, so subclasses decide where error and
 * success go.
 */
public abstract class DelegatingResult extends MethodCallBase {
  protected abstract MethodResult getResult();

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    getResult().error(errorCode, errorMessage, errorDetails);
  }

  @Override
  public void success(Object result) {
    getResult().success(result);
  }
}

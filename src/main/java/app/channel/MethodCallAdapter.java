package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Arguments come from the Flutter call, and replies go straight to its channel result.
 */
public class MethodCallAdapter extends DelegatingResult {
  final MethodCall call;
  public final ChannelResult result;

  public MethodCallAdapter(MethodCall call, MethodChannel.Result result) {
    this.call = call;
    this.result = new ChannelResult(result);
  }

  @Override
  public <T> T getArgument(String key) {
    return call.argument(key);
  }

  @Override
  public boolean hasArgument(String key) {
    return call.hasArgument(key);
  }

  @Override
  public String getMethod() {
    return call.method;
  }

  @Override
  public MethodResult getResult() {
    return result;
  }

  class ChannelResult implements MethodResult {
    final MethodChannel.Result result;

    ChannelResult(MethodChannel.Result result) {
      this.result = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      result.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
      // this.result is required here because the parameter of the same name shadows the field.
      this.result.success(result);
    }
  }
}

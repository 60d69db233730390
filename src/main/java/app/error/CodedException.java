package app.error;

import common.Preconditions;

/**
 * <p>Exception that consists of an integer code.</p>
 */
public class CodedException extends Exception {

  private final int code;

  public CodedException(String message, int code) {
    // An empty message fails the check before the exception is built; the code itself is never
    // validated.
    super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
    this.code = code;
  }

  public CodedException(String message, int code, Throwable cause) {
    super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}

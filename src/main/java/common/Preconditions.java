package common;

public final class Preconditions {

  /** Returns the string; throws IllegalArgumentException with the message when it is null or empty. */
  public static String checkNotEmpty(String string, Object errorMessage) {
    if (string == null || string.isEmpty()) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return string;
  }
}

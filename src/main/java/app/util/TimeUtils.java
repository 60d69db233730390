package app.util;

public final class TimeUtils {

  /**
   * Converts a time in milliseconds to a time in seconds; -1 is passed
   * through unchanged.
   */
  public static int toSeconds(int millis) {
    // -1 is a sentinel kept as is; other values truncate toward zero, so 1999 gives 1 and -500
    // gives 0.
    return millis == -1 ? -1 : millis / 1000;
  }

}

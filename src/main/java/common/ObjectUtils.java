package common;

public final class ObjectUtils {

  /** Null-safe equality: two nulls are equal. */
  public static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}

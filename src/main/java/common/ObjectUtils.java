package common;

import java.util.Objects;

public final class ObjectUtils {

  /** Null-safe equality: two nulls are equal. */
  public static boolean equal(Object a, Object b) {
    return Objects.equals(a, b);
  }
}

package app.util;

import common.ObjectUtils;

/**
 * Utilities for dealing with arrays.
 */
public final class ArrayUtils {

  /**
   * Checks if the array contains an int.
   *
   * @param array int array.
   * @param value value to check.
   * @return {@code true} if the array contains the given value.
   */
  public static boolean containsInt(int[] array, int value) {
    // A null array counts as empty, so the result is false instead of an exception.
    if (array != null) {
      int length = array.length;
      for (int i = 0; i < length; i++) {
        if (array[i] == value) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if an {@code <T>} array contains an element.
   *
   * @param array non primitive array.
   * @param value value to check.
   * @return {@code true} if the array contains the given value.
   */
  public static <T> boolean containsElement(T[] array, T value) {
    // A null array is treated as length zero; the loop returns on the first match.
    int length = array != null ? array.length : 0;
    for (int i = 0; i < length; i++) {
      if (ObjectUtils.equal(array[i], value)) {
        return true;
      }
    }
    return false;
  }

}

package org.tornerex.program.android.sync.gowalla.array;

import java.util.Arrays;

/**
 * Resizes arrays, keeping their leading contents.
 */
public class ArrayResizer {

  /**
   * Returns a copy of the array with the given length, cut short or padded with zeros.
   */
  public static byte[] resize(byte[] array, int length) {
    return Arrays.copyOf(array, length);
  }

}

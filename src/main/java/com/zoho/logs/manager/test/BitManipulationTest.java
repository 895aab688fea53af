package com.zoho.logs.manager.test;

import java.io.PrintStream;
import java.util.logging.Logger;

public class BitManipulationTest {

  private static final Logger LOGGER = Logger.getLogger(BitManipulationTest.class.getName());
  static PrintStream out = System.out;

  /**
   * Provides visual representation of the bits in the lowest bytes of a value.
   *
   * @param val value to inspect
   * @param numBytes number of low-order bytes to show
   * @return visual representation of bits
   */
  private static String visualBits(long val, int numBytes) {
    StringBuilder sb = new StringBuilder();
    final int numBits = numBytes * Byte.SIZE;
    for (int i = numBits - 1; i >= 0; i--) {
      sb.append(isNthBitSet(val, i) ? 1 : 0).append("   ");
      if (i % Byte.SIZE == 0) {
        sb.append("   ");
      }
    }
    return sb.toString();
  }

  /**
   * Test if the nth bit is set in a value.
   */
  private static boolean isNthBitSet(long val, int n) {
    // Shift binds tighter than &, so this is (val >> n) & 1. n must be 0 to 63, because Java masks
    // larger shift counts.
    return (val >> n & 1) == 1;
  }

  public static void main(String[] args) {

    char c = '\u00aa';
    out.println(c);

    out.println(visualBits(c, 2));

  }

}

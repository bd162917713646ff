/*
 * Holds header names; the private constructor stops instantiation.
 */
package com.torvoto.drcutils.constants;

public class DRCConstants {
  public static final String HEADER_KEY_IF_MATCH = "If-Match";

  private DRCConstants() {
  }
}

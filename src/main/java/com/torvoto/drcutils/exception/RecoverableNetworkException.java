/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.torvoto.drcutils.exception;

public class RecoverableNetworkException extends Exception {

  public RecoverableNetworkException(String errorMessage) {
    super(errorMessage);
  }
}

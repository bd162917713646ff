/*
 * Checked exception whose message doubles as the error code. description is an empty string unless
 * the three-argument constructor supplies one, and only the two-argument constructor keeps a
 * cause.
 */
package com.torvoto.drcutils.exception;

public class DrcConnectorException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String errorCode;
  private final String description;

  public DrcConnectorException(String errCode) {
    super(errCode);
    this.errorCode = errCode;
    this.description = "";
  }

  public DrcConnectorException(String errCode, Throwable cause) {
    super(errCode, cause);
    this.errorCode = errCode;
    this.description = "";
  }

  public DrcConnectorException(String errCode, String description) {
    super(errCode);
    this.errorCode = errCode;
    this.description = description;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getDescription() {
    return description;
  }
}

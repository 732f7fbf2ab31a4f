package com.melrara.mobileauth.lib.util;

/**
 * An exception class that wraps errors that occur in the OTP libraries.
 *
 */
public class OtpSourceException extends Exception {
  /**
   * Checked, so callers must handle or declare OTP library failures.
   */
  public OtpSourceException(String message) {
    super(message);
  }

  public OtpSourceException(String message, Throwable cause) {
    super(message, cause);
  }
}

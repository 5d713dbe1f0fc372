/*
 * Unchecked exception for record security failures; the cause constructor takes an Exception, not
 * any Throwable.
 */
package com.torneno.recordlevelsecurity.exception;

@SuppressWarnings("serial")
public class RecordSecurityRuntimeException extends RuntimeException {

  public RecordSecurityRuntimeException(String message) {
    super(message);
  }

  public RecordSecurityRuntimeException(String message, Exception cause) {
    super(message, cause);
  }
}

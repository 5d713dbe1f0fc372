/*
 * Unchecked exception for record security configuration errors, with a message and an optional
 * cause.
 */
package com.torneno.recordlevelsecurity.exception;

public class RecordSecurityConfigurationException extends RuntimeException {

  public RecordSecurityConfigurationException(String message) {
    super(message);
  }

  public RecordSecurityConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}

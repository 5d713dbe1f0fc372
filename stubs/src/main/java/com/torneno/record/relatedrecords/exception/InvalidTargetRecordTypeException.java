// Stand-in for the platform's checked exception for a relationship whose target record type cannot be read.
package com.torneno.record.relatedrecords.exception;

public class InvalidTargetRecordTypeException extends Exception {
  public InvalidTargetRecordTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}

// Stand-in for the platform's checked exception for a relationship that a record type does not have.
package com.torneno.record.relatedrecords.exception;

public class InvalidRelationshipException extends Exception {
  public InvalidRelationshipException(String message) {
    super(message);
  }
}

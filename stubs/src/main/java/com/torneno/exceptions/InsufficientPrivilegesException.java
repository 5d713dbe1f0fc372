// Stand-in for the platform's checked exception for a caller without the privileges an object needs.
package com.torneno.exceptions;

public class InsufficientPrivilegesException extends Exception {
  public InsufficientPrivilegesException(String message) {
    super(message);
  }
}

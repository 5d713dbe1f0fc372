// Stand-in for the expression engine's unchecked evaluation error.
package com.torneno.core.expr.exceptions;

public class AppianScriptException extends RuntimeException {
  public AppianScriptException(String message) {
    super(message);
  }
}

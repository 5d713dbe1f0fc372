// Stand-in for the expression engine's checked evaluation error.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }
}

// Stand-in for the expression engine's evaluation context: the session it evaluates for.
package com.torneno.core.expr;

public class AppianScriptContext {
  private final Object session;

  public AppianScriptContext(Object session) {
    this.session = session;
  }

  public Object getSession() {
    return session;
  }
}

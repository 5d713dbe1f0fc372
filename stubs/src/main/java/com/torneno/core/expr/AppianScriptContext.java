// Stand-in for the expression engine's evaluation context: the session it evaluates for, its parent
// context, and the variables bound in it (looked up in the parents when not bound here).
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class AppianScriptContext {
  private final Object session;
  private final AppianScriptContext parent;
  private final Map<Id, Value> variables;

  public AppianScriptContext(Object session) {
    this(session, null, Map.of());
  }

  public AppianScriptContext(Object session, AppianScriptContext parent, Map<Id, Value> variables) {
    this.session = session;
    this.parent = parent;
    this.variables = variables;
  }

  public Object getSession() {
    return session;
  }

  public AppianScriptContext getAppianScriptParent() {
    return parent;
  }

  public Value getVariable(Id id) {
    Value value = variables.get(id);
    return value != null || parent == null ? value : parent.getVariable(id);
  }
}

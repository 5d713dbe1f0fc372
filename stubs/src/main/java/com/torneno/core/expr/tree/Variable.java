// Stand-in for the expression engine's variable, evaluated from the context it is bound in.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class Variable extends Tree {
  public Variable(Id id) {
    super(id);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Value value = context == null ? null : context.getVariable(getId());
    if (value == null) {
      throw new ScriptException("Variable " + getId().getKey() + " is not bound");
    }
    return value;
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }
}

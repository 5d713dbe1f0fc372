// Stand-in for the expression engine's literal value.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class Literal extends Tree {
  private final Value value;

  public Literal(Value value) {
    super(null);
    this.value = value;
  }

  public Value getValue() {
    return value;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context) {
    return value;
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }
}

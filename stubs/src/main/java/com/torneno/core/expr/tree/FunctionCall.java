// Stand-in for the expression engine's call of a function with its arguments.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class FunctionCall extends Tree {
  public FunctionCall(Id id, Tree... arguments) {
    super(id, arguments);
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }
}

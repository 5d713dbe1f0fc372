// Stand-in for the expression engine's selection from a value, such as fv!row[field].
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class Select extends Tree {
  public Select(Tree... body) {
    super(null, body);
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }
}

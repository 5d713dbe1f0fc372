// Stand-in for the expression engine's tree visitor. A walk visits a node, then for each child makes
// a context and a child visitor (null skips the child), walks the child with it and hands its result
// back, and after the children runs the actions after a rule.
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;

public interface TreeVisitor<T> {
  default void visit(FreeformRule freeformRule) {
  }

  default void visit(FunctionCall functionCall) {
  }

  default void visit(Select select) {
  }

  default void visit(Variable variable) {
  }

  default void visit(Literal literal) {
  }

  default void visit(LiteralObjectReference literalObjectReference) {
  }

  default void postVisitActions(FreeformRule freeformRule) {
  }

  default TreeContext createChildTreeContext(Tree child, int childIndex, String keyword) {
    return null;
  }

  TreeVisitor<T> createChildVisitor(TreeContext childTreeContext);

  void visitChildResult(T childResult);

  T getResult();
}

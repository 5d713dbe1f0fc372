// Stand-in for the expression engine's parse tree: a node with an id, its children, and a walk that
// drives a TreeVisitor through it. Only literals and bound variables evaluate here.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public abstract class Tree {
  private final Id id;
  private final Tree[] body;

  protected Tree(Id id, Tree... body) {
    this.id = id;
    this.body = body;
  }

  public Id getId() {
    return id;
  }

  public Tree[] getBody() {
    return body;
  }

  /** The keyword of the child at an index; null for positional children. */
  protected String getKeyword(int childIndex) {
    return null;
  }

  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    throw new ScriptException(getClass().getSimpleName() + " cannot be evaluated here");
  }

  /** Calls the visitor's visit method for this kind of node. */
  protected abstract <T> void accept(TreeVisitor<T> visitor);

  /** Visits this node, then each child the visitor asks for with the child visitor it creates, then finishes. */
  public <T> T walk(TreeVisitor<T> visitor) {
    accept(visitor);
    for (int i = 0; i < body.length; i++) {
      TreeContext childContext = visitor.createChildTreeContext(body[i], i, getKeyword(i));
      TreeVisitor<T> childVisitor = visitor.createChildVisitor(childContext);
      if (childVisitor != null) {
        visitor.visitChildResult(body[i].walk(childVisitor));
      }
    }
    finish(visitor);
    return visitor.getResult();
  }

  /** Runs the visitor's actions after this node's children; rules have them. */
  protected <T> void finish(TreeVisitor<T> visitor) {
  }
}

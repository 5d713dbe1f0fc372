// Stand-in for the expression engine's call of a rule with its arguments: the keywords of the
// arguments (null when they are positional) and the rule's parameter ids.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class FreeformRule extends Tree {
  private final Args args;
  private final Rule initialRule;

  public record Args(String[] getKeywords) {
  }

  public record Rule(Id[] getParameterIds) {
  }

  public FreeformRule(Id id, Args args, Rule initialRule, Tree... body) {
    super(id, body);
    this.args = args;
    this.initialRule = initialRule;
  }

  public Args getArgs() {
    return args;
  }

  public Rule getInitialRule() {
    return initialRule;
  }

  @Override
  protected String getKeyword(int childIndex) {
    return args == null || args.getKeywords() == null ? null : args.getKeywords()[childIndex];
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }

  @Override
  protected <T> void finish(TreeVisitor<T> visitor) {
    visitor.postVisitActions(this);
  }
}

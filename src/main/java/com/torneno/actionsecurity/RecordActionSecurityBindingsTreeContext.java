package com.torneno.actionsecurity;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeContext;

/**
 * TreeContext that stores the index of the current expression node within its parent.
 */
public class RecordActionSecurityBindingsTreeContext
    implements TreeContext {

  /**
   * The position of this node among its parent's children, as given by the visitor when it
   * descends.
   */
  public int childTreeIndex;

  public RecordActionSecurityBindingsTreeContext(int childTreeIndex) {
    this.childTreeIndex = childTreeIndex;
  }

  /**
   * Every child gets a new context carrying only its own index. The keyword and the child tree are
   * not kept.
   */
  @Override
  public TreeContext childTreeContext(Tree childTree, int childTreeIndex, String keyword) {
    return new RecordActionSecurityBindingsTreeContext(childTreeIndex);
  }

  @Override
  public boolean isTopMostTreeContext() {
    // No instance ever reports itself as the top-most context, including the one made for the
    // root.
    return false;
  }
}

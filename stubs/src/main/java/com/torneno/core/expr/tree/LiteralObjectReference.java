// Stand-in for the expression engine's literal reference to a property of a design object, such as a
// record type's action or field: its stored form "kind:objectUuid/propertyUuid".
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public class LiteralObjectReference extends Tree {
  private final String storedForm;

  public LiteralObjectReference(String storedForm) {
    super(null);
    this.storedForm = storedForm;
  }

  public String asStoredForm() {
    return storedForm;
  }

  /** The referenced property's uuid. */
  public String getUuid() {
    return storedForm.substring(storedForm.lastIndexOf('/') + 1);
  }

  @Override
  protected <T> void accept(TreeVisitor<T> visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return storedForm;
  }
}

// Stand-in for the expression engine's literal reference to a record field, "recordField:type/field".
package com.torneno.expr.lor.records;

import com.torneno.core.expr.tree.LiteralObjectReference;

public class LiteralRecordFieldReference extends LiteralObjectReference {
  public LiteralRecordFieldReference(String storedForm) {
    super(storedForm);
  }
}

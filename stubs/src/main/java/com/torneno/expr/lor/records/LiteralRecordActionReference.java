// Stand-in for the expression engine's literal reference to a record action, "recordAction:type/action".
package com.torneno.expr.lor.records;

import com.torneno.core.expr.tree.LiteralObjectReference;

public class LiteralRecordActionReference extends LiteralObjectReference {
  public LiteralRecordActionReference(String storedForm) {
    super(storedForm);
  }
}

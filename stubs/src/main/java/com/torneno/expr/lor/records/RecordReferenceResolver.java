// Stand-in for the expression engine's resolver of record references.
package com.torneno.expr.lor.records;

import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;

public interface RecordReferenceResolver {
  LiteralObjectReference createLiteralRecordActionReference(TokenText tokenText, String objectPropertyUuid,
      String objectUuid);
}

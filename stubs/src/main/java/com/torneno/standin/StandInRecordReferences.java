// Stand-in for the expression engine's record references: rebuilds a record action reference from its
// stored form, and gives the kind of reference that a stored form names ("kind:objectUuid/propertyUuid").
package com.torneno.standin;

import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.records.LiteralRecordActionReference;
import com.torneno.expr.lor.records.RecordReferenceResolver;

import java.util.function.Function;

public class StandInRecordReferences implements RecordReferenceResolver, Function<String, LiteralObjectReferenceType> {
  @Override
  public LiteralObjectReference createLiteralRecordActionReference(TokenText tokenText, String objectPropertyUuid,
      String objectUuid) {
    return new LiteralRecordActionReference(tokenText.text());
  }

  @Override
  public LiteralObjectReferenceType apply(String storedForm) {
    return new LiteralObjectReferenceType(storedForm.substring(0, storedForm.indexOf(':')));
  }
}

// Stand-in for the expression engine's kind of literal object reference, which decodes the stored
// form "kind:objectUuid/propertyUuid" of its references.
package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder.DecodedObjectProperty;

public record LiteralObjectReferenceType(String kind) {
  public DecodedObjectProperty getDecodedObjectPropertyFromStoredForm(String storedForm) {
    if (!storedForm.startsWith(kind + ":")) {
      throw new IllegalArgumentException("Not a " + kind + " reference: " + storedForm);
    }
    String[] objectAndProperty = storedForm.substring(kind.length() + 1).split("/", 2);
    return new DecodedObjectProperty(objectAndProperty[0], objectAndProperty[1]);
  }
}

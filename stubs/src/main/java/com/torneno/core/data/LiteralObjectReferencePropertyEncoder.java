// Stand-in for the expression engine's encoding of literal object property references.
package com.torneno.core.data;

public final class LiteralObjectReferencePropertyEncoder {
  private LiteralObjectReferencePropertyEncoder() {
  }

  /** The object (such as a record type) and the property (such as an action or a field) a reference names. */
  public record DecodedObjectProperty(String getObjectUuid, String getObjectPropertyUuid) {
  }
}

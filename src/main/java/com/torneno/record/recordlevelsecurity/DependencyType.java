/*
 * Five kinds of thing a row-level security rule can depend on.
 */
package com.torneno.record.recordlevelsecurity;

public enum DependencyType {
  CONSTANT, GROUP, RECORD_FIELD, RECORD_TYPE, RELATIONSHIP
}

package com.torneno.recordlevelsecurity;

/**
 * A row-level security config of a record type: a base security config with its uuid, active flag and
 * position among the record type's configs.
 */
public interface ReadOnlyRecordLevelSecurity extends ReadOnlyRecordTypeBaseSecurity {
  String getUuid();

  /**
   * Boxed; copied unchanged onto the converted rule's active flag.
   */
  Boolean getIsActive();

  Integer getOrderIdx();
}

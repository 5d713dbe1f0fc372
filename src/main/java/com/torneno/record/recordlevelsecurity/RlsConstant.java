package com.torneno.record.recordlevelsecurity;

/**
 * A constant that row-level security rules refer to, as stored in the constants table. The lookup
 * reads the constant's value from that table when a data-service query runs.
 */
public interface RlsConstant {
  /**
   * Rules refer to a constant by this uuid, and RlsExternalDependencies maps from it.
   */
  String getConstantUuid();

  Long getConstantId();

  Long getType();

  Object getValue();

  Object getLookup();
}

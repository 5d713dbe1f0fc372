package com.torneno.record.recordlevelsecurity;

/**
 * Something a row-level security rule refers to, by its uuid or stored form, and where in the rule.
 */
public interface Dependency {
  /**
   * For fields and relationships this is a stored form, not a plain uuid.
   */
  String getUuid();

  DependencyLocation getLocation();
}

package com.torneno.record.recordlevelsecurity;

/**
 * Where in a row-level security rule a dependency stands, and what type of dependency it is.
 */
public interface DependencyLocation {
  /**
   * Each enum of locations maps a dependency type to at most one location.
   */
  DependencyType getDependencyType();
}

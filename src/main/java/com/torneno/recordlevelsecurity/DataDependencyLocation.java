/*
 * Locations for dependencies found in data-filter conditions. Each constant reports the
 * DependencyType it stands for, and the data-side type-to-location map in
 * AbstractDependencyExtractor is keyed by those types.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;

public enum DataDependencyLocation implements DependencyLocation {
  CONSTANT(DependencyType.CONSTANT),
  RECORD_FIELD(DependencyType.RECORD_FIELD),
  RECORD_TYPE(DependencyType.RECORD_TYPE),
  RELATIONSHIP(DependencyType.RELATIONSHIP);

  private DependencyType dependencyType;

  DataDependencyLocation(DependencyType dependencyType) {
    this.dependencyType = dependencyType;
  }

  public DependencyType getDependencyType() {
    return dependencyType;
  }
}

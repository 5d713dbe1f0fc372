/*
 * Locations for dependencies found in membership rules, keyed the same way into the membership
 * map. The enum has GROUP where the data-side enum has CONSTANT.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;

public enum MembershipDependencyLocation implements DependencyLocation {
  GROUP(DependencyType.GROUP),
  RELATIONSHIP(DependencyType.RELATIONSHIP),
  RECORD_FIELD(DependencyType.RECORD_FIELD),
  RECORD_TYPE(DependencyType.RECORD_TYPE);

  private DependencyType dependencyType;

  MembershipDependencyLocation(DependencyType dependencyType) {
    this.dependencyType = dependencyType;
  }

  public DependencyType getDependencyType() {
    return dependencyType;
  }
}

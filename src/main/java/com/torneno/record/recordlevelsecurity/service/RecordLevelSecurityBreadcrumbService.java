package com.torneno.record.recordlevelsecurity.service;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.record.recordlevelsecurity.DependencyLocation;

/**
 * The breadcrumb that shows a designer where in a record type's security a dependency stands.
 */
public interface RecordLevelSecurityBreadcrumbService {
  /**
   * Works from the location alone, not from the dependency's uuid.
   */
  BreadcrumbText getBreadCrumbText(DependencyLocation dependencyLocation);
}

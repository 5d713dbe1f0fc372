/*
 * Chooses the breadcrumb label for a record-level security dependency depending on whether it sits
 * in a membership filter or a data filter.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbService;
import com.torneno.recordlevelsecurity.MembershipDependencyLocation;

/**
 * Implementation of {@link RecordLevelSecurityBreadcrumbService}
 */
public class RecordLevelSecurityBreadcrumbServiceImpl
    implements RecordLevelSecurityBreadcrumbService {

  @Override
  public BreadcrumbText getBreadCrumbText(DependencyLocation dependencyLocation) {
    // Only MembershipDependencyLocation gets the membership-filter text. Any other location,
    // including null since instanceof is false for null, gets the data-filter text.
    return (dependencyLocation instanceof MembershipDependencyLocation)
        ? BreadcrumbText.recordTypeRowLevelSecurityMembershipFilter
        : BreadcrumbText.recordTypeRowLevelSecurityDataFilter;
  }
}

// Stand-in for the platform's designer breadcrumb texts.
package com.torneno.ix.binding;

public enum BreadcrumbText {
  recordTypeRowLevelSecurityDataFilter, recordTypeRowLevelSecurityMembershipFilter
}

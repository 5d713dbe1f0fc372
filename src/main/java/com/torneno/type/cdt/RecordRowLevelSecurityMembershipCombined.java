/*
 * Read-only view that pairs two membership filters. The fields membership and the groups
 * membership are each read as membership-filter CDTs, using the same datatype name and
 * constructor, so each carries its own type and config.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class RecordRowLevelSecurityMembershipCombined extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipCombined(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityMembershipFilter getFieldsMembership() {
    return getCdt("fieldsMembership", RecordRowLevelSecurityMembershipFilterConstants.QNAME,
        RecordRowLevelSecurityMembershipFilter::new);
  }

  public RecordRowLevelSecurityMembershipFilter getGroupsMembership() {
    return getCdt("groupsMembership", RecordRowLevelSecurityMembershipFilterConstants.QNAME,
        RecordRowLevelSecurityMembershipFilter::new);
  }
}

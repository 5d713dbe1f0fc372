/*
 * A membership condition that filters the target field with FilterOperator.IN against
 * Query.Function.groupContext() as the compared value.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.Query;
import com.torneno.common.query.FilterOperator;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;

public class GroupMembershipFieldConfig extends MembershipFieldConfig {

  public GroupMembershipFieldConfig(RecordRowLevelSecurityMembershipField membershipField) {
    super(membershipField);
  }

  @Override
  protected FilterOperator getFilterOperator() {
    return FilterOperator.IN;
  }

  @Override
  protected Query.Function getContextTuple() {
    return Query.Function.groupContext();
  }
}

/*
 * Supplies the membership-field criteria with the IN operator and the groups context, so the field
 * is matched against the groups context. Building and validation stay in the parent class.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.api.query.Context;
import com.torneno.common.query.FilterOperator;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;

public class GroupMembershipFieldConfig extends MembershipFieldConfig {

  public GroupMembershipFieldConfig(final RecordRowLevelSecurityMembershipField membershipField) {
    super(membershipField);
  }

  @Override
  protected FilterOperator getFilterOperator() {
    return FilterOperator.IN;
  }

  @Override
  protected Context getContextTuple() {
    return Context.groups();
  }
}

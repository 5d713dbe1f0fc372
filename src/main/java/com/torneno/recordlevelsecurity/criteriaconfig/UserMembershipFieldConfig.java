/*
 * Supplies the user variant of a membership field config by handing the parent
 * MembershipFieldConfig an EQUALS operator and the username context tuple through its two
 * overridable hooks.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.api.query.Context;
import com.torneno.common.query.FilterOperator;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;

public class UserMembershipFieldConfig extends MembershipFieldConfig {

  public UserMembershipFieldConfig(RecordRowLevelSecurityMembershipField membershipField) {
    super(membershipField);
  }

  @Override
  protected FilterOperator getFilterOperator() {
    return FilterOperator.EQUALS;
  }

  @Override
  protected Context getContextTuple() {
    return Context.username();
  }
}

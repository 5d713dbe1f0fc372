/*
 * A membership condition that requires the target field to equal the user-name context. It uses
 * FilterOperator.EQUALS with a single shared Query.Function built once when the class loads.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.Query;
import com.torneno.common.query.FilterOperator;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;

public class UserMembershipFieldConfig extends MembershipFieldConfig {

  private final static Query.Function userContextTuple = Query.Function.userNameContext();

  public UserMembershipFieldConfig(RecordRowLevelSecurityMembershipField membershipField) {
    super(membershipField);
  }

  @Override
  protected FilterOperator getFilterOperator() {
    return FilterOperator.EQUALS;
  }

  @Override
  protected Query.Function getContextTuple() {
    return userContextTuple;
  }
}

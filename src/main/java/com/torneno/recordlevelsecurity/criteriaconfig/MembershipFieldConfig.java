/*
 * Base for membership-field conditions. A record field, reached through an optional relationship
 * path, is compared with a context tuple using an operator, and subclasses choose both. convert()
 * builds the field's query info and a FilterOpLiteral criteria from it; validate() adds
 * required-field checks after the base checks.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.api.query.Context;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericQuery;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldType;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.recordlevelsecurity.config.BaseSecurityConfig;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;

import java.util.List;

public abstract class MembershipFieldConfig extends BaseSecurityConfig<Criteria> {

  private final String fieldUuid;
  private final RecordRowLevelSecurityMembershipFieldType type;
  private final List<String> relationshipPath;

  public MembershipFieldConfig(final RecordRowLevelSecurityMembershipField membershipField) {
    this.fieldUuid = membershipField.getUuid();
    this.type = membershipField.getType();
    this.relationshipPath = membershipField.getRelationshipPath();
  }

  @Override
  public Criteria convert() {
    // The relationship path and the field uuid together address the field, so a field on a related
    // record type is compared the same way as a local one.
    final String membershipTargetQueryInfo = new RecordPropertyQueryInfo(relationshipPath, fieldUuid).getQueryInfo();

    return GenericQuery.GenericBuilder.FilterOpLiteral.filter(membershipTargetQueryInfo, getFilterOperator(), getContextTuple());
  }

  @Override
  public RecordSecurityConfigType<Criteria> validate() {
    super.validate();

    // The type is required here, although convert() never reads it.
    if (this.fieldUuid == null) {
      throw new RecordSecurityConfigurationException("Field UUID is required");
    }
    if (this.type == null) {
      throw new RecordSecurityConfigurationException("Field type is required");
    }
    return this;
  }

  /**
   * Subclasses choose the operator and the context used in convert().
   */
  protected abstract FilterOperator getFilterOperator();

  protected abstract Context getContextTuple();
}

/*
 * Base class for membership conditions. It builds a single filter that compares a record field,
 * reached through a relationship path, with a context function. Subclasses choose the operator and
 * the function. validate requires a field UUID and a membership type, while convert reads only the
 * UUID and the path.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.Query;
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

  public MembershipFieldConfig(RecordRowLevelSecurityMembershipField membershipField) {
    this.fieldUuid = membershipField.getUuid();
    this.type = membershipField.getType();
    this.relationshipPath = membershipField.getRelationshipPath();
  }

  @Override
  public Criteria convert() {
    // The subclass hooks are asked again on each call. The stored type does not affect the filter.
    String membershipTargetQueryInfo = new RecordPropertyQueryInfo(this.relationshipPath, this.fieldUuid).getQueryInfo();
    return GenericQuery.GenericBuilder.FilterOpLiteral.filter(membershipTargetQueryInfo, getFilterOperator(), getContextTuple());
  }

  @Override
  public RecordSecurityConfigType<Criteria> validate() {
    // The relationship path is not checked here. Only the UUID and the membership type are
    // required.
    super.validate();
    if (null == fieldUuid) {
      throw new RecordSecurityConfigurationException("Field UUID is required");
    }
    if (null == this.type) {
      throw new RecordSecurityConfigurationException("Field type is required");
    }
    return this;
  }

  /**
   * The operator applied between the field and the context function.
   */
  protected abstract FilterOperator getFilterOperator();

  /**
   * The value the field is compared with, taken from the query context.
   */
  protected abstract Query.Function getContextTuple();

}

/*
 * Combines one or more membership fields into a single security Criteria. validate requires at
 * least one field. Through the inherited record field type lookup, it also checks that each GROUP
 * field holds groups and each USER field holds user names. convert has RecordSecurityConfigFactory
 * build a config for each field, validates and converts each one, and ORs the results. The
 * combined criteria therefore holds when any one field's criteria holds.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.GenericQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.recordlevelsecurity.AbstractRelationshipsSecurityConfig;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFields;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;

import org.springframework.util.CollectionUtils;

public class MembershipFieldsConfig extends AbstractRelationshipsSecurityConfig<Criteria> {

  private final RecordSecurityConfigFactory recordSecurityConfigFactory;
  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;

  private final List<RecordRowLevelSecurityMembershipField> membershipFields;

  /**
   * The two membership config classes handed to the factory for every field.
   */
  private static final List<Class> allowedFilters = Lists.newArrayList(GroupMembershipFieldConfig.class, UserMembershipFieldConfig.class);

  private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
  private final RlsExternalDependencies dependencies;

  public MembershipFieldsConfig(
      RecordRowLevelSecurityMembershipFields membershipFields,
      RecordSecurityConfigFactory recordSecurityConfigFactory,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies,
      RecordRelationshipService recordRelationshipService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      Function<String, Type<Object>> stringToTypeFunction
  ) {
    super(recordRelationshipService, recordTypeResolver, stringToTypeFunction);
    this.recordSecurityConfigFactory = recordSecurityConfigFactory;
    this.membershipFields = membershipFields.getFields();
    this.recordTypeDefinition = recordTypeDefinition;
    this.dependencies = dependencies;
    this.recordTypeResolver = recordTypeResolver;
  }

  @Override
  public Criteria convert() {
    // A null or empty list produces a null criteria rather than an error. validate is the method
    // that rejects an empty list.
    if (null != membershipFields && membershipFields.size() != 0) {
      // Each per-field config is validated before conversion, so a field missing its UUID or type
      // throws here even without an earlier validate call.
      Criteria[] membershipCriteria = membershipFields.stream()
          .map(field -> recordSecurityConfigFactory.get(allowedFilters, recordTypeDefinition,
              dependencies, field, recordTypeResolver).validate().convert())
          .toArray(Criteria[]::new);

      // A single field's criteria is returned without an OR wrapper. For example, a group field
      // plus a user field give or(groupCriteria, userCriteria).
      return membershipCriteria.length > 1 ?
          GenericQuery.GenericBuilder.LogicalOp.or(membershipCriteria)
          : membershipCriteria[0];
    }
    return null;
  }

  @Override
  public RecordSecurityConfigType<Criteria> validate() {
    super.validate();

    // Spring's isEmpty is true for both null and an empty list.
    if (CollectionUtils.isEmpty(membershipFields)) {
      throw new RecordSecurityConfigurationException("A valid field is required");
    }

    // Every field is checked, and the first mismatch stops validation.
    membershipFields.forEach(this::validateFieldType);

    return this;
  }

  /**
   * Only GROUP and USER are checked, and any other expected type passes without comparison. A
   * field whose type resolves to null fails either check, because equals(null) is false.
   */
  private void validateFieldType(RecordRowLevelSecurityMembershipField membershipField) {
    Long fieldType = getRecordFieldType(membershipField.getUuid(), membershipField.getRelationshipPath(), recordTypeDefinition);
    RecordRowLevelSecurityMembershipFieldType expectedType = membershipField.getType();
    if (RecordRowLevelSecurityMembershipFieldType.GROUP.equals(expectedType) && !Type.GROUP.getTypeId().equals(fieldType)) {
      throw new RecordSecurityConfigurationException(
          String.format(
              "Invalid field type, expected Group but received Type[typeId=%s] for field [\"%s\"] with relationship path [\"%s\"]",
              fieldType, membershipField.getUuid(), membershipField.getRelationshipPath())
      );
    }

    if (RecordRowLevelSecurityMembershipFieldType.USER.equals(expectedType) && !Type.USERNAME.getTypeId().equals(fieldType)) {
      throw new RecordSecurityConfigurationException(
          String.format(
              "Invalid field type, expected User but received Type[typeId=%s] for field [\"%s\"] with relationship path [\"%s\"]",
              fieldType, membershipField.getUuid(), membershipField.getRelationshipPath())
      );
    }
  }
}

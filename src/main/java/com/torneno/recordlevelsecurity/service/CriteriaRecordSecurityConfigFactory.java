/*
 * Turns a row-level security CDT into a RecordSecurityConfigType<Criteria>. The CDT's class is
 * matched to a RowLevelSecurityCdtClass value, then a switch on that value, and for some kinds on
 * the CDT's own type, picks the config. Composite configs (membership fields, allow-when, boolean
 * operation) receive this factory so they can convert their nested CDTs by calling back into it.
 * get then rejects any result whose class is not in the caller's allowed list. Every unsupported
 * kind ends in an UnsupportedOperationException.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.record.customfields.validation.CustomFieldValidator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.recordlevelsecurity.criteriaconfig.AllowAllConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.AllowWhenConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.BooleanOperationConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.DataConditionConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.DataConditionCriteriaOperatorFactory;
import com.torneno.recordlevelsecurity.criteriaconfig.GroupMembershipFieldConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.MembershipFieldsConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.UserMembershipFieldConfig;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataBooleanOperation;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFields;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Used for converting serialized {@link GeneratedCdt CDTs} into their corresponding
 * {@link RecordSecurityConfigType implementations}
 */
public class CriteriaRecordSecurityConfigFactory implements RecordSecurityConfigFactory {

  /**
   * Passed to the composite configs and used here to turn a membership filter's typed config into
   * a CDT.
   */
  private final RecordSecurityConfigTypeResolver configTypeResolver;
  /**
   * Each config that needs a relationship service gets the result of its own get() call.
   */
  private final RelationshipServiceFactory relationshipServiceFactory;
  /**
   * Only data condition configs receive this operator factory.
   */
  private final DataConditionCriteriaOperatorFactory dataConditionCriteriaOperatorFactory;
  private final CustomFieldValidator customFieldValidator;

  public CriteriaRecordSecurityConfigFactory(
      RecordSecurityConfigTypeResolver configTypeResolver,
      RelationshipServiceFactory relationshipServiceFactory,
      DataConditionCriteriaOperatorFactory dataConditionCriteriaOperatorFactory,
      CustomFieldValidator customFieldValidator) {
    this.configTypeResolver = configTypeResolver;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.dataConditionCriteriaOperatorFactory = dataConditionCriteriaOperatorFactory;
    this.customFieldValidator = customFieldValidator;
  }

  /**
   * Converts the provided {@link GeneratedCdt filterCdt} to a corresponding {@link RecordSecurityConfigType}
   *
   * @return a new {@link RecordSecurityConfigType} object
   */
  @Override
  public RecordSecurityConfigType<Criteria> get(List<Class> allowedConfigs,
                                                SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                RlsExternalDependencies dependencies,
                                                GeneratedCdt filterCdt,
                                                SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // The config is built in full before the allowed check, so errors from building nested configs
    // surface before a disallowed type is reported.
    RecordSecurityConfigType<Criteria> filter = getRecordSecurityConfigType(filterCdt,
        recordTypeDefinition,
        dependencies,
        recordTypeResolver);

    // contains compares exact classes, so a subclass of an allowed config is rejected. Example:
    // allowed [AllowAllConfig] and an ALLOW_WHEN data filter yields AllowWhenConfig, giving
    // "AllowWhenConfig is not a supported filter in this context. Expected one of
    // [AllowAllConfig]".
    if (!allowedConfigs.contains(filter.getClass())) {
      String allowedConfigsString = allowedConfigs.stream()
          .map(Class::getSimpleName)
          .collect(Collectors.joining(", "));
      throw new UnsupportedOperationException(String.format("%s is not a supported filter in this context. "
          + "Expected one of [%s]", filter.getClass().getSimpleName(), allowedConfigsString));
    }

    return filter;
  }

  private RecordSecurityConfigType<Criteria> getRecordSecurityConfigType(GeneratedCdt filterCdt,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // A null match means the CDT class has no RowLevelSecurityCdtClass entry;
    // throwUnsupportedError always throws, so the switch never sees null.
    RowLevelSecurityCdtClass type = RowLevelSecurityCdtClass.getMatchingClass(filterCdt.getClass());
    if (type == null) {
      throwUnsupportedError(filterCdt.getClass().getSimpleName());
    }
    RecordSecurityConfigType<Criteria> configType = null;
    switch (type) {
      case MEMBERSHIP_FILTER:
        RecordRowLevelSecurityMembershipFilter membershipFilter = ((RecordRowLevelSecurityMembershipFilter) filterCdt);
        // The membership filter stores its config as a typed value, which must be converted to a
        // CDT before the cast to RecordRowLevelSecurityMembershipFields.
        GeneratedCdt membershipFilterConfig = configTypeResolver.convertTypedValueToCdt(membershipFilter.getConfig());
        // Only the FIELDS type is built; any other membership filter type throws.
        switch (membershipFilter.getType()) {
          case FIELDS:
            // Type::getType is handed in as a lookup function rather than a resolved type.
            configType = new MembershipFieldsConfig((RecordRowLevelSecurityMembershipFields) membershipFilterConfig,
                this,
                recordTypeDefinition,
                dependencies,
                relationshipServiceFactory.get(),
                recordTypeResolver,
                Type::getType);
            break;
          default:
            throw new UnsupportedOperationException(
                String.format("%s is not a supported filter in this context. Expected %s",
                    membershipFilter.getType().name(),
                    RecordRowLevelSecurityMembershipFilterType.FIELDS.name()));
        }
        break;
      case MEMBERSHIP_FIELD:
        RecordRowLevelSecurityMembershipField membershipFieldCdt = (RecordRowLevelSecurityMembershipField) filterCdt;
        // USER and GROUP are the only membership field types; each gets its own config subclass
        // with the shared field CDT.
        switch (membershipFieldCdt.getType()) {
          case USER:
            configType = new UserMembershipFieldConfig(membershipFieldCdt);
            break;
          case GROUP:
            configType = new GroupMembershipFieldConfig(membershipFieldCdt);
            break;
          default:
            throw new UnsupportedOperationException(
                String.format("%s is not a supported filter in this context. Expected one of [%s, %s]",
                    membershipFieldCdt.getType().name(),
                    RecordRowLevelSecurityMembershipFieldType.USER.name(),
                    RecordRowLevelSecurityMembershipFieldType.GROUP.name()));
        }
        break;
      case DATA_FILTER:
        RecordRowLevelSecurityDataFilter dataFilterCdt = (RecordRowLevelSecurityDataFilter) filterCdt;
        switch (dataFilterCdt.getType()) {
          // Though written first, default only runs for types other than ALLOW_ALL and ALLOW_WHEN,
          // and its message always names the DENY_ALL value whatever the actual type was.
          default:
            throwUnsupportedError(RecordRowLevelSecurityDataFilterType.DENY_ALL.value());
            break;
          case ALLOW_ALL:
            configType = new AllowAllConfig();
            break;
          case ALLOW_WHEN:
            configType = new AllowWhenConfig(dataFilterCdt,
                this,
                configTypeResolver,
                recordTypeDefinition,
                dependencies,
                recordTypeResolver);
            break;
        }
        break;
      case BOOLEAN_OPERATION:
        configType = new BooleanOperationConfig((RecordRowLevelSecurityDataBooleanOperation) filterCdt,
            this,
            configTypeResolver,
            recordTypeDefinition,
            dependencies,
            recordTypeResolver);
        break;
      case DATA_CONDITION:
        configType = new DataConditionConfig((RecordRowLevelSecurityDataCondition) filterCdt,
            recordTypeDefinition,
            dataConditionCriteriaOperatorFactory,
            dependencies,
            Type::getType,
            relationshipServiceFactory.get(),
            recordTypeResolver,
            customFieldValidator);
        break;
      // Reached only by a RowLevelSecurityCdtClass value with no case above; the message then uses
      // that value's simple name.
      default:
        throwUnsupportedError(type.getSimpleName());
        break;
    }

    // Every path either assigns configType or throws, so the value returned here is never the
    // initial null.
    return configType;
  }

  /**
   * Always throws; the message lists the simple names of all RowLevelSecurityCdtClass values
   * joined with commas. It is declared void, so callers still need their own break.
   */
  private void throwUnsupportedError(String type) {
    String validClasses = Arrays.stream(RowLevelSecurityCdtClass.values())
        .map(RowLevelSecurityCdtClass::getSimpleName)
        .collect(Collectors.joining(", "));
    throw new UnsupportedOperationException(
        String.format("%s is not a supported filter for row level security. Expected one of %s",
            type,
            validClasses));
  }
}

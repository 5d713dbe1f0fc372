/*
 * Turns a record-level security filter CDT into a RecordSecurityConfigType that yields
 * Query.Filter values, and rejects any result whose class is not in the caller's allowed list. get
 * delegates to getRecordSecurityConfigType, which classifies the CDT through
 * RowLevelSecurityCdtClass and accepts only the membership-filter kind. getMembershipConfigType
 * then picks a config class from the filter's membership type, first converting the filter's
 * embedded config through the resolver. The three injected collaborators are shared by every call
 * and passed on to the config objects that need them. Every rejection is an
 * UnsupportedOperationException whose message lists the expected options.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.recordlevelsecurity.MembershipTypeRecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.recordlevelsecurity.config.MembershipAllConfig;
import com.torneno.recordlevelsecurity.config.MembershipCombinedConfig;
import com.torneno.recordlevelsecurity.config.MembershipFilterFieldsConfig;
import com.torneno.recordlevelsecurity.config.MembershipGroupsConfig;
import com.torneno.recordlevelsecurity.config.MembershipInheritRelationshipConfig;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipInheritRelationship;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MembershipTypeRecordSecurityConfigFactoryImpl implements MembershipTypeRecordSecurityConfigFactory {

  /**
   * Converts a membership filter's typed-value config into its specific CDT, which is then cast
   * for the chosen config constructor.
   */
  private final RecordSecurityConfigTypeResolver configTypeResolver;
  /**
   * Passed whole to the inherit config, while the fields config receives the service produced by
   * its get().
   */
  private final RelationshipServiceFactory relationshipServiceFactory;
  private final AdsRelatedRecordService adsRelatedRecordService;

  public MembershipTypeRecordSecurityConfigFactoryImpl(
      RecordSecurityConfigTypeResolver configTypeResolver,
      RelationshipServiceFactory relationshipServiceFactory,
      AdsRelatedRecordService adsRelatedRecordService) {
    this.configTypeResolver = configTypeResolver;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.adsRelatedRecordService = adsRelatedRecordService;
  }

  /**
   * Builds the config first and checks it afterwards, so the allowed list is matched against the
   * concrete config class, not the CDT class; for example, if the list holds only
   * MembershipGroupsConfig and the filter's type is INHERIT, the call fails naming
   * MembershipInheritRelationshipConfig and listing MembershipGroupsConfig.
   */
  @Override
  public RecordSecurityConfigType<Query.Filter> get(
      List<Class> allowedConfigs,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies,
      GeneratedCdt filterCdt,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      RecordSecurityMembershipBuilder dataAndMembershipCombiner) {

    RecordSecurityConfigType<Query.Filter> filter = getRecordSecurityConfigType(filterCdt,
        recordTypeDefinition, dependencies, recordTypeResolver, dataAndMembershipCombiner);
    // contains compares Class objects by equality, so a subclass of an allowed class does not
    // pass.
    if (!allowedConfigs.contains(filter.getClass())) {
      String allowedConfigsString = allowedConfigs.stream().map(Class::getSimpleName)
          .collect(Collectors.joining(", "));
      throw new UnsupportedOperationException(String.format(
          "%s is not a supported filter in this context. Expected one of [%s]", filter.getClass()
              .getSimpleName(), allowedConfigsString));
    }

    return filter;
  }

  /**
   * Public, so callers can build a config without the allowed-class check; it returns normally
   * only for a membership filter.
   */
  public RecordSecurityConfigType<Query.Filter> getRecordSecurityConfigType(GeneratedCdt filterCdt,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
    RowLevelSecurityCdtClass type = RowLevelSecurityCdtClass.getMatchingClass(filterCdt.getClass());
    // An unrecognised CDT class throws here, before the switch would be handed a null.
    if (type == null) {
      throwUnsupportedFilterTypeException(filterCdt.getClass().getSimpleName());
    }

    switch (type) {
      case MEMBERSHIP_FILTER:
        return getMembershipConfigType(filterCdt, recordTypeDefinition, dependencies,
            recordTypeResolver, dataAndMembershipCombiner);
      case MEMBERSHIP_FIELD:
      case DATA_FILTER:
      case BOOLEAN_OPERATION:
      case DATA_CONDITION:
        // The helper always throws, so control never falls into the default branch; these kinds
        // are recognised but are not valid as a membership config.
        throwUnsupportedMembershipTypeException(type.getSimpleName());
      default:
        throwUnsupportedFilterTypeException(type.getSimpleName());
    }
    // The throw-helper functions will throw an appropriate exception.
    return null;
  }

  private RecordSecurityConfigType<Query.Filter> getMembershipConfigType(
      GeneratedCdt filterCdt, SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
    RecordRowLevelSecurityMembershipFilter membershipFilter = (RecordRowLevelSecurityMembershipFilter) filterCdt;
    // Stays null when the filter has no config; casting null succeeds, so in that case the chosen
    // config class receives null.
    GeneratedCdt membershipFilterConfig = null;
    if (membershipFilter.getConfig() != null) { membershipFilterConfig = configTypeResolver.convertTypedValueToCdt(
        membershipFilter.getConfig());
    }

    switch (membershipFilter.getType()) {
      case GROUPS:
        return new MembershipGroupsConfig(
            (RecordRowLevelSecurityMembershipGroups) membershipFilterConfig, dependencies,
            dataAndMembershipCombiner);
      case COMBINED:
        return new MembershipCombinedConfig(
            (RecordRowLevelSecurityMembershipCombined) membershipFilterConfig,
            dataAndMembershipCombiner);
      case INHERIT:
        return new MembershipInheritRelationshipConfig(
            (RecordRowLevelSecurityMembershipInheritRelationship) membershipFilterConfig,
            recordTypeDefinition, relationshipServiceFactory, adsRelatedRecordService,
            dataAndMembershipCombiner);
      // Needs no filter config, only the combiner.
      case MEMBERSHIP_ALL:
        return new MembershipAllConfig(dataAndMembershipCombiner);
      // Unlike the other branches, this one receives the whole membership filter rather than the
      // converted config, plus Type::getType as a type lookup function.
      case FIELDS:
        return new MembershipFilterFieldsConfig(membershipFilter, relationshipServiceFactory.get(),
            recordTypeResolver, dataAndMembershipCombiner, Type::getType);
      default:
        throwUnsupportedMembershipTypeException(membershipFilter.getType().name());
    }
    return null;
  }

  /**
   * Builds the message from the offending name and the INHERIT and GROUPS type names, then throws.
   */
  private void throwUnsupportedMembershipTypeException(String configName) {
    throw new UnsupportedOperationException(String.format(
        "%s is not a supported configType in this context. Expected one of [%s, %s]",
        configName, RecordRowLevelSecurityMembershipFilterType.INHERIT.name(),
        RecordRowLevelSecurityMembershipFilterType.GROUPS.name()));
  }

  /**
   * Joins the simple names of all RowLevelSecurityCdtClass values, so the message shows every
   * recognised filter class.
   */
  private void throwUnsupportedFilterTypeException(String type) {
    String validClasses = Arrays.stream(RowLevelSecurityCdtClass.values())
        .map(RowLevelSecurityCdtClass::getSimpleName).collect(Collectors.joining(", "));
    throw new UnsupportedOperationException(String.format(
        "%s is not a supported filter for record level security. Expected one of %s", type,
        validClasses));
  }

}

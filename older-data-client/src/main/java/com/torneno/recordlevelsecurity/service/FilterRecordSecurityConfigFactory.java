/*
 * Turns a row-level-security filter CDT into a query-filter security config, and rejects any
 * config whose class the caller does not allow. get delegates to getRecordSecurityConfigType,
 * which maps the CDT's runtime class to a RowLevelSecurityCdtClass constant and accepts only
 * MEMBERSHIP_FILTER. getMembershipConfigType then converts the nested config through the resolver
 * and picks the groups or inherit-relationship config by membership type. Every unsupported input
 * ends in an UnsupportedOperationException from one of the two throwing helpers.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.Query;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.recordlevelsecurity.config.MembershipGroupsConfig;
import com.torneno.recordlevelsecurity.config.MembershipInheritRelationshipConfig;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipInheritRelationship;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FilterRecordSecurityConfigFactory implements RecordSecurityConfigFactory<RecordSecurityConfigType<Query.Filter>> {

  /**
   * Converts the membership filter's typed config value into a CDT before it is cast to a specific
   * config type.
   */
  private final RecordSecurityConfigTypeResolver configTypeResolver;
  /**
   * The relationship factory and related-record service below are passed only to
   * inherit-relationship configs; groups configs get the external dependencies instead.
   */
  private final RelationshipServiceFactory relationshipServiceFactory;
  private final AdsRelatedRecordService adsRelatedRecordService;

  public FilterRecordSecurityConfigFactory(
      RecordSecurityConfigTypeResolver configTypeResolver, RelationshipServiceFactory relationshipServiceFactory, AdsRelatedRecordService adsRelatedRecordService
  ) {
    this.configTypeResolver = configTypeResolver;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.adsRelatedRecordService = adsRelatedRecordService;
  }
  @Override
  public RecordSecurityConfigType<Query.Filter> get(List<Class> allowedConfigs, SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies, GeneratedCdt filterCdt, SupportsReplicatedRecordTypeResolver recordTypeResolver) {

    RecordSecurityConfigType<Query.Filter> filter = getRecordSecurityConfigType(filterCdt, recordTypeDefinition, dependencies);

    // The check uses exact class equality, so a subclass of an allowed class is rejected. For
    // example, if only MembershipGroupsConfig.class is allowed and the CDT is an INHERIT
    // membership filter, the message reads "MembershipInheritRelationshipConfig is not a supported
    // filter in this context. Expected one of [MembershipGroupsConfig]".
    if(!allowedConfigs.contains(filter.getClass())) {
      String allowedConfigsString = allowedConfigs.stream().map(Class::getSimpleName).collect(Collectors.joining(", "));
      throw new UnsupportedOperationException(
          String.format("%s is not a supported filter in this context. Expected one of [%s]", filter.getClass().getSimpleName(), allowedConfigsString)
      );
    }

    return filter;
  }


  public RecordSecurityConfigType<Query.Filter> getRecordSecurityConfigType(GeneratedCdt filterCdt, SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies) {
    RowLevelSecurityCdtClass type = RowLevelSecurityCdtClass.getMatchingClass(filterCdt.getClass());
    // An unmapped CDT class throws here, so the switch below never sees a null constant.
    if(type == null) { throwUnsupportedFilterTypeException(filterCdt.getClass().getSimpleName());}

    switch(type) {
      case MEMBERSHIP_FILTER:
        return getMembershipConfigType(filterCdt, recordTypeDefinition, dependencies);
      case MEMBERSHIP_FIELD:
      case DATA_FILTER:
      case BOOLEAN_OPERATION:
      case DATA_CONDITION:
        // The helper throws, so these cases never fall through into default; their message names
        // the membership config types rather than the filter classes.
        throwUnsupportedMembershipTypeException(type.getSimpleName());
      default:
        throwUnsupportedFilterTypeException(type.getSimpleName());
    }

    // Both helpers always throw, so control never reaches this return.
    return null;
  }

  private RecordSecurityConfigType<Query.Filter> getMembershipConfigType(GeneratedCdt filterCdt, SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies) {
    // This cast relies on getMatchingClass having mapped the CDT to MEMBERSHIP_FILTER. The casts
    // below rely on the resolved config matching the membership type; a mismatch raises a
    // ClassCastException.
    RecordRowLevelSecurityMembershipFilter membershipFilter = (RecordRowLevelSecurityMembershipFilter) filterCdt;
    GeneratedCdt membershipFilterConfig = configTypeResolver.convertTypedValueToCdt(membershipFilter.getConfig());
    switch(membershipFilter.getType()) {
      case GROUPS:
        return new MembershipGroupsConfig((RecordRowLevelSecurityMembershipGroups) membershipFilterConfig, dependencies);
      case INHERIT:
        return new MembershipInheritRelationshipConfig((RecordRowLevelSecurityMembershipInheritRelationship) membershipFilterConfig, recordTypeDefinition, relationshipServiceFactory, adsRelatedRecordService);
      default:
        throwUnsupportedMembershipTypeException(membershipFilter.getType().name());
    }
    return null;
  }

  private void throwUnsupportedMembershipTypeException(String configName) {
    throw new UnsupportedOperationException(
        String.format("%s is not a supported configType in this context. Expected one of [%s, %s]", configName, RecordRowLevelSecurityMembershipFilterType.INHERIT.name(), RecordRowLevelSecurityMembershipFilterType.GROUPS.name())
    );
  }

  private void throwUnsupportedFilterTypeException(String type) {
    // Lists every RowLevelSecurityCdtClass constant, including those the switch rejects, so the
    // message shows all known filter classes and not only the accepted one.
    String validClasses = Arrays.stream(RowLevelSecurityCdtClass.values()).map(RowLevelSecurityCdtClass::getSimpleName).collect(Collectors.joining(", "));
    throw new UnsupportedOperationException(
        String.format("%s is not a supported filter for record level security. Expected one of %s", type, validClasses)
    );
  }
}

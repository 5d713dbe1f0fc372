/*
 * Finds the dependencies referenced by row-level security rules and groups them by dependency
 * type. Rules arrive either as a list of rule CDTs or as a JSON filter string, which jsonConverter
 * first turns into CDTs. Both routes end in the private extract, which feeds each CDT to the
 * inherited extractDependencies. Type filtering is done on the finished map, so every dependency
 * is extracted first.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class DependencyTypeExtractorImpl extends AbstractDependencyExtractor implements DependencyTypeExtractor {

  private static final Logger LOG = Logger.getLogger(DependencyTypeExtractorImpl.class);
  /**
   * Used only by the JSON entry point to turn filter text into security CDTs.
   */
  private final RecordSecurityToCdtConverter jsonConverter;

  public DependencyTypeExtractorImpl(ReplicatedRecordTypeLookup recordTypeDefinitionService,
                                         RelationshipServiceFactory relationshipServiceFactory,
                                         RecordSecurityConfigTypeResolver configTypeResolver,
                                         RecordSecurityToCdtConverter jsonConverter) {
    // These three fields are declared in AbstractDependencyExtractor, not here; only jsonConverter
    // belongs to this class.
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.configTypeResolver = configTypeResolver;
    this.jsonConverter = jsonConverter;
  }

  @Override
  public Map<DependencyType, Collection<Dependency>> extractForTypes(List<RecordRowLevelSecurityRule> securityRules, String recordTypeUuid, DependencyType... typeFilter) {
    // Passing no type arguments yields an empty list, which applyTypeFilter treats as no filter,
    // so the full map comes back.
    return applyTypeFilter(extract(securityRules, recordTypeUuid), Arrays.asList(typeFilter));
  }

  private Map<DependencyType, Collection<Dependency>> applyTypeFilter(Map<DependencyType, Collection<Dependency>> dependencies, List<DependencyType> typeFilter) {
    if (CollectionUtils.isEmpty(typeFilter)) {
      return dependencies;
    }

    // Keeps only entries whose type is listed, in a new map: with CONSTANT and GROUP extracted and
    // a filter of GROUP, only the GROUP entry remains; a listed type with no dependencies gets no
    // key.
    return dependencies.entrySet().stream().filter(x -> typeFilter.contains(x.getKey())).collect(
        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public Map<DependencyType, Collection<Dependency>> extract(String dataOrMembershipFilterJson, String recordTypeUuid, List<DependencyType> dependencyTypesToExtract, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    List<GeneratedCdt> securityCdts = getSecurityCdtsFromJson(dataOrMembershipFilterJson, recordTypeUuid);
    // TODO: Apply dependencyTypesToExtract filter by driving the method down to internal extractDependencies classes to avoid extra work

    return extract(securityCdts, recordTypeUuid);
  }

  private Map<DependencyType, Collection<Dependency>> extract(List<? extends GeneratedCdt> securityCdts, String recordTypeUuid) {
    Map<DependencyType, Collection<Dependency>> dependencies = new HashMap<>();
    // Each dependency's type is read from its location. A HashSet per type drops duplicates by
    // equality, and a type with no dependencies never gets a key, so an empty rule list gives an
    // empty map.
    securityCdts.forEach(cdt ->
        extractDependencies(cdt, recordTypeUuid, null).forEach(
            dependency -> dependencies
                .computeIfAbsent(dependency.getLocation().getDependencyType(), v -> Sets.newHashSet())
                .add(dependency)));
    return dependencies;
  }

  private List<GeneratedCdt> getSecurityCdtsFromJson(String dataOrMembershipFilter, String recordTypeUuid) {
    // Any exception from conversion, checked or not, is rethrown as RecordSecurityRuntimeException
    // that names the record type and keeps the cause.
    try {
      return jsonConverter.convertJsonToSecurityCdts(dataOrMembershipFilter, recordTypeUuid);
    } catch (Exception e) {
      throw new RecordSecurityRuntimeException(String.format("The row level security for record type uuid %s contains invalid JSON", recordTypeUuid), e);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }

}

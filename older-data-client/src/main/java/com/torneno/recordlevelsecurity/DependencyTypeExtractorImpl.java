/*
 * Gathers the dependencies of row-level security configuration and groups them by DependencyType.
 * Input arrives either as rule objects through extractForTypes or as JSON, which jsonConverter
 * turns into security CDTs. Both paths reach the private extract. It runs the inherited recursive
 * extractDependencies on each CDT with a null resolver and buckets the results into one hash set
 * per type. extractForTypes can then narrow the map to the requested types.
 */
package com.torneno.recordlevelsecurity;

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
  private final RecordSecurityToCdtConverter jsonConverter;

  public DependencyTypeExtractorImpl(ReplicatedRecordTypeLookup recordTypeDefinitionService,
                                     RelationshipServiceFactory relationshipServiceFactory,
                                     RecordSecurityConfigTypeResolver configTypeResolver,
                                     RecordSecurityToCdtConverter jsonConverter) {
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.configTypeResolver = configTypeResolver;
    this.jsonConverter = jsonConverter;
  }

  @Override
  public Map<DependencyType, Collection<Dependency>> extractForTypes(List<RecordRowLevelSecurityRule> securityRules,
                                                                     String recordTypeUuid,
                                                                     DependencyType... typeFilter) {
    // The raw List cast lets the rule list be passed to the private extract. With no varargs
    // given, the filter list is empty and every extracted type is returned.
    return applyTypeFilter(this.extract((List) securityRules, recordTypeUuid), Arrays.asList(typeFilter));
  }

  private Map<DependencyType, Collection<Dependency>> applyTypeFilter(
      Map<DependencyType, Collection<Dependency>> dependencies, List<DependencyType> typeFilter) {
      // An empty filter returns the very map that was built, not a copy. For example, a filter of
      // [GROUP] over a map holding GROUP and RECORD_FIELD yields a new map with only the GROUP
      // entry. A requested type that was never extracted is simply absent, not mapped to an empty
      // set.
      if (CollectionUtils.isEmpty(typeFilter)) {
        return dependencies;
      }

      // toMap builds a fresh map, but the values are the same set objects held by the unfiltered
      // map.
      return dependencies.entrySet().stream()
          .filter(x -> typeFilter.contains(x.getKey()))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * The JSON is converted to security CDTs first, so malformed input fails with
   * RecordSecurityRuntimeException before any dependency is gathered.
   */
  public Map<DependencyType, Collection<Dependency>> extract(String dataOrMembershipFilterJson,
                                                                                   String recordTypeUuid,
                                                                                   List<DependencyType> dependencyTypesToExtract,
                                                                                   SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    List<GeneratedCdt> securityCdts = getSecurityCdtsFromJson(dataOrMembershipFilterJson, recordTypeUuid);
    return extract(securityCdts, recordTypeUuid);
  }

  private Map<DependencyType, Collection<Dependency>> extract(List<? extends GeneratedCdt> securityCdts,
                                                              String recordTypeUuid) {
    // Each type gets its HashSet on first sight through computeIfAbsent. Dependencies that compare
    // equal across rules or CDTs are therefore kept once per type.
    Map<DependencyType, Collection<Dependency>> dependencies = new HashMap<>();
    securityCdts.forEach(cdt -> {
      // Passing a null resolver makes the base class look up record type definitions through
      // recordTypeDefinitionService.
      extractDependencies(cdt, recordTypeUuid, null)
          .forEach(dependency -> dependencies
              .computeIfAbsent(dependency.getLocation().getDependencyType(), type -> Sets.newHashSet())
              .add(dependency));
    });
    return dependencies;
  }

  private List<GeneratedCdt> getSecurityCdtsFromJson(
      String dataOrMembershipFilter,
      String recordTypeUuid) {
    // Every exception from the converter, checked or runtime, is wrapped with the record type uuid
    // in the message and kept as the cause.
    try {
      return jsonConverter.convertJsonToSecurityCdts(dataOrMembershipFilter, recordTypeUuid);
    } catch (Exception e) {
      throw new RecordSecurityRuntimeException(String.format(
          "The row level security for record type uuid %s contains invalid JSON", recordTypeUuid), e);
    }

  }

  /**
   * Supplies this class's logger, so the base class's debug messages about truncated relationship
   * paths are logged under this class.
   */
  @Override
  protected Logger getLogger() {
    return LOG;
  }
}

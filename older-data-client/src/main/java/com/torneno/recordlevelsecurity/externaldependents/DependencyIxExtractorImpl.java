/*
 * Turns a record type's data or membership filter JSON into a map from dependency location to the
 * dependencies found at that location. extract converts the JSON into security CDTs, passes each
 * CDT to the inherited extractDependencies, and keeps only dependencies whose location has one of
 * the requested dependency types. The record type lookup, relationship service factory and config
 * type resolver are assigned into fields declared by AbstractDependencyExtractor. getLogger gives
 * the base class this class's logger.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.externaldependents.DependencyIxExtractor;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.recordlevelsecurity.AbstractDependencyExtractor;
import com.torneno.recordlevelsecurity.RecordSecurityToCdtConverter;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.type.cdt.GeneratedCdt;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DependencyIxExtractorImpl extends AbstractDependencyExtractor implements DependencyIxExtractor {

  private static final Logger LOG = Logger.getLogger(DependencyIxExtractorImpl.class);

  /**
   * Converts the filter JSON into the security CDTs that extract walks.
   */
  private final RecordSecurityToCdtConverter jsonConverter;

  public DependencyIxExtractorImpl(ReplicatedRecordTypeLookup recordTypeDefinitionService,
                                   RelationshipServiceFactory relationshipServiceFactory,
                                   RecordSecurityConfigTypeResolver configTypeResolver,
                                   RecordSecurityToCdtConverter jsonConverter) {
    // These three fields belong to AbstractDependencyExtractor and must be set before extract
    // calls extractDependencies.
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.configTypeResolver = configTypeResolver;
    this.jsonConverter = jsonConverter;
  }

  @Override
  public Map<DependencyLocation, Collection<Dependency>> extract(String dataOrMembershipFilterJson,
                                                                 String recordTypeUuid,
                                                                 List<DependencyType> dependencyTypesToExtract,
                                                                 SupportsReplicatedRecordTypeResolver recordTypeResolver) {

    Map<DependencyLocation, Collection<Dependency>> dependencies = new HashMap<>();
    List<GeneratedCdt> dataOrMembershipFilterCdts;
    // Any exception from conversion, checked or not, is wrapped in RecordSecurityRuntimeException
    // whose message names the record type uuid, so callers see one unchecked type for bad JSON.
    try {
      dataOrMembershipFilterCdts = jsonConverter.convertJsonToSecurityCdts(dataOrMembershipFilterJson, recordTypeUuid);
    } catch (Exception e){
      throw new RecordSecurityRuntimeException(
          String.format("The row level security for record type uuid %s contains invalid JSON", recordTypeUuid),
          e);
    }

    dataOrMembershipFilterCdts.forEach(cdt -> {
      List<Dependency> externalDependencies = extractDependencies(cdt, recordTypeUuid, recordTypeResolver);
      externalDependencies.forEach(
          dependency -> {
            // A dependency is kept only if its location's type was requested; an empty type list
            // therefore yields an empty map.
            if (dependencyTypesToExtract.contains(dependency.getLocation().getDependencyType())) {
              // Each location gets a HashSet, so dependencies that are equal under Dependency's
              // equals are stored once even when several CDTs yield them.
              dependencies
                  .computeIfAbsent(dependency.getLocation(), v -> Sets.newHashSet())
                  .add(dependency);
            }
          });
    });
    // Locations with no kept dependency are absent from the map, not mapped to an empty set.
    return dependencies;
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }
}

/*
 * Walks a tree of row-level security CDTs recursively and turns its leaves into Dependency
 * objects, each tagged with a DependencyLocation. extractDependencies classifies a node through
 * RowLevelSecurityCdtClass. extractDependenciesForCdt then either recurses into the node's
 * children, converting TypedValue configs to CDTs through configTypeResolver, or emits
 * dependencies: constants, group uuids, record fields, relationships, and the record types reached
 * along relationship paths. Data-filter nodes and membership nodes draw their locations from two
 * separate type-to-location maps. Subclasses must set the three protected services before
 * extracting and must supply a logger.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.recordlevelsecurity.service.RowLevelSecurityCdtClass;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataBooleanOperation;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataConditionValue;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFields;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipInheritRelationship;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractDependencyExtractor {
  /**
   * Built per instance from the enum constants. They let the shared field and relationship helpers
   * choose data-side or membership-side locations by passing one map or the other.
   */
  private final Map<DependencyType, DependencyLocation> DATA_DEPENDENCY_TYPES_TO_LOCATIONS = getTypeToLocationMap(
      DataDependencyLocation.values());
  private final Map<DependencyType, DependencyLocation> MEMBERSHIP_DEPENDENCY_TYPES_TO_LOCATIONS = getTypeToLocationMap(
      MembershipDependencyLocation.values());
  /**
   * Set by subclasses. relationshipServiceFactory supplies relationship lookups while walking
   * paths, recordTypeDefinitionService is used when no resolver is passed, and configTypeResolver
   * turns TypedValue configs into CDTs.
   */
  protected RelationshipServiceFactory relationshipServiceFactory;
  protected ReplicatedRecordTypeLookup recordTypeDefinitionService;
  protected RecordSecurityConfigTypeResolver configTypeResolver;

  protected abstract Logger getLogger();

  /**
   * A null node, or one whose class RowLevelSecurityCdtClass does not match, yields an empty list.
   * Absent optional parts, such as a missing data filter, membership filter or condition value,
   * therefore end the recursion quietly.
   */
  protected List<Dependency> extractDependencies(GeneratedCdt rlsConfig, String sourceRecordTypeUuid, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    if (null == rlsConfig) {
      return Lists.newArrayList();
    }

    RowLevelSecurityCdtClass cdtClass = RowLevelSecurityCdtClass.getMatchingClass(rlsConfig.getClass());
    if (null == cdtClass) {
      return Lists.newArrayList();
    }

    return extractDependenciesForCdt(cdtClass, rlsConfig, sourceRecordTypeUuid, recordTypeResolver);
  }

  private List<Dependency> extractDependenciesForCdt(RowLevelSecurityCdtClass cdtClass, GeneratedCdt rlsConfig, String sourceRecordTypeUuid, SupportsReplicatedRecordTypeResolver recordTypeResolver) {

    List<Dependency> dependencies = new ArrayList<>();

    // Each case either recurses or emits dependencies; a class with no case here contributes
    // nothing.
    switch (cdtClass) {
      case ROW_LEVEL_SECURITY_RULE:
        RecordRowLevelSecurityRule securityRule = (RecordRowLevelSecurityRule) rlsConfig;
        dependencies.addAll(extractDependencies(securityRule.getDataFilter(), sourceRecordTypeUuid, recordTypeResolver));
        dependencies.addAll(extractDependencies(securityRule.getMembershipFilter(), sourceRecordTypeUuid, recordTypeResolver));
        break;
      case DATA_FILTER:
        RecordRowLevelSecurityDataFilter dataFilter = (RecordRowLevelSecurityDataFilter) rlsConfig;
        // Only ALLOW_WHEN data filters have their config descended into; any other filter type
        // adds nothing. getType must not be null, since equals is called on it.
        if (dataFilter.getType().equals(RecordRowLevelSecurityDataFilterType.ALLOW_WHEN)) {
          dependencies.addAll(extractDependencies(configTypeResolver.convertTypedValueToCdt(dataFilter.getConfig()), sourceRecordTypeUuid, recordTypeResolver));
        }
        break;
      case BOOLEAN_OPERATION:
        RecordRowLevelSecurityDataBooleanOperation dataBooleanOperation = (RecordRowLevelSecurityDataBooleanOperation) rlsConfig;
        // Each operand is converted and recursed into on its own, so nested boolean operations are
        // followed to any depth.
        for (TypedValue operand : dataBooleanOperation.getOperands()) {
          GeneratedCdt cdt = configTypeResolver.convertTypedValueToCdt(operand);
          dependencies.addAll(extractDependencies(cdt, sourceRecordTypeUuid, recordTypeResolver));
        }
        break;
      case DATA_CONDITION:
        RecordRowLevelSecurityDataCondition dataCondition = (RecordRowLevelSecurityDataCondition) rlsConfig;
        // A condition emits its target field, with the condition's relationship path, under
        // data-side locations, then recurses into its value.
        dependencies.addAll(extractRecordFieldDependencies(sourceRecordTypeUuid, dataCondition.getTarget(), dataCondition.getRelationshipPath(),
            DATA_DEPENDENCY_TYPES_TO_LOCATIONS, recordTypeResolver));
        dependencies.addAll(extractDependencies(dataCondition.getValue(), sourceRecordTypeUuid, recordTypeResolver));
        break;
      case DATA_CONDITION_VALUE:
        RecordRowLevelSecurityDataConditionValue dataConditionValue = (RecordRowLevelSecurityDataConditionValue) rlsConfig;
        // Only CONSTANT values produce a dependency. The value is cast to String, so a constant
        // stored as another type fails here with ClassCastException.
        if (dataConditionValue.getType().equals(RecordRowLevelSecurityDataConditionValueType.CONSTANT)) {
          dependencies.add(new DependencyImpl((String) dataConditionValue.getValue(), DataDependencyLocation.CONSTANT));
        }
        break;
      case MEMBERSHIP_FILTER:
        dependencies.addAll(extractDependencies(configTypeResolver.convertTypedValueToCdt(((RecordRowLevelSecurityMembershipFilter) rlsConfig).getConfig()), sourceRecordTypeUuid,
            recordTypeResolver));
        break;
      case MEMBERSHIP_GROUPS:
        // Group uuids are collected into a set first, so a uuid repeated within one groups node is
        // added once.
        dependencies.addAll(((RecordRowLevelSecurityMembershipGroups) rlsConfig).getUuids().stream()
            .map((group) -> new DependencyImpl(group, MembershipDependencyLocation.GROUP)).collect(Collectors.toSet()));
        break;
      case MEMBERSHIP_FIELDS:
        for (RecordRowLevelSecurityMembershipField field : ((RecordRowLevelSecurityMembershipFields) rlsConfig).getFields()) {
          dependencies.addAll(extractDependencies(field, sourceRecordTypeUuid, recordTypeResolver));
        }
        break;
      case MEMBERSHIP_INHERIT:
        // Each inherited relationship uuid adds a relationship dependency plus the record type
        // that the relationship targets.
        for (String relationshipUuid : ((RecordRowLevelSecurityMembershipInheritRelationship) rlsConfig).getRelationshipUuid()) {
          dependencies.addAll(extractRelationshipDependencies(sourceRecordTypeUuid, relationshipUuid, recordTypeResolver,
              MEMBERSHIP_DEPENDENCY_TYPES_TO_LOCATIONS));
        }
        break;
      case MEMBERSHIP_FIELD:
        RecordRowLevelSecurityMembershipField field = (RecordRowLevelSecurityMembershipField) rlsConfig;
        dependencies.addAll(extractRecordFieldDependencies(sourceRecordTypeUuid, field.getUuid(), field.getRelationshipPath(),
            MEMBERSHIP_DEPENDENCY_TYPES_TO_LOCATIONS, recordTypeResolver));
        break;
      case MEMBERSHIP_COMBINED:
        RecordRowLevelSecurityMembershipCombined combined = (RecordRowLevelSecurityMembershipCombined) rlsConfig;
        RecordRowLevelSecurityMembershipFilter fieldsMembership = combined.getFieldsMembership();
        // Either part of a combined membership may be null and is then skipped; the other part is
        // still processed.
        if (fieldsMembership != null) {
          dependencies.addAll(extractDependencies(configTypeResolver.convertTypedValueToCdt(fieldsMembership.getConfig()), sourceRecordTypeUuid, recordTypeResolver));
        }
        RecordRowLevelSecurityMembershipFilter groupsMembership = combined.getGroupsMembership();
        if (groupsMembership != null) {
          dependencies.addAll(extractDependencies(configTypeResolver.convertTypedValueToCdt(groupsMembership.getConfig()), sourceRecordTypeUuid, recordTypeResolver));
        }
        break;
    }

    return dependencies;
  }


  /**
   * Emits one RECORD_FIELD dependency whose stored form combines the base type, field and path,
   * then one RECORD_TYPE dependency per type reached along the path. For example, base B, field F
   * and path [R1, R2] give the field dependency plus the types targeted by R1 and then by R2. The
   * map argument decides whether data or membership locations are used.
   */
  private List<Dependency> extractRecordFieldDependencies(String baseRecordTypeUuid, String fieldUuid,
                                                         List<String> relationshipPath, Map<DependencyType, DependencyLocation> typeToLocationMap,
                                                          SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    List<Dependency> dependencies = new ArrayList<>();
    DependencyLocation recordFieldLocation = typeToLocationMap.get(DependencyType.RECORD_FIELD);
    // Add field dependencies
    dependencies.add(new DependencyImpl(RecordField.getStoredForm(baseRecordTypeUuid, fieldUuid, relationshipPath), recordFieldLocation));

    // Add related record dependencies
    dependencies.addAll(getRelatedRecordDependencies(baseRecordTypeUuid, relationshipPath, recordTypeResolver, typeToLocationMap));
    return dependencies;
  }

  /**
   * The relationship's stored form uses an empty path, meaning the relationship sits directly on
   * the base type. Its target type is then found by walking the one-step path [relationshipUuid].
   */
  private List<Dependency> extractRelationshipDependencies(String baseRecordTypeUuid,
                                                          String relationshipUuid, SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                          Map<DependencyType, DependencyLocation> typeToLocationMap) {
    List<Dependency> dependencies = new ArrayList<>();


    // Add relationship dependency
    DependencyLocation relationshipLocation = typeToLocationMap.get(DependencyType.RELATIONSHIP);
    dependencies.add(new DependencyImpl(RecordRelationshipReference.getStoredForm(baseRecordTypeUuid, relationshipUuid, Collections.emptyList()), relationshipLocation));

    dependencies.addAll(getRelatedRecordDependencies(baseRecordTypeUuid, Collections.singletonList(relationshipUuid), recordTypeResolver, typeToLocationMap));

    return dependencies;
  }

  /**
   * Walks the path one hop at a time. Each hop resolves the current type's definition, reads the
   * relationship's target uuid, records that target as a RECORD_TYPE dependency and moves on to
   * it. A null target stops the walk. Privilege, not-found and invalid-relationship errors are
   * only logged at debug level. Either way the types gathered so far are returned, so for [R1, R2]
   * with R2 invalid, only R1's target is returned.
   */
  private List<Dependency> getRelatedRecordDependencies(String baseRecordTypeUuid, List<String> relationshipPath, SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                        Map<DependencyType, DependencyLocation> typeToLocationMap) {
    List<Dependency> dependencies = new ArrayList<>();
    // Each relationship uuid is resolved against the type reached by the previous hop, starting
    // from the base type.
    String currRecordTypeUuid = baseRecordTypeUuid;
    try {
      for (String relationshipUuid : relationshipPath) {
          SupportsReadOnlyReplicatedRecordType currRecordTypeDefinition = getRecordTypeDefinition(currRecordTypeUuid, recordTypeResolver);
          String targetRecordTypeUuid = relationshipServiceFactory.get()
              .getRelationshipFromDefinitionByUuid(currRecordTypeDefinition, relationshipUuid)
              .getTargetRecordTypeUuid();

        // Stop walking the path if the target record type uuid is null
        if (targetRecordTypeUuid == null) {
          getLogger().debug(String.format("Target record type for relationship %s had a null uuid", relationshipUuid));
          return dependencies;
        }

        DependencyLocation recordTypeLocation = typeToLocationMap.get(DependencyType.RECORD_TYPE);
        dependencies.add(new DependencyImpl(targetRecordTypeUuid, recordTypeLocation));
        currRecordTypeUuid = targetRecordTypeUuid;
      }
    } catch (InsufficientPrivilegesException | ObjectNotFoundException | InvalidRelationshipException e) {
      getLogger().debug(e);
    }
    return dependencies;
  }

  private SupportsReadOnlyReplicatedRecordType getRecordTypeDefinition(
      String recordTypeUuid, SupportsReplicatedRecordTypeResolver recordTypeResolver) throws InsufficientPrivilegesException, ObjectNotFoundException {
    // DependencyTypeExtractorImpl passes a null resolver, so its lookups go through
    // recordTypeDefinitionService; a supplied resolver takes precedence.
    if (recordTypeResolver == null) {
      return recordTypeDefinitionService.getByUuid_readOnly(recordTypeUuid);
    }
    return recordTypeResolver.getResolvedRecordTypeDefinition(recordTypeUuid);
  }

  /**
   * Keys each enum constant by its dependency type. toMap throws IllegalStateException if two
   * constants report the same type.
   */
  private static Map<DependencyType, DependencyLocation> getTypeToLocationMap(
      DependencyLocation[] dependencyLocations) {
    return Arrays.stream(dependencyLocations)
        .collect(Collectors.toMap(DependencyLocation::getDependencyType, dependencyLocation -> dependencyLocation));
  }
}

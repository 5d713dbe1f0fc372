/*
 * Holds the constants and group ids that a set of record security rules depends on, and builds
 * them from the rules. findExternalDependencies extracts dependencies per type, reduces each
 * type's dependencies to a set of uuids, resolves constant uuids through the constant service and
 * group uuids through the group resolver, and wraps both maps in a new instance. An empty rule
 * list skips all lookups and yields an instance with two empty maps. The getters read these maps
 * directly.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class RlsExternalDependenciesImpl implements RlsExternalDependencies {

  // Constant UUID -> RlsConstant
  private final Map<String, RlsConstant> constantUuidToRlsConstants;

  // Group UUID -> Group Ids
  private final Map<String, Long> groupUuidToIds;

  public RlsExternalDependenciesImpl() {
    // Collections.emptyMap is immutable, so an instance built this way answers every lookup with
    // nothing.
    this.constantUuidToRlsConstants = Collections.emptyMap();
    this.groupUuidToIds = Collections.emptyMap();
  }

  public RlsExternalDependenciesImpl(Map<String, RlsConstant> constantUuidToRlsConstants,
                                     Map<String, Long> groupUuidToIds) {
    // The maps are stored as given, so later changes to them by the caller show through the
    // getters.
    this.constantUuidToRlsConstants = constantUuidToRlsConstants;
    this.groupUuidToIds = groupUuidToIds;
  }

  /**
   * Keeps the ids of the requested uuids that are present. For example, with {"g1" -> 1, "g2" ->
   * 2} and groupUuids ["g1", "g3"], the result is {1}; unknown uuids are ignored, and uuids that
   * share an id yield it once.
   */
  public Collection<Long> getGroupIdsForGroups(Collection<String> groupUuids) {
    return groupUuidToIds.entrySet().stream()
        .filter(groupEntry -> groupUuids.contains(groupEntry.getKey()))
        .map(groupEntry -> groupEntry.getValue())
        .collect(Collectors.toSet());
  }

  /**
   * Returns null for a uuid with no resolved constant.
   */
  public RlsConstant getConstantForUuid(String constantUuid) {
    return constantUuidToRlsConstants.get(constantUuid);
  }


  @Override
  public Map<String, RlsConstant> getConstantUuidToConstantsMap() {
    // Hands out the stored map itself, not a copy.
    return constantUuidToRlsConstants;
  }

  public static RlsExternalDependencies findExternalDependencies(
      List<RecordRowLevelSecurityRule> securityRules,
      String recordTypeUuid,
      DependencyTypeExtractor dependencyTypeExtractor,
      RecordLevelSecurityConstantService rlsConstantService,
      RecordLevelSecurityGroupResolver rlsGroupResolver,
      DependencyType[] dependencyTypes
  ) {
    // An empty rule list skips extraction and both lookups.
    if (!securityRules.isEmpty()) {
      Map<DependencyType, Collection<Dependency>> dependencies =
          dependencyTypeExtractor.extractForTypes(securityRules, recordTypeUuid, dependencyTypes);
      // Keys come from the extractor's map, so toMap meets no duplicate keys; repeated uuids
      // within one type collapse into the set.
      Map<DependencyType, Collection<String>> typesToUuids = dependencies.entrySet().stream()
          .collect(Collectors.toMap(
              Map.Entry::getKey,
              e -> e.getValue().stream().map(Dependency::getUuid).collect(Collectors.toSet())
              ));

      // When the extractor returns no entry for CONSTANT or GROUP, get returns null and that null
      // is what the service or resolver receives.
      Map<String, RlsConstant> uuidToRlsConstant = rlsConstantService.getUuidToRlsConstantMap(typesToUuids.get(DependencyType.CONSTANT));
      Map<String, Long> groupUuidToIds = rlsGroupResolver.resolveGroupIds(typesToUuids.get(DependencyType.GROUP));

      return new RlsExternalDependenciesImpl(uuidToRlsConstant, groupUuidToIds);
    }

    return new RlsExternalDependenciesImpl();

  }

}

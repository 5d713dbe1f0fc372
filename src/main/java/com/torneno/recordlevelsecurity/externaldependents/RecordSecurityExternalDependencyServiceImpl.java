/*
 * Finds the constants and groups that a record type's security rules depend on. It hands the
 * rules, record type uuid and requested dependency types, together with its extractor, constant
 * service and group resolver, to RlsExternalDependenciesImpl.findExternalDependencies. That work
 * runs inside adminContextRunner, so the extraction, the constant lookup and the group resolution
 * all run in the runner's context rather than the caller's. The class holds no state besides these
 * four collaborators, which are set once in the constructor.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;

public class RecordSecurityExternalDependencyServiceImpl implements RecordSecurityExternalDependencyService {

  /**
   * Pulls dependencies of the requested types out of the security rules.
   */
  private final DependencyTypeExtractor dependencyTypeExtractor;

  /**
   * Turns the constant uuids found in the rules into RlsConstant objects.
   */
  private final RecordLevelSecurityConstantService rlsConstantService;

  /**
   * Maps the group uuids found in the rules to group ids.
   */
  private final RecordLevelSecurityGroupResolver rlsGroupResolver;

  /**
   * Runs the whole lookup in its own context; named for the admin context it is expected to
   * supply.
   */
  private final ContextSpecificRunner adminContextRunner;

  public RecordSecurityExternalDependencyServiceImpl(DependencyTypeExtractor dependencyTypeExtractor,
                                                     RecordLevelSecurityConstantService rlsConstantService,
                                                     RecordLevelSecurityGroupResolver rlsGroupResolver,
                                                     ContextSpecificRunner adminContextRunner) {
    this.dependencyTypeExtractor = dependencyTypeExtractor;
    this.rlsConstantService = rlsConstantService;
    this.rlsGroupResolver = rlsGroupResolver;
    this.adminContextRunner = adminContextRunner;
  }

  @Override
  public RlsExternalDependencies findExternalDependencies(List<RecordRowLevelSecurityRule> securityRules,
                                                          String recordTypeUuid,
                                                          DependencyType[] dependencyTypes) {
    // The runner's result is returned unchanged, including the empty instance that
    // findExternalDependencies builds for an empty rule list.
    return adminContextRunner.run(() ->
        RlsExternalDependenciesImpl.findExternalDependencies(
            securityRules,
            recordTypeUuid,
            dependencyTypeExtractor,
            rlsConstantService,
            rlsGroupResolver,
            dependencyTypes
        )
    );
  }
}

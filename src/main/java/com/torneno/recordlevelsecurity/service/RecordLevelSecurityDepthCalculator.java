package com.torneno.recordlevelsecurity.service;

import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataBooleanOperation;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;

/**
 * This class will help us calculate the depth of a given list of {@link RecordRowLevelSecurityRule}
 */
public class RecordLevelSecurityDepthCalculator {

  private final RecordSecurityConfigTypeResolver configTypeResolver;

  public RecordLevelSecurityDepthCalculator(
      RecordSecurityConfigTypeResolver configTypeResolver) {
    this.configTypeResolver = configTypeResolver;
  }

  /**
   * Gets the maximum set of nested boolean operators for the given row-level security rules.
   * For example if calculating the depth of the set [(A AND B AND C), (x AND y AND Z)] it would return
   * a depth of 1 since there we are simply querying all values that AND together.
   *
   * As another example if calculating the depth of the set [((A OR X) AND y AND Z), (Z AND C AND D)]
   * it would return a depth of 2 since we have to query values at different levels of boolean nesting.
   * @param rlsRules the RLS rules that we will calculate the depth.
   * @return the depth.
   */
  public long getMaxDepthOfConditionSets(List<RecordRowLevelSecurityRule> rlsRules) {
    // An empty rule list gives 0. Every rule is expected to have a data filter.
    return rlsRules.stream()
        .map(RecordRowLevelSecurityRule::getDataFilter)
        .map(dataFilter -> configTypeResolver.convertTypedValueToCdt(dataFilter.getConfig()))
        .mapToLong(this::getMaxDepthOfConditionSets)
        .max()
        .orElse(0);
  }

  /**
   * Calculates the max depth of sets for a given condition or boolean operation.
   * @param booleanOperationOrDataCondition the condition or boolean operation that we will calculate depth for.
   * @return the depth of the operation.
   */
  private long getMaxDepthOfConditionSets(GeneratedCdt booleanOperationOrDataCondition) {
    RowLevelSecurityCdtClass cdtClass = RowLevelSecurityCdtClass.getMatchingClass(
        booleanOperationOrDataCondition.getClass());
    // Anything that is not a boolean operation, such as a data condition, counts as depth 0. Only
    // operations add levels.
    if (RowLevelSecurityCdtClass.BOOLEAN_OPERATION != cdtClass) {
      return 0;
    }
    RecordRowLevelSecurityDataBooleanOperation booleanOperation =
        (RecordRowLevelSecurityDataBooleanOperation) booleanOperationOrDataCondition;
    // This adds 1 to the deepest operand. An operation with no operands has depth 1, and (A OR X)
    // inside an AND has depth 2.
    return booleanOperation.getOperands()
               .stream()
               .map(configTypeResolver::convertTypedValueToCdt)
               .mapToLong(this::getMaxDepthOfConditionSets)
               .max()
               .orElse(0) + 1;
  }
}

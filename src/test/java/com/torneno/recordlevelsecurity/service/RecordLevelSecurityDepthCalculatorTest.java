/*
 * Checks that the depth calculator returns the deepest nesting of boolean operations across all
 * the rules converted from stored data filters. A single condition counts as depth zero, and so
 * does an empty rule list.
 */
package com.torneno.recordlevelsecurity.service;

import static com.torneno.standin.RlsJson.MEMBERSHIP_ALL;
import static com.torneno.standin.RlsJson.allowWhen;
import static com.torneno.standin.RlsJson.condition;
import static com.torneno.standin.RlsJson.operation;
import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

public class RecordLevelSecurityDepthCalculatorTest {
  private static final String A = condition("f1", "=", "LITERAL", "a");

  /**
   * Builds one active security config per filter, each allowing all memberships with order index
   * 0, and converts them into rules for record type "rt".
   */
  private static List<RecordRowLevelSecurityRule> rules(String... dataFilters) {
    return bean(RecordSecurityToCdtConverter.class).convertSecurityConfigsToSecurityRules(List.of(dataFilters).stream()
        .map(filter -> new StandInRecordLevelSecurity(1L, "u", filter, MEMBERSHIP_ALL, true, 0))
        .collect(Collectors.toList()), "rt");
  }

  @Test
  public void depthIsTheDeepestNestingOfBooleanOperations() {
    RecordLevelSecurityDepthCalculator calculator = bean(RecordLevelSecurityDepthCalculator.class);
    assertEquals(0, calculator.getMaxDepthOfConditionSets(List.of()));
    assertEquals(0, calculator.getMaxDepthOfConditionSets(rules(allowWhen(A))));
    // A single AND counts as depth 1 however many operands it has.
    assertEquals(1, calculator.getMaxDepthOfConditionSets(rules(allowWhen(operation("AND", A, A, A)))));
    // The first rule nests an OR inside an AND, giving depth 2, and the second rule's one-operand
    // AND gives 1, so the maximum is 2.
    assertEquals(2, calculator.getMaxDepthOfConditionSets(rules(
        allowWhen(operation("AND", operation("OR", A, A), A)), allowWhen(operation("AND", A)))));
  }
}

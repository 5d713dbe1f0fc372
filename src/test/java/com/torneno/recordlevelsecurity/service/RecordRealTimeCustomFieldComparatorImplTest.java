/*
 * Checks the comparator for real-time custom fields, which are built here with an expression
 * string or null as the third argument. Two lists are equivalent only when they hold the same
 * fields with the same expressions. A changed expression, a missing field, a different field in
 * the same position, or a null list each give false.
 */
package com.torneno.recordlevelsecurity.service;

import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.record.service.RecordRealTimeCustomFieldComparator;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.standin.StandInRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;
import org.junit.Test;

public class RecordRealTimeCustomFieldComparatorImplTest {
  private final RecordRealTimeCustomFieldComparator comparator = bean(RecordRealTimeCustomFieldComparator.class);
  private final ReadOnlyRecordSourceField plain = new StandInRecordSourceField("f1", "string", null);
  private final ReadOnlyRecordSourceField total = new StandInRecordSourceField("f2", "string", "a + b");
  private final ReadOnlyRecordSourceField changedTotal = new StandInRecordSourceField("f2", "string", "a - b");

  @Test
  public void realTimeCustomFieldsAreEquivalentOnlyWithTheSameExpressions() {
    assertTrue(comparator.areRealTimeCustomFieldsEquivalent(ImmutableList.of(plain, total), ImmutableList.of(plain, total)));
    assertFalse(comparator.areRealTimeCustomFieldsEquivalent(ImmutableList.of(plain, changedTotal), ImmutableList.of(plain, total)));
    assertFalse(comparator.areRealTimeCustomFieldsEquivalent(ImmutableList.of(plain), ImmutableList.of(plain, total)));
    assertFalse(comparator.areRealTimeCustomFieldsEquivalent(ImmutableList.of(plain, total), ImmutableList.of(plain, plain)));
    assertFalse(comparator.areRealTimeCustomFieldsEquivalent(null, ImmutableList.of(plain)));

    // The plain field f1 has no expression and is never reported. Against changedTotal the
    // expected result is total, and when the second list is null, the first list's total is
    // reported.
    assertEquals(List.of(total), comparator.getNonEquivalentRealTimeCustomFields(List.of(changedTotal), List.of(plain, total)));
    assertEquals(List.of(total), comparator.getNonEquivalentRealTimeCustomFields(List.of(plain, total), null));
  }
}

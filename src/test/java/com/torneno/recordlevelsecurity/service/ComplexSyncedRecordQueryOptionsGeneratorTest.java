/*
 * Checks the option maps built for reads and writes. A read given no branch, no query uuid and no
 * source supplier gives null. A write always gives a map, which is empty when there is no branch
 * id.
 */
package com.torneno.recordlevelsecurity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;
import org.junit.Test;

public class ComplexSyncedRecordQueryOptionsGeneratorTest {
  private final ComplexSyncedRecordQueryOptionsGenerator generator = new ComplexSyncedRecordQueryOptionsGenerator();

  @Test
  public void readOptionsAreNullWhenNothingIsGivenAndCarryWhatIsGiven() {
    assertNull(generator.generateOptionsForRead(null, null, null));
    assertEquals(ImmutableMap.of("branchId", "b1", "queryUuid", "q1", "querySourceComponent", "grid"),
        generator.generateOptionsForRead("b1", "q1", () -> "grid"));
    // Only the arguments that are not null appear as keys.
    assertEquals(ImmutableMap.of("queryUuid", "q1"), generator.generateOptionsForRead(null, "q1", null));
  }

  @Test
  public void writeOptionsAreAlwaysAMap() {
    assertEquals(ImmutableMap.of(), generator.generateOptionsForWrite(null));
    assertEquals(ImmutableMap.of("branchId", "b1"), generator.generateOptionsForWrite("b1"));
  }
}

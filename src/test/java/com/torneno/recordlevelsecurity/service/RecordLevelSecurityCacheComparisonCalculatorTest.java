/*
 * Checks that hasSecurityChanged compares a record type with the one registered under the same
 * uuid in the record type lookup. An identical security config gives false. A changed active flag,
 * a changed order index, a missing config, or a uuid that was never registered each give true.
 */
package com.torneno.recordlevelsecurity.service;

import static com.torneno.standin.RlsJson.ALLOW_ALL;
import static com.torneno.standin.RlsJson.MEMBERSHIP_ALL;
import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityHasChangedCalculator;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.standin.StandInRecordType;
import com.torneno.standin.StandInRecordTypeLookup;

import org.junit.Test;

public class RecordLevelSecurityCacheComparisonCalculatorTest {
  private final RecordLevelSecurityHasChangedCalculator calculator = bean(RecordLevelSecurityHasChangedCalculator.class);

  /**
   * The types built here differ only in their uuid, the active flag and the order index of one
   * security config.
   */
  private static StandInRecordType recordType(String uuid, boolean isActive, int orderIdx) {
    return new StandInRecordType(uuid, "Cases")
        .withSecurityCfg(new StandInRecordLevelSecurity(1L, "c1", ALLOW_ALL, MEMBERSHIP_ALL, isActive, orderIdx));
  }

  @Test
  public void comparesWithTheLookedUpRecordType() {
    // The cached copy is registered first, and every call below is compared against it.
    bean(StandInRecordTypeLookup.class).put(recordType("cached-rt", true, 0));
    assertFalse(calculator.hasSecurityChanged(recordType("cached-rt", true, 0)));
    assertTrue(calculator.hasSecurityChanged(recordType("cached-rt", false, 0)));
    assertTrue(calculator.hasSecurityChanged(recordType("cached-rt", true, 1)));
    assertTrue(calculator.hasSecurityChanged(new StandInRecordType("cached-rt", "Cases")));
    assertTrue(calculator.hasSecurityChanged(recordType("unknown-rt", true, 0)));
  }
}

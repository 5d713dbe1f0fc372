/*
 * Checks conversion of row-level security configs to designer DTOs. List conversion drops null
 * entries and keeps the stored isActive flag and order, while single-config conversion marks the
 * result active. The base-security form carries only id, filters and isActive, and an empty list
 * converts to null.
 */
package com.torneno.recordlevelsecurity;

import static com.torneno.standin.RlsJson.ALLOW_ALL;
import static com.torneno.standin.RlsJson.MEMBERSHIP_ALL;
import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneno.record.recordlevelsecurity.RecordLevelSecurityCfgToDtoConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityCfgToDtoConverter;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class RecordSecurityCfgToDtoConverterTest {
  /**
   * Inactive with order 2, so a DTO showing active or order 0 would reveal an override.
   */
  private final StandInRecordLevelSecurity cfg = new StandInRecordLevelSecurity(4L, "u4", ALLOW_ALL, MEMBERSHIP_ALL, false, 2);

  /**
   * Reads the DTO's properties as a map so whole DTOs can be compared in one assertion.
   */
  private static Map<?, ?> properties(DesignerDtoRecordRowLevelSecurityCfg dto) {
    return (Map<?, ?>) dto.toTypedValue().getValue();
  }

  @Test
  public void listsKeepStoredFlagsAndSkipNullsWhileSingleConfigsAreActive() {
    List<DesignerDtoRecordRowLevelSecurityCfg> dtos = bean(RecordSecurityCfgToDtoConverter.class)
        .convert(Arrays.asList(cfg, null, cfg));
    assertEquals(2, dtos.size());
    assertEquals(Map.of("id", 4L, "uuid", "u4", "dataFilter", ALLOW_ALL, "membershipFilter", MEMBERSHIP_ALL,
        "isActive", false, "orderIdx", 2), properties(dtos.get(0)));
    // The other converter class gives the same DTO for the same config.
    assertEquals(properties(dtos.get(1)),
        properties(bean(RecordLevelSecurityCfgToDtoConverter.class).convert(List.of(cfg)).get(0)));

    assertEquals(true, properties(bean(RecordSecurityCfgToDtoConverter.class).convert(cfg)).get("isActive"));
    Map<?, ?> base = properties(bean(RecordSecurityCfgToDtoConverter.class).convert((ReadOnlyRecordTypeBaseSecurity) cfg));
    assertEquals(Map.of("id", 4L, "dataFilter", ALLOW_ALL, "membershipFilter", MEMBERSHIP_ALL, "isActive", true), base);
    assertNull(bean(RecordSecurityCfgToDtoConverter.class).convert(Collections.<ReadOnlyRecordLevelSecurity>emptyList()));
  }
}

/*
 * Checks that RecordSecurityToCdtConverter turns row-level security JSON into generated CDTs and
 * stored configs into rules. A JSON array yields one CDT per element, in order. A single rule,
 * data filter or membership filter yields one CDT of the matching class, and JSON with no
 * recognised @type yields an empty list. Nested filter configs come back as typed values, which
 * are decoded here through RecordSecurityConfigTypeResolver.
 */
package com.torneno.common.securityconfig;

import static com.torneno.standin.RlsJson.ALLOW_ALL;
import static com.torneno.standin.RlsJson.allowWhen;
import static com.torneno.standin.RlsJson.condition;
import static com.torneno.standin.RlsJson.groups;
import static com.torneno.standin.TestPlatform.bean;
import static com.torneno.standin.TestPlatform.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;
import org.junit.Test;

public class RecordSecurityToCdtConverterTest {
  private final RecordSecurityToCdtConverter converter = bean(RecordSecurityToCdtConverter.class);
  /**
   * Active rule r1 allowing all rows to members of group g1; the first test derives a second rule
   * from it by swapping the uuid.
   */
  private final String rule = json("{'@type':'RecordRowLevelSecurityRule','uuid':'r1','isActive':true,'dataFilter':"
      + ALLOW_ALL + ",'membershipFilter':" + groups("g1") + "}");

  @Test
  public void convertsRuleListsRulesAndFiltersToTheirCdts() {
    List<GeneratedCdt> rules = converter.convertJsonToSecurityCdts("[" + rule + "," + rule.replace("r1", "r2") + "]");
    assertEquals(2, rules.size());
    RecordRowLevelSecurityRule second = (RecordRowLevelSecurityRule) rules.get(1);
    assertEquals("r2", second.getUuid());
    assertEquals(RecordRowLevelSecurityDataFilterType.ALLOW_ALL, second.getDataFilter().getType());
    // The stored groups filter decodes to a combined membership whose groups part carries the
    // GROUPS type.
    RecordRowLevelSecurityMembershipCombined combined = (RecordRowLevelSecurityMembershipCombined)
        bean(RecordSecurityConfigTypeResolver.class).convertTypedValueToCdt(second.getMembershipFilter().getConfig());
    assertEquals(RecordRowLevelSecurityMembershipFilterType.GROUPS, combined.getGroupsMembership().getType());

    assertEquals("r1", ((RecordRowLevelSecurityRule) converter.convertJsonToSecurityCdts(rule).get(0)).getUuid());
    RecordRowLevelSecurityDataFilter dataFilter = (RecordRowLevelSecurityDataFilter)
        converter.convertJsonToSecurityCdts(allowWhen(condition("f1", "=", "LITERAL", 7))).get(0);
    RecordRowLevelSecurityDataCondition condition = (RecordRowLevelSecurityDataCondition)
        bean(RecordSecurityConfigTypeResolver.class).convertTypedValueToCdt(dataFilter.getConfig());
    assertEquals(7L, condition.getValue().getValue());
    assertTrue(converter.convertJsonToSecurityCdts(groups("g1")).get(0) instanceof RecordRowLevelSecurityMembershipFilter);
    // A JSON object without @type is not an error; it simply gives no CDTs.
    assertTrue(converter.convertJsonToSecurityCdts("{\"a\":1}").isEmpty());
  }

  @Test
  public void convertsConfigsToRulesAndReportsMalformedJson() {
    // The config is inactive and its membership is a plain groups filter. The rule keeps the false
    // flag and holds the membership in combined form.
    RecordRowLevelSecurityRule fromConfig = converter.convertSecurityConfigToSecurityRule(
        new StandInRecordLevelSecurity(1L, "u1", ALLOW_ALL, groups("g1"), false, 0), "rt");
    assertEquals("u1", fromConfig.getUuid());
    assertEquals(false, fromConfig.isIsActive());
    assertEquals(RecordRowLevelSecurityMembershipFilterType.COMBINED, fromConfig.getMembershipFilter().getType());

    // When the JSON cannot be parsed, the two-argument form names the record type in its error
    // message.
    RecordSecurityConfigurationException e = assertThrows(RecordSecurityConfigurationException.class,
        () -> converter.convertJsonToSecurityCdts("{not json", "rt"));
    assertEquals("There was an error converting row level security json for record rt", e.getMessage());
    // A config whose data-filter slot holds a membership filter is rejected with the same
    // exception.
    assertThrows(RecordSecurityConfigurationException.class, () -> converter.convertSecurityConfigToSecurityRule(
        new StandInRecordLevelSecurity(1L, "u1", groups("g1"), groups("g1"), true, 0), "rt"));
  }
}

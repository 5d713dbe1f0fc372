/*
 * Builds one row-level security rule on cases and checks what each extractor finds in it. Its data
 * filter ANDs two conditions: an f-status comparison against the constant k-status, and an
 * f-region literal condition reached through rel-customer. Its membership filter combines the
 * group g-sales with the user field f-owner. DependencyTypeExtractor groups dependencies by type,
 * DependencyIxExtractor groups them by location straight from filter JSON,
 * RecordSecurityExternalDependencyService resolves constants and group ids for the requested
 * types, and the breadcrumb service maps a location to its filter's breadcrumb.
 */
package com.torneno.recordlevelsecurity;

import static com.torneno.standin.RlsJson.allowWhen;
import static com.torneno.standin.RlsJson.condition;
import static com.torneno.standin.RlsJson.operation;
import static com.torneno.standin.TestPlatform.bean;
import static com.torneno.standin.TestPlatform.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.externaldependents.DependencyIxExtractor;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbService;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.standin.StandInConstantService;
import com.torneno.standin.StandInGroups;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.standin.StandInRecordType;
import com.torneno.standin.StandInRecordTypeLookup;
import com.torneno.standin.StandInRelationship;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

public class DependencyExtractorsTest {
  /**
   * Two conditions: one compared against a constant, one on a field of the related customers type.
   */
  private static final String DATA_FILTER = allowWhen(operation("AND", condition("f-status", "=", "CONSTANT", "k-status"),
      json("{'@type':'RecordRowLevelSecurityDataCondition','target':'f-region','operator':'=','relationshipPath':['rel-customer'],"
          + "'value':{'type':'LITERAL','value':'EU'}}")));
  /**
   * Combined membership: the g-sales group plus a user field with an empty relationship path.
   */
  private static final String MEMBERSHIP_FILTER = json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'COMBINED',"
      + "'config':{'@type':'RecordRowLevelSecurityMembershipCombined',"
      + "'groupsMembership':{'type':'GROUPS','config':{'@type':'RecordRowLevelSecurityMembershipGroups','uuids':['g-sales']}},"
      + "'fieldsMembership':{'type':'FIELDS','config':{'@type':'RecordRowLevelSecurityMembershipFields',"
      + "'fields':[{'uuid':'f-owner','type':'USER','relationshipPath':[]}]}}}}");

  /**
   * The relationship on cases lets rel-customer resolve to the customers type.
   */
  @BeforeClass
  public static void recordTypes() {
    bean(StandInRecordTypeLookup.class).put(new StandInRecordType("cases", "Cases")
        .withRelationship(new StandInRelationship("rel-customer", "customers", "f-customer", "c-id")));
    bean(StandInRecordTypeLookup.class).put(new StandInRecordType("customers", "Customers"));
  }

  /**
   * Converted afresh on each call from one active config with order 0.
   */
  private static List<RecordRowLevelSecurityRule> rules() {
    return bean(RecordSecurityToCdtConverter.class).convertSecurityConfigsToSecurityRules(
        List.of(new StandInRecordLevelSecurity(1L, "r1", DATA_FILTER, MEMBERSHIP_FILTER, true, 0)), "cases");
  }

  /**
   * Builds the expected dependencies; the assertions compare them with the extracted ones by
   * equality of uuid and location.
   */
  private static Set<Dependency> set(DependencyLocation location, String... uuids) {
    return Arrays.stream(uuids).map(uuid -> new DependencyImpl(uuid, location)).collect(Collectors.toSet());
  }

  @Test
  public void dependenciesByTypeAndByLocation() {
    Map<DependencyType, Collection<Dependency>> byType = bean(DependencyTypeExtractor.class).extractForTypes(rules(), "cases");
    assertEquals(set(DataDependencyLocation.CONSTANT, "k-status"), byType.get(DependencyType.CONSTANT));
    assertEquals(set(MembershipDependencyLocation.GROUP, "g-sales"), byType.get(DependencyType.GROUP));
    // The only record type dependency is customers, the target of rel-customer.
    assertEquals(set(DataDependencyLocation.RECORD_TYPE, "customers"), byType.get(DependencyType.RECORD_TYPE));
    // Field dependencies are keyed by record type and relationship path, for example
    // cases/rel-customer/f-region. The membership field f-owner falls under the same type but a
    // different location, so one type can span both filters.
    Set<Dependency> fields = set(DataDependencyLocation.RECORD_FIELD, "cases/f-status", "cases/rel-customer/f-region");
    fields.addAll(set(MembershipDependencyLocation.RECORD_FIELD, "cases/f-owner"));
    assertEquals(fields, byType.get(DependencyType.RECORD_FIELD));
    // Requested types with nothing found are left out of the map: RELATIONSHIP is asked for but
    // absent.
    assertEquals(Set.of(DependencyType.GROUP), bean(DependencyTypeExtractor.class)
        .extractForTypes(rules(), "cases", DependencyType.GROUP, DependencyType.RELATIONSHIP).keySet());

    DependencyIxExtractor ixExtractor = bean(DependencyIxExtractor.class);
    List<DependencyType> all = List.of(DependencyType.values());
    // Unlike the type extractor, this reads raw filter JSON and is given the record type lookup to
    // follow relationships.
    Map<DependencyLocation, Collection<Dependency>> data = ixExtractor.extract(DATA_FILTER, "cases", all, bean(StandInRecordTypeLookup.class));
    assertEquals(Set.of(DataDependencyLocation.CONSTANT, DataDependencyLocation.RECORD_FIELD, DataDependencyLocation.RECORD_TYPE), data.keySet());
    // Asking only for groups, with no lookup, returns just the group location.
    Map<DependencyLocation, Collection<Dependency>> membership = ixExtractor.extract(MEMBERSHIP_FILTER, "cases",
        List.of(DependencyType.GROUP), null);
    assertEquals(Map.of(MembershipDependencyLocation.GROUP, set(MembershipDependencyLocation.GROUP, "g-sales")), membership);
    // Empty JSON gives an empty map, while malformed JSON throws.
    assertEquals(Map.of(), ixExtractor.extract("", "cases", all, null));
    assertThrows(RecordSecurityRuntimeException.class, () -> ixExtractor.extract("{oops", "cases", all, null));
  }

  @Test
  public void resolvesConstantsAndGroupIdsOfTheWantedTypesOnly() {
    bean(StandInConstantService.class).define("k-status", 5L, "open", 3L);
    bean(StandInGroups.class).define("g-sales", 40L);
    RecordSecurityExternalDependencyService service = bean(RecordSecurityExternalDependencyService.class);
    // Only constants are resolved here, so group ids come back empty even for g-sales.
    RlsExternalDependencies constantsOnly = service.findExternalDependencies(rules(), "cases",
        new DependencyType[] {DependencyType.CONSTANT});
    assertEquals("open", constantsOnly.getConstantForUuid("k-status").getValue());
    assertEquals(Set.of(), constantsOnly.getGroupIdsForGroups(List.of("g-sales")));
    // Only groups are resolved, so g-sales maps to 40 and no constants are loaded.
    RlsExternalDependencies groupsOnly = service.findExternalDependencies(rules(), "cases",
        new DependencyType[] {DependencyType.GROUP});
    assertEquals(Set.of(40L), groupsOnly.getGroupIdsForGroups(List.of("g-sales")));
    assertEquals(Map.of(), groupsOnly.getConstantUuidToConstantsMap());
  }

  @Test
  public void breadcrumbFollowsTheLocation() {
    RecordLevelSecurityBreadcrumbService breadcrumbs = bean(RecordLevelSecurityBreadcrumbService.class);
    // A membership location leads to the membership filter breadcrumb, and a data location to the
    // data filter one.
    assertEquals(BreadcrumbText.recordTypeRowLevelSecurityMembershipFilter, breadcrumbs.getBreadCrumbText(MembershipDependencyLocation.GROUP));
    assertEquals(BreadcrumbText.recordTypeRowLevelSecurityDataFilter, breadcrumbs.getBreadCrumbText(DataDependencyLocation.CONSTANT));
  }
}

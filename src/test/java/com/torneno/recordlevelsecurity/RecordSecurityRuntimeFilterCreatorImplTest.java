package com.torneno.recordlevelsecurity;

import static com.torneno.standin.RlsJson.ALLOW_ALL;
import static com.torneno.standin.RlsJson.MEMBERSHIP_ALL;
import static com.torneno.standin.RlsJson.allowWhen;
import static com.torneno.standin.RlsJson.condition;
import static com.torneno.standin.RlsJson.groups;
import static com.torneno.standin.TestPlatform.bean;
import static com.torneno.standin.TestPlatform.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.standin.CurrentUser;
import com.torneno.standin.StandInConstantService;
import com.torneno.standin.StandInGroups;
import com.torneno.standin.StandInRecordLevelSecurity;
import com.torneno.standin.StandInRecordType;
import com.torneno.standin.StandInRecordTypeLookup;
import com.torneno.standin.StandInRelationship;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordSecurityRuntimeFilterCreatorImplTest {
  /**
   * Alice belongs to group 70, the id defined for g-audit below; Bob belongs to none.
   */
  private static final CurrentUser.User ALICE = new CurrentUser.User(2L, "alice", Set.of(70L));
  private static final CurrentUser.User BOB = new CurrentUser.User(3L, "bob", Set.of());
  /**
   * Membership by the owner username field: a user sees the rows whose owner is their own name.
   */
  private static final String OWNER_FIELD = json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'FIELDS',"
      + "'config':{'@type':'RecordRowLevelSecurityMembershipFields','fields':[{'uuid':'owner','type':'USER'}]}}");
  private final RecordLevelSecurityService service = bean(RecordLevelSecurityService.class);

  @BeforeClass
  public static void platform() {
    bean(StandInGroups.class).define("g-audit", 70L);
    // The constant that the amount condition in the first test compares against.
    bean(StandInConstantService.class).define("k-min-amount", 1L, 100L, Type.INTEGER.getTypeId());
    DataClient dataClient = bean(DataClient.class);
    // Each live table is keyed on id.
    for (String recordType : List.of("tickets", "projects", "tasks")) {
      dataClient.createTable(AdsSyncTableRefs.getLiveTableRefForRecordType(recordType), "id");
    }
    // Ticket 1 is Bob's with amount 50 and topic Billing, ticket 2 is Carol's with 150 and access,
    // and ticket 3 is Bob's with 500 and no topic.
    dataClient.write(TxData.upsert(table("tickets"), List.of(Map.of("id", 1L, "amount", 50L, "owner", "bob", "topic", "Billing"),
        Map.of("id", 2L, "amount", 150L, "owner", "carol", "topic", "access"), Map.of("id", 3L, "amount", 500L, "owner", "bob"))));
  }

  private static TableRef table(String recordType) {
    return AdsSyncTableRefs.getLiveTableRefForRecordType(recordType);
  }

  /**
   * Builds a fresh tickets type per call, carrying the given configs in order.
   */
  private static StandInRecordType tickets(StandInRecordLevelSecurity... cfgs) {
    StandInRecordType tickets = new StandInRecordType("tickets", "Tickets")
        .withField("id", "integer").withField("amount", "integer").withField("owner", "username").withField("topic", "string");
    List.of(cfgs).forEach(tickets::withSecurityCfg);
    return tickets;
  }

  /**
   * All configs share id 1, uuid u and order 0; only the filters and the active flag vary.
   */
  private static StandInRecordLevelSecurity cfg(String dataFilter, String membershipFilter, boolean isActive) {
    return new StandInRecordLevelSecurity(1L, "u", dataFilter, membershipFilter, isActive, 0);
  }

  /**
   * Runs the search as user and sorts the ids, so results compare independently of row order.
   */
  private static List<Object> visibleIds(String recordType, CurrentUser.User user) {
    return bean(CurrentUser.class).runAs(user, () -> bean(DataClient.class).query(Query.searchSpace(table(recordType)))
        .execute().stream().map(row -> row.get("id")).sorted().collect(Collectors.toList()));
  }

  @Test
  public void activeRulesAreOredIntoThePolicyThatUsersSeeRowsThrough() {
    String bigTickets = allowWhen(condition("amount", ">=", "CONSTANT", "k-min-amount"));
    // The first rule admits g-audit members to rows with amount at least k-min-amount, and the
    // second admits the row's owner. The third allows all but is inactive, so it must not open
    // every row.
    StandInRecordType tickets = tickets(cfg(bigTickets, groups("g-audit"), true), cfg(ALLOW_ALL, OWNER_FIELD, true),
        cfg(ALLOW_ALL, MEMBERSHIP_ALL, false));
    service.updateRecordViewerSecurityPolicyAsAdmin(tickets);
    // The active rules are combined with or.
    assertEquals("or", ((Query.Filter) service.getSecurityPolicyFromAds(tickets)).getOperator());
    // Alice passes only the first rule: rows 2 and 3 have amounts 150 and 500, row 1 has 50, and
    // she owns none.
    assertEquals(List.of(2L, 3L), visibleIds("tickets", ALICE));
    // Bob is not in g-audit, so only his own rows 1 and 3 show.
    assertEquals(List.of(1L, 3L), visibleIds("tickets", BOB));

    // The two-argument form publishes the given configs instead of those on the type; an active
    // allow-all config opens every row.
    service.updateRecordViewerSecurityPolicyAsAdmin(tickets, tickets(cfg(ALLOW_ALL, MEMBERSHIP_ALL, true))
        .getRecordLevelSecurityCfgsReadOnly());
    assertEquals(List.of(1L, 2L, 3L), visibleIds("tickets", BOB));
  }

  @Test
  public void inAndNotInOnAStringFieldIgnoreCase() {
    // in billing matches topic Billing despite case, so only ticket 1 shows.
    service.updateRecordViewerSecurityPolicyAsAdmin(tickets(cfg(allowWhen(condition("topic", "in", "LITERAL", "billing")), MEMBERSHIP_ALL, true)));
    assertEquals(List.of(1L), visibleIds("tickets", BOB));
    // not in ACCESS excludes ticket 2, whose topic is access; ticket 3, with no topic, still
    // shows.
    service.updateRecordViewerSecurityPolicyAsAdmin(tickets(cfg(allowWhen(condition("topic", "not in", "LITERAL", "ACCESS")), MEMBERSHIP_ALL, true)));
    assertEquals(List.of(1L, 3L), visibleIds("tickets", BOB));
  }

  @Test
  public void noActiveRuleGivesNoPolicyAndABadRuleGivesTheFailFilter() {
    // No configs, or only inactive ones, give a null filter.
    assertNull(service.getSecurityPolicyFilter(tickets()));
    assertNull(service.getSecurityPolicyFilter(tickets(cfg(ALLOW_ALL, MEMBERSHIP_ALL, false))));
    // A string literal compared with an integer field gives the fail filter from the admin call.
    // An unknown field gives the same from the non-admin call.
    String wrongValueType = allowWhen(condition("amount", "=", "LITERAL", "many"));
    assertEquals(Query.Filter.fail(), service.getSecurityPolicyFilterAsAdmin(tickets(cfg(wrongValueType, MEMBERSHIP_ALL, true))));
    String unknownField = allowWhen(condition("missing", "=", "LITERAL", 1));
    assertEquals(Query.Filter.fail(), service.getSecurityPolicyFilter(tickets(cfg(unknownField, MEMBERSHIP_ALL, true))));
  }

  @Test
  public void membershipIsInheritedThroughARelationship() {
    // Projects restrict rows to their owner; tasks inherit that membership through rel-project.
    StandInRecordType projects = new StandInRecordType("projects", "Projects").withField("id", "integer")
        .withField("owner", "username").withSecurityCfg(cfg(ALLOW_ALL, OWNER_FIELD, true));
    StandInRecordType tasks = new StandInRecordType("tasks", "Tasks").withField("id", "integer")
        .withRelationship(new StandInRelationship("rel-project", "projects", "project", "id"))
        .withSecurityCfg(cfg(ALLOW_ALL, json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'INHERIT','config':"
            + "{'@type':'RecordRowLevelSecurityMembershipInheritRelationship','relationshipUuid':['rel-project']}}"), true));
    bean(StandInRecordTypeLookup.class).put(projects);
    bean(StandInRecordTypeLookup.class).put(tasks);
    DataClient dataClient = bean(DataClient.class);
    dataClient.write(TxData.upsert(table("projects"), List.of(Map.of("id", 1L, "owner", "alice"), Map.of("id", 2L, "owner", "bob"))));
    dataClient.write(TxData.upsert(table("tasks"), List.of(Map.of("id", 10L, "project", 1L), Map.of("id", 20L, "project", 2L))));
    service.updateRecordViewerSecurityPolicyAsAdmin(projects);
    service.updateRecordViewerSecurityPolicyAsAdmin(tasks);
    // Task 10 belongs to project 1, owned by Alice, and task 20 to project 2, owned by Bob.
    assertEquals(List.of(10L), visibleIds("tasks", ALICE));
    assertEquals(List.of(20L), visibleIds("tasks", BOB));
  }
}

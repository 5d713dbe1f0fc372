// Stand-in for the platform that loads the security component: starts its Spring context with the
// platform's stand-in beans and the component's configurations. Its main puts a record type with two
// row-level security configs and a few rows into the stand-ins, writes the record type's security
// policy, and prints the policy and the rows that two users see.
package com.torneno.standin;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.recordfieldsecurity.RecordFieldSecuritySpringConfig;
import com.torneno.recordlevelsecurity.RecordLevelSecuritySpringConfig;
import com.torneno.recordlevelsecurity.externaldependents.RlsExternalDependentsSpringConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class PlatformExample {
  private static final String NS = "{urn:torneno:records}";

  private PlatformExample() {
  }

  public static AnnotationConfigApplicationContext start() {
    return new AnnotationConfigApplicationContext(StandInPlatformSpringConfig.class,
        RecordLevelSecuritySpringConfig.class, RlsExternalDependentsSpringConfig.class,
        RecordFieldSecuritySpringConfig.class);
  }

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext context = start()) {
      context.getBean(StandInGroups.class).define("managers", 10L);
      context.getBean(StandInConstantService.class).define("open-statuses", 1L, List.of("open", "pending"),
          Type.STRING.listOf().getTypeId());
      String managersSeeAll = "{\"@type\":\"" + NS + "RecordRowLevelSecurityMembershipFilter\",\"type\":\"GROUPS\","
          + "\"config\":{\"@type\":\"" + NS + "RecordRowLevelSecurityMembershipGroups\",\"uuids\":[\"managers\"]}}";
      String ownersSeeOpen = "{\"@type\":\"" + NS + "RecordRowLevelSecurityMembershipFilter\",\"type\":\"FIELDS\","
          + "\"config\":{\"@type\":\"" + NS + "RecordRowLevelSecurityMembershipFields\","
          + "\"fields\":[{\"uuid\":\"owner\",\"type\":\"USER\",\"relationshipPath\":[]}]}}";
      String allowAll = "{\"@type\":\"" + NS + "RecordRowLevelSecurityDataFilter\",\"type\":\"ALLOW_ALL\"}";
      String openStatuses = "{\"@type\":\"" + NS + "RecordRowLevelSecurityDataFilter\",\"type\":\"ALLOW_WHEN\","
          + "\"config\":{\"@type\":\"" + NS + "RecordRowLevelSecurityDataCondition\",\"target\":\"status\",\"operator\":\"in\","
          + "\"relationshipPath\":[],\"value\":{\"type\":\"CONSTANT\",\"value\":\"open-statuses\"}}}";
      StandInRecordType cases = new StandInRecordType("cases", "Cases")
          .withField("id", "integer").withField("status", "string").withField("owner", "username")
          .withSecurityCfg(new StandInRecordLevelSecurity(1L, "managers-rule", allowAll, managersSeeAll, true, 0))
          .withSecurityCfg(new StandInRecordLevelSecurity(2L, "owners-rule", openStatuses, ownersSeeOpen, true, 1));
      context.getBean(StandInRecordTypeLookup.class).put(cases);

      DataClient dataClient = context.getBean(DataClient.class);
      TableRef liveTable = AdsSyncTableRefs.getLiveTableRefForRecordType("cases");
      dataClient.createTable(liveTable, "id");
      dataClient.write(TxData.upsert(liveTable, List.of(
          Map.of("id", 1L, "status", "Open", "owner", "bob"),
          Map.of("id", 2L, "status", "closed", "owner", "bob"),
          Map.of("id", 3L, "status", "pending", "owner", "carol"))));

      RecordLevelSecurityService securityService = context.getBean(RecordLevelSecurityService.class);
      securityService.updateRecordViewerSecurityPolicyAsAdmin(cases);
      System.out.println("Security policy of Cases: " + securityService.getSecurityPolicyFromAds(cases));

      CurrentUser currentUser = context.getBean(CurrentUser.class);
      for (CurrentUser.User user : List.of(new CurrentUser.User(2L, "alice", Set.of(10L)),
          new CurrentUser.User(3L, "bob", Set.of()))) {
        List<Map<String, Object>> rows = currentUser.runAs(user,
            () -> dataClient.query(Query.searchSpace(liveTable)).execute());
        System.out.println(user.username() + " sees " + rows);
      }
    }
  }
}

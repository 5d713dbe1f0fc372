/*
 * Takes the viewer security policy of the orders live table through its life. There is no policy
 * before any write, the written filter is read back, and a fail filter is returned after
 * invalidation. Null comes back again after writing a null policy, and for a type whose live table
 * was never created.
 */
package com.torneno.recordlevelsecurity.service;

import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.standin.StandInRecordType;

import org.junit.Test;

public class RecordLevelSecurityServiceImplTest {
  @Test
  public void writesReadsInvalidatesAndRemovesTheLiveTablePolicy() {
    RecordLevelSecurityService service = bean(RecordLevelSecurityService.class);
    StandInRecordType orders = new StandInRecordType("orders", "Orders");
    // Only orders gets a live table; the never-synced type below has none, and reading its policy
    // is still expected to give null rather than throw.
    bean(DataClient.class).createTable(AdsSyncTableRefs.getLiveTableRefForRecordType("orders"), "id");
    assertNull(service.getSecurityPolicyFromAds(orders));

    Query.Filter policy = Query.Filter.eq(ColumnRef.of("region"), "EU");
    service.writeRecordViewerSecurityPolicy(policy, "branch-1", "orders");
    assertEquals(policy, service.getSecurityPolicyFromAds(orders));

    service.invalidateRecordViewSecurityPolicyAsAdmin(orders);
    // After invalidation the stored policy is expected to be the fail filter, which matches no
    // row, rather than to be removed.
    assertEquals(Query.Filter.fail(), service.getSecurityPolicyFromAds(orders));

    service.writeRecordViewerSecurityPolicy(null, null, "orders");
    assertNull(service.getSecurityPolicyFromAds(orders));
    assertNull(service.getSecurityPolicyFromAds(new StandInRecordType("never-synced", "None")));
  }
}

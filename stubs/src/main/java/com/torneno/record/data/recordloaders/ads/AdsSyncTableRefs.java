// Stand-in for the platform's names of the data service tables that record types are synced to.
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.api.TableRef;

public final class AdsSyncTableRefs {
  public enum Namespace {
    RECORDS_NAMESPACE("records");

    private final String value;

    Namespace(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private AdsSyncTableRefs() {
  }

  public static String getLiveRecordTypeTableName(String recordTypeUuid) {
    return "live_" + recordTypeUuid;
  }

  public static TableRef getLiveTableRefForRecordType(String recordTypeUuid) {
    return new TableRef(Namespace.RECORDS_NAMESPACE.getValue(), getLiveRecordTypeTableName(recordTypeUuid));
  }

  public static TableRef getConstantsTableRef() {
    return new TableRef(Namespace.RECORDS_NAMESPACE.getValue(), "rls_constants");
  }
}

// Stand-in for the platform's translation of data-service errors for a record type.
package com.torneno.record.data;

import com.appian.data.client.AdsException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface TranslatesAdsExceptions {
  RuntimeException translate(AdsException e, SupportsReadOnlyReplicatedRecordType recordType);
}

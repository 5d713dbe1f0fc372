// Stand-in for the platform's translation of data-service errors of record queries: sync and
// data-retrieval errors become an error that the record type's data cannot be retrieved.
package com.torneno.record.data;

import com.appian.data.client.AdsException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collection;
import java.util.Set;

public class RecordQueryAdsExceptionTranslator implements TranslatesAdsExceptions {
  public static final Collection<String> ADS_INVALID_SYNC_ERRORS = Set.of("TABLE_NOT_SYNCED");
  public static final Collection<String> ADS_DATA_RETRIEVAL_ERRORS = Set.of("TABLE_NOT_FOUND");

  @Override
  public RuntimeException translate(AdsException e, SupportsReadOnlyReplicatedRecordType recordType) {
    return new AppianRuntimeException(ErrorCode.RECORD_CANNOT_RETRIEVE_DATA,
        new Object[] {recordType.getName(), e.getMessage()});
  }
}

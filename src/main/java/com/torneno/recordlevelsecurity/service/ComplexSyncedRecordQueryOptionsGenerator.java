/*
 * Builds immutable option maps for ADS reads and writes. Each private helper puts one key only
 * when its value is non-null and returns the same builder, so the helpers chain. Reads may carry
 * branchId, queryUuid and querySourceComponent; writes carry only branchId.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.record.query.AdsQueryOptionsGenerator;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Used for complex table record types to generate options for reading from ADS.
 */
public class ComplexSyncedRecordQueryOptionsGenerator implements AdsQueryOptionsGenerator {

  @Override
  public Map<String, Object> generateOptionsForRead(String branchId, String queryUuid, RecordQuerySource querySourceComponent) {
    // Each key is added at most once, so build() never meets a duplicate key.
    ImmutableMap.Builder<String, Object> optionsBuilder = new ImmutableMap.Builder();
    optionsBuilder = addBranchIdToOptions(optionsBuilder, branchId);
    optionsBuilder = addQueryUuidToOptions(optionsBuilder, queryUuid);
    optionsBuilder = addQuerySourceComponentToOptions(optionsBuilder, querySourceComponent);
    Map<String, Object> options = optionsBuilder.build();
    // Reads return null rather than an empty map: with branchId, queryUuid and
    // querySourceComponent all null the map has no entries and the caller gets null, while one
    // non-null branchId gives a one-entry map.
    return !options.isEmpty() ? options : null;
  }

  @Override
  public Map<String, Object> generateOptionsForWrite(String branchId) {
    ImmutableMap.Builder<String, Object> optionsBuilder = new ImmutableMap.Builder();
    optionsBuilder = addBranchIdToOptions(optionsBuilder, branchId);
    // Unlike reads, an empty write map is returned as is, never null.
    return optionsBuilder.build();
  }

  private ImmutableMap.Builder<String, Object> addBranchIdToOptions(ImmutableMap.Builder<String, Object> optionsBuilder, String branchId) {
    if (branchId != null) {
      optionsBuilder.put("branchId", branchId);
    }
    return optionsBuilder;
  }

  private ImmutableMap.Builder<String, Object> addQueryUuidToOptions(ImmutableMap.Builder<String, Object> optionsBuilder, String queryUuid) {
    if (null != queryUuid) {
      optionsBuilder.put("queryUuid", queryUuid);
    }
    return optionsBuilder;
  }

  private ImmutableMap.Builder<String, Object> addQuerySourceComponentToOptions(ImmutableMap.Builder<String, Object> optionsBuilder,
      RecordQuerySource querySourceComponent) {
    if (null != querySourceComponent) {
      // The map stores the source's string form, not the RecordQuerySource object.
      optionsBuilder.put("querySourceComponent", querySourceComponent.getSourceString());
    }
    return optionsBuilder;
  }
}

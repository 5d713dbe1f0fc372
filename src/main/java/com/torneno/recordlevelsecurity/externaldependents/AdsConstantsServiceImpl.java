/*
 * Reads, upserts and deletes RLS constant rows in the ADS constants table through one DataClient
 * taken from the supplier at construction. Writes and updates share one upsert path. Deletes
 * always go by constant_uuid, so deleting by id first queries the matching uuids and then
 * delegates to the uuid delete. Empty inputs return before any ADS call. AdsException from writes
 * and deletes is rethrown as RlsExternalDependencyException, while the query methods let errors
 * from the client propagate unwrapped.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.AdsException;
import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Manages the writing and querying of RLS constant values in ADS
 */
public class AdsConstantsServiceImpl implements AdsConstantsService {

  /**
   * These column names must match the keys put into the row maps below, since filters and row keys
   * refer to the same ADS columns.
   */
  private static final ColumnRef CONSTANT_UUID_COLUMN_REF = ColumnRef.of("constant_uuid");
  private static final ColumnRef CONSTANT_ID_COLUMN_REF = ColumnRef.of("constant_id");
  /**
   * Resolved once when the class loads and shared by the query and delete paths; writeConstants
   * asks AdsSyncTableRefs for the table again instead.
   */
  private static final TableRef CONSTANTS_TABLE_REF = AdsSyncTableRefs.getConstantsTableRef();

  private final DataClient dataClient;

  public AdsConstantsServiceImpl(DataClientSingletonSupplier dataClientSingletonSupplier) {
    this.dataClient = dataClientSingletonSupplier.get();
  }

  @Override
  public void writeConstants(List<RlsConstant> constants) throws RlsExternalDependencyException {
    // An empty list sends no transaction, so callers may pass the result of a filter that matched
    // nothing.
    if (constants.isEmpty()) {
      return;
    }
    List<Map<String, Object>> constantRows = new ArrayList<>();
    for (RlsConstant rlsConstant : constants) {
      Map<String, Object> constantRow = new HashMap<>();
      constantRow.put("constant_uuid", rlsConstant.getConstantUuid());
      constantRow.put("constant_id", rlsConstant.getConstantId());
      constantRow.put("type", rlsConstant.getType());
      constantRow.put("value", rlsConstant.getValue());
      constantRows.add(constantRow);
    }
    // Sent as an upsert, which is what lets updateConstantValues reuse this method for rows that
    // already exist.
    TxData constantsTxData = TxData.upsert(AdsSyncTableRefs.getConstantsTableRef(), constantRows);
    try {
      dataClient.write(constantsTxData);
    } catch (AdsException adsException) {
      throw new RlsExternalDependencyException("Failed to write constants to ADS", adsException);
    }
  }

  @Override
  public List<RlsConstant> getConstants(Collection<String> constantUuids) {
    if (constantUuids.isEmpty()) {
      return Collections.emptyList();
    }
    // Projects the four columns that createConstantFromQueryResult reads and filters on uuid IN
    // the given uuids; uuids with no stored row simply yield no result, so the output can be
    // shorter than the input.
    Query constantsQuery = Query.searchSpace(CONSTANTS_TABLE_REF)
        .projectAll(Query.Projections.of().add("constant_uuid").add("constant_id").add("type").add("value"))
        .filter(Query.Filter.in(CONSTANT_UUID_COLUMN_REF, Lists.newArrayList(constantUuids)));
    return dataClient.query(constantsQuery).execute().stream().map(AdsConstantsServiceImpl::createConstantFromQueryResult).collect(Collectors.toList());
  }

  @Override
  public void updateConstantValues(List<RlsConstant> constantsToUpdate) throws RlsExternalDependencyException {
    // Inherits the empty-list shortcut and the exception wrapping of writeConstants.
    writeConstants(constantsToUpdate);
  }

  @Override
  public void deleteConstantsById(Collection<Long> constantIds) throws RlsExternalDependencyException {
    if (constantIds.isEmpty()) {
      return;
    }
    // Ids are mapped to uuids because the delete rows are keyed by constant_uuid alone; ids with
    // no stored row drop out here, and if none match, the uuid delete returns early on the empty
    // list.
    List<String> constantUuidsToDelete = getConstantUuidsForConstantIds(constantIds);
    deleteConstantsByUuid(constantUuidsToDelete);
  }

  @Override
  public void deleteConstantsByUuid(Collection<String> constantUuids) throws RlsExternalDependencyException {
    if (constantUuids.isEmpty()) {
      return;
    }
    // Each delete row carries only the uuid key, with no type or value.
    List<Map<String, Object>> constantRows = new ArrayList<>();
    for (String constantUuid : constantUuids) {
      Map<String, Object> constantRow = new HashMap<>();
      constantRow.put("constant_uuid", constantUuid);
      constantRows.add(constantRow);
    }
    TxData constantsTxData = TxData.delete(CONSTANTS_TABLE_REF, constantRows);
    try {
      dataClient.write(constantsTxData);
    } catch (AdsException adsException) {
      throw new RlsExternalDependencyException("Failed to delete constants from ADS", adsException);
    }
  }

  @Override
  public void deleteConstants(Collection<RlsConstant> constants) throws RlsExternalDependencyException {
    if (constants.isEmpty()) {
      return;
    }
    // Constants without a uuid are skipped; if every uuid is null the list is empty and no delete
    // is sent.
    List<String> constantUuidsToDelete = constants.stream()
        .map(RlsConstant::getConstantUuid)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    deleteConstantsByUuid(constantUuidsToDelete);
  }

  private List<String> getConstantUuidsForConstantIds(Collection<Long> constantIds) {
    if (constantIds.isEmpty()) {
      return Collections.emptyList();
    }
    Query constantsQuery = Query.target(CONSTANTS_TABLE_REF)
        .projectAll(Query.Projections.of().add("constant_uuid"))
        .filter(Query.Filter.in(CONSTANT_ID_COLUMN_REF, Lists.newArrayList(constantIds)));
    // The raw List cast gives the column values the List<String> return type without checking each
    // element.
    return (List) dataClient.query(constantsQuery).execute().stream()
        .map(map -> map.get("constant_uuid"))
        .collect(Collectors.toList());
  }

  /**
   * The casts expect constant_uuid as String and constant_id and type as Long; another stored type
   * fails with ClassCastException. Note the constructor takes value before type.
   */
  static RlsConstant createConstantFromQueryResult(Map<String, Object> result) {
    return new RlsConstantImpl(
        (String) result.get("constant_uuid"),
        (Long) result.get("constant_id"),
        result.get("value"),
        (Long) result.get("type"));
  }
}

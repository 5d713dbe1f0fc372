/*
 * Creates, reads, updates and deletes record-security constants in ADS through one DataClient
 * taken from the supplier at construction. Each operation has a branch-less overload that passes a
 * null branch id, and within each operation every query and write uses the same options from
 * getTopLevelOptionsForBranch. Writing builds one _RlsConstant per input, each with a fresh uuid,
 * then queries the written rows by the ids the write resolved and returns constantUuid mapped to
 * uuid. Deletion takes ADS row ids either straight from the constants or from a lookup by constant
 * id, and sends one delete command only when there is at least one id. Where an AdsException is
 * caught, it is rethrown as RlsExternalDependencyException.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.AdsException;
import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Query;
import com.appian.data.client.TxResult;
import com.torneno.ads.core.schema.AdsUuidSupplier;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.torneno.recordlevelsecurity.externaldependents.generated._RlsConstant;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Needed for the cast of the write result's "resolvedIds" entry to List<Long>.
 */
@SuppressWarnings("unchecked")
public class AdsConstantsServiceImpl implements AdsConstantsService {

  private static final Logger LOG = Logger.getLogger(AdsConstantsService.class);

  /**
   * Obtained once from the supplier and used by every query and write in this class.
   */
  private final DataClient dataClient;
  /**
   * Supplies the new uuid given to each constant that createInternalConstant builds.
   */
  private final AdsUuidSupplier adsUuidSupplier;

  public AdsConstantsServiceImpl(DataClientSingletonSupplier dataClientSingletonSupplier) {
    this.dataClient = dataClientSingletonSupplier.get();
    this.adsUuidSupplier = new AdsUuidSupplier();
  }

  @Override
  public Map<String, String> writeConstants(List<RlsConstant> constants) throws RlsExternalDependencyException {
    // A null branch id makes getTopLevelOptionsForBranch return null, so no branch options are
    // sent.
    return writeConstants(constants, null);
  }

  @Override
  public Map<String, String> writeConstants(List<RlsConstant> constants, Long branchId) throws RlsExternalDependencyException {

    // Convert our list of RlsConstant's into a list of ADS constants
    List<Object> txData = constants.stream()
        .map(constant -> createInternalConstant(constant))
        .collect(Collectors.toList());

    // Write the constants to ADS
    TxResult writeResult = dataClient.write(txData, getTopLevelOptionsForBranch(branchId));

    // Query for the constants, that now includes a UUID set, to get the uuid for all created constants
    List<Long> resolvedIds = (List<Long>) writeResult.get("resolvedIds");
    // Only the follow-up query is inside this try, so only its AdsException is converted here.
    try {
      // The query reads with the same branch options as the write.
      List<Map<String, Object>> queryResult = dataClient.query(
          Query.searchSpace(_RlsConstant._VIEW_REF)
              .filter(Query.Filter.in(_RlsConstant.ID, resolvedIds))
              .projectAll(_RlsConstant.projection().constantUuid().uuid().build()),
          getTopLevelOptionsForBranch(branchId)
      );

      // For example, writing constants with constantUuids "a" and "b" resolves two row ids;
      // querying those ids returns both rows, giving {"a" -> first new uuid, "b" -> second new
      // uuid}. Two rows with the same constantUuid would make toMap throw IllegalStateException.
      return queryResult.stream().collect(Collectors.toMap(
          result -> (String) result.get("constantUuid"),
          result -> (String) result.get("uuid")
      ));

    } catch (AdsException adsException) {
      throw new RlsExternalDependencyException(adsException);
    }
  }

  @Override
  public List<RlsConstant> getConstants(Collection<String> constantUuids) {
    return getConstants(constantUuids, null);
  }

  @Override
  public List<RlsConstant> getConstants(Collection<String> constantUuids, Long branchId) {
    // Rows are matched on constantUuid, and the projection requests only id, constantUuid and
    // type, so the constantId, uuid and value keys that createConstantFromQueryResult reads are
    // not requested here. Lists.newArrayList turns any Collection into the list the filter takes.
    Query constantsQuery = Query.searchSpace(_RlsConstant._VIEW_REF)
        .projectAll(_RlsConstant.projection().id().constantUuid().type().build())
        .filter(Query.Filter.in(_RlsConstant.CONSTANT_UUID, Lists.newArrayList(constantUuids)));
    // Each row becomes one RlsConstantImpl, kept in the order the query returns.
    return dataClient.query(constantsQuery, getTopLevelOptionsForBranch(branchId)).stream()
        .map(AdsConstantsServiceImpl::createConstantFromQueryResult)
        .collect(Collectors.toList());
  }

  @Override
  public void updateConstantValues(Collection<RlsConstant> constantsToUpdate) throws RlsExternalDependencyException {
    updateConstantValues(constantsToUpdate, null);
  }

  @Override
  public void updateConstantValues(Collection<RlsConstant> constantsToUpdate, Long branchId) throws RlsExternalDependencyException {
    // Constants without an ADS id are dropped, and each remaining one is sent with only its id and
    // value set. An empty input, or one where every id is null, still calls write with an empty
    // list.
    List<Object> constants = constantsToUpdate.stream()
        .filter(constant -> !Objects.isNull(constant.getId()))
        .map(constant -> new _RlsConstant()
            .setId(constant.getId())
            .setValue(constant.getValue())
        )
        .collect(Collectors.toList());

    try {
      dataClient.write(constants, getTopLevelOptionsForBranch(branchId));
    } catch (AdsException adsException) {
      throw new RlsExternalDependencyException("Failed to write updates to constants in ADS", adsException);
    }
  }

  @Override
  public void deleteConstantsById(Collection<Long> constantIds) throws RlsExternalDependencyException {
    deleteConstantsById(constantIds, null);
  }

  @Override
  public void deleteConstantsById(Collection<Long> constantIds, Long branchId) throws RlsExternalDependencyException {
    // Constant ids are not ADS row ids, so the matching rows' ids are looked up first, with the
    // same branch options as the delete.
    List<Long> adsIdsToDelete = getAdsIdsForConstantIds(constantIds, branchId);
    // When no row matches, nothing is written.
    if (!adsIdsToDelete.isEmpty()) {
      // The write takes a list of commands; this one command is a two-element list of the "delete"
      // keyword and a map holding the row ids.
      List<Object> deleteQuery =
          ImmutableList.of(
              ImmutableList.of("delete", ImmutableMap.of(
                  "ids", adsIdsToDelete
              ))
          );
      try {
        dataClient.write(deleteQuery, getTopLevelOptionsForBranch(branchId));
      } catch (AdsException adsException) {
        throw new RlsExternalDependencyException(adsException);
      }
    }
  }

  @Override
  public void deleteConstants(Collection<RlsConstant> constants) throws RlsExternalDependencyException {
    deleteConstants(constants, null);
  }

  @Override
  public void deleteConstants(Collection<RlsConstant> constants, Long branchId) throws RlsExternalDependencyException {
    // Constants that have no ADS id yet are skipped
    List<Long> adsIdsToDelete = constants.stream()
        .map(RlsConstant::getId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    if (!adsIdsToDelete.isEmpty()) {
      List<Object> deleteQuery =
          ImmutableList.of(
              ImmutableList.of("delete", ImmutableMap.of(
                  "ids", adsIdsToDelete
              ))
          );
      try {
        dataClient.write(deleteQuery, getTopLevelOptionsForBranch(branchId));
      } catch (AdsException adsException) {
        throw new RlsExternalDependencyException(adsException);
      }
    }
  }

  /**
   * Finds the ADS row id of every row whose constantId is among the given ids. If one constant id
   * matches two rows with ids 10 and 12, the result is [10, 12]. An empty result leads the caller
   * to skip the delete. A query failure is logged at debug level and rethrown with the same
   * message.
   */
  private List<Long> getAdsIdsForConstantIds(Collection<Long> constantIds, Long branchId) throws RlsExternalDependencyException {
    Query adsIdsQuery = Query.searchSpace(_RlsConstant._VIEW_REF)
        .projectAll(_RlsConstant.projection().id().build())
        .filter(Query.Filter.in(_RlsConstant.CONSTANT_ID, Lists.newArrayList(constantIds)));
    List<Map<String, Object>> queryResult;
    try {
      queryResult = dataClient.query(adsIdsQuery, getTopLevelOptionsForBranch(branchId));
      return queryResult.stream().map(result -> (Long) result.get("id")).collect(Collectors.toList());
    } catch (AdsException adsException) {
      LOG.debug("Error querying ADS for constant IDs", adsException);
      throw new RlsExternalDependencyException("Error querying ADS for constant IDs", adsException);
    }
  }

  /**
   * Reads each field by key and casts it; a row holding a different type under a key makes this
   * throw ClassCastException. The value is kept as a plain Object.
   */
  static RlsConstant createConstantFromQueryResult(Map<String, Object> result) {
    RlsConstant constant = new RlsConstantImpl();
                constant.setConstantUuid((String) result.get("constantUuid"));
                        constant.setConstantId((Long) result.get("constantId"));
                                  constant.setId((Long) result.get("id"));
                                             constant.setUuid((String) result.get("uuid"));
                                                                      constant.setType((Long) result.get("type"));
                                                                                             constant.setValue(result.get("value"));
    return constant;
  }

  /**
   * A new uuid is drawn on each call, so writing the same RlsConstant twice creates two rows with
   * different uuids.
   */
  private _RlsConstant createInternalConstant(RlsConstant constant) {
    _RlsConstant internalConstant =  new _RlsConstant()
        .setConstantUuid(constant.getConstantUuid())
        .setConstantId(constant.getConstantId())
        .setUuid(adsUuidSupplier.get())
        .setType(constant.getType())
        .setValue(constant.getValue());

    return internalConstant;
  }

  private Map<String, Object> getTopLevelOptionsForBranch(Long branchId) {
    // ImmutableMap.of rejects null values, so a null branch id returns null options rather than a
    // map; for example, branch 7 gives {"branchId": 7}.
    return branchId == null ? null : ImmutableMap.of("branchId", branchId);
  }
}

// Stand-in for the platform's record queries on the data service: criteria on record fields become
// filters on the columns (field uuids) of the record type's live table; a field reached through a
// relationship path becomes an "exists" filter over the joins along the path.
package com.torneno.standin;

import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Lookup;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.recordlevelsecurity.criteriaconfig.StringLookup;

import java.util.List;

public class StandInAdsQueries implements AdsFilterService, AdsRelatedRecordService {
  @Override
  public Query.Filter translateCriteriaToAdsFilterWithoutDefaultFilters(Criteria criteria,
      SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    if (criteria instanceof LogicalExpression<?> expression) {
      Query.Filter[] conditions = expression.getConditions().stream()
          .map(condition -> translateCriteriaToAdsFilterWithoutDefaultFilters(condition, recordType, recordTypeResolver))
          .toArray(Query.Filter[]::new);
      return expression.getOperator() == LogicalOperator.OR ? Query.Filter.or(conditions) : Query.Filter.and(conditions);
    }
    Filter<?> filter = (Filter<?>) criteria;
    RecordPropertyQueryInfo queryInfo = new RecordPropertyQueryInfo(filter.getField());
    return translate(queryInfo.getRelationshipPathToProperty(), queryInfo.getRecordPropertyUuid(), filter, recordType,
        recordTypeResolver);
  }

  private Query.Filter translate(List<String> path, String fieldUuid, Filter<?> filter,
      SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    if (path.isEmpty()) {
      Object value = filter.getValue() instanceof StringLookup stringLookup
          ? stringLookup.getLookup().ignoringCase() : filter.getValue();
      return Query.Filter.operator(filter.getOperator().getSymbol(), ColumnRef.of(fieldUuid), value);
    }
    StandInRelationship relationship = ((StandInRecordType) recordType).getRelationship(path.get(0));
    try {
      SupportsReadOnlyReplicatedRecordType target =
          recordTypeResolver.getResolvedRecordTypeDefinition(relationship.getTargetRecordTypeUuid());
      return Query.Filter.exists(createJoin(recordType, target, relationship, null),
          translate(path.subList(1, path.size()), fieldUuid, filter, target, recordTypeResolver));
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      throw new IllegalArgumentException("Cannot read " + relationship.getTargetRecordTypeUuid(), e);
    }
  }

  @Override
  public Query.Join createJoin(SupportsReadOnlyReplicatedRecordType baseRecordType,
      SupportsReadOnlyReplicatedRecordType targetRecordType, ReadOnlyRecordRelationship relationship, String alias) {
    StandInRelationship standInRelationship = (StandInRelationship) relationship;
    return new Query.Join(AdsSyncTableRefs.getLiveTableRefForRecordType(targetRecordType.getUuid()),
        ColumnRef.of(standInRelationship.sourceFieldUuid()), ColumnRef.of(standInRelationship.targetFieldUuid()));
  }
}

// Stand-in for the platform's record type definition: a uuid and name with the parts the component reads.
package com.torneno.standin;

import com.torneno.record.domain.ReadOnlyDetailViewCfg;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class StandInRecordType implements SupportsReadOnlyReplicatedRecordType {
  private final String uuid;
  private final String name;
  private final List<ReadOnlyRecordLevelSecurity> securityCfgs = new ArrayList<>();
  private final Map<String, StandInRelationship> relationships = new LinkedHashMap<>();
  private final Map<String, ReadOnlyRecordSourceField> fields = new LinkedHashMap<>();
  private final List<ReadOnlyDetailViewCfg> views = new ArrayList<>();
  private final List<ReadOnlyRecordAction> relatedActions = new ArrayList<>();
  private String idFieldUuid;
  private boolean replicaEnabled = true;

  public StandInRecordType(String uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public StandInRecordType withSecurityCfg(ReadOnlyRecordLevelSecurity securityCfg) {
    securityCfgs.add(securityCfg);
    return this;
  }

  public StandInRecordType withReplicaEnabled(boolean isReplicaEnabled) {
    replicaEnabled = isReplicaEnabled;
    return this;
  }

  @Override
  public boolean getIsReplicaEnabled() {
    return replicaEnabled;
  }

  @Override
  public List<ReadOnlyRecordSourceField> getRecordFieldsReadOnly() {
    return new ArrayList<>(fields.values());
  }

  /** The record id field; the first field added unless set. */
  public StandInRecordType withIdField(String fieldUuid) {
    idFieldUuid = fieldUuid;
    return this;
  }

  public StandInRecordType withView(ReadOnlyDetailViewCfg view) {
    views.add(view);
    return this;
  }

  public StandInRecordType withRelatedAction(ReadOnlyRecordAction relatedAction) {
    relatedActions.add(relatedAction);
    return this;
  }

  @Override
  public ReadOnlyRecordSourceField getRecordIdSourceField() {
    return fields.get(idFieldUuid != null ? idFieldUuid : fields.keySet().iterator().next());
  }

  @Override
  public List<ReadOnlyDetailViewCfg> getDetailViewCfgsReadOnly() {
    return views;
  }

  @Override
  public List<ReadOnlyRecordAction> getRelatedActionCfgsReadOnly() {
    return relatedActions;
  }

  public StandInRecordType withField(String fieldUuid, String typeName) {
    return withField(new StandInRecordSourceField(fieldUuid, typeName, null));
  }

  public StandInRecordType withField(ReadOnlyRecordSourceField field) {
    fields.put(field.getUuid(), field);
    return this;
  }

  @Override
  public Optional<ReadOnlyRecordSourceField> getReadOnlyRecordFieldByUuid(String fieldUuid) {
    return Optional.ofNullable(fields.get(fieldUuid));
  }

  public StandInRecordType withRelationship(StandInRelationship relationship) {
    relationships.put(relationship.uuid(), relationship);
    return this;
  }

  public StandInRelationship getRelationship(String relationshipUuid) {
    return relationships.get(relationshipUuid);
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly() {
    return ImmutableList.copyOf(securityCfgs);
  }
}

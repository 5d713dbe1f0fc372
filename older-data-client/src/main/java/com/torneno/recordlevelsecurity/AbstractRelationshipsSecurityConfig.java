/*
 * Resolves fields and relationship paths named in a security configuration against a record type
 * definition. getTerminalRecordType follows a relationship path through the relationship service,
 * using the resolver held by this class. getRecordFieldType calls it when a path is given;
 * otherwise it looks the field up on the base type. It then turns the field's type string into a
 * numeric type id through stringToTypeFunction. Subclasses share the resolver and that function
 * through the protected fields.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.config.BaseSecurityConfig;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractRelationshipsSecurityConfig<T> extends BaseSecurityConfig<T> {
  private final RecordRelationshipService recordRelationshipService;
  protected final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  protected final Function<String, Type<Object>> stringToTypeFunction;

  public AbstractRelationshipsSecurityConfig(RecordRelationshipService recordRelationshipService, SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                             Function<String, Type<Object>> stringToTypeFunction) {
    this.recordRelationshipService = recordRelationshipService;
    this.recordTypeResolver = recordTypeResolver;
    this.stringToTypeFunction = stringToTypeFunction;
  }

  /**
   * The service's checked invalid-path exceptions are rethrown as
   * SecurityExternalDependencyRuntimeException. The message names the path and the base type uuid,
   * and the cause is kept, so callers need not declare the checked exceptions.
   */
  protected SupportsReadOnlyReplicatedRecordType getTerminalRecordType(List<String> relationshipPath, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
    try {
      return recordRelationshipService.getRelatedRecordType(relationshipPath, baseRecordTypeDefinition, recordTypeResolver);
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      throw new SecurityExternalDependencyRuntimeException(String.format("Invalid relationship path [\"%s\"] in security configuration for record type [\"%s\"].", relationshipPath, baseRecordTypeDefinition.getUuid()), e);
    }
  }

  protected Long getRecordFieldType(String fieldUuid, List<String> relationshipPath, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
    ReadOnlyRecordSourceField recordField;
    // A null path and an empty path are treated alike: the field is then looked up directly on the
    // base record type.
    if (CollectionUtils.isNotEmpty(relationshipPath)) {
      SupportsReadOnlyReplicatedRecordType terminalRecordType = getTerminalRecordType(relationshipPath, baseRecordTypeDefinition);
      // The field must exist on the type reached by the path, or the runtime exception names the
      // field, the terminal type and the path. The found field is cast to
      // ReadOnlyRecordSourceField, so another field class fails with ClassCastException.
      recordField = (ReadOnlyRecordSourceField) terminalRecordType.getReadOnlyRecordFieldByUuid(fieldUuid).orElseThrow(() ->
          new SecurityExternalDependencyRuntimeException(String.format("Invalid target field [\"%s\"] of terminal record type [\"%s\"] with relationship path [\"%s\"] in security configuration.", fieldUuid, terminalRecordType.getUuid(), relationshipPath))
      );
    } else {
      recordField = (ReadOnlyRecordSourceField) baseRecordTypeDefinition.getReadOnlyRecordFieldByUuid(fieldUuid).orElseThrow(() ->
          new SecurityExternalDependencyRuntimeException(String.format("Invalid target field [\"%s\"] in security configuration.", fieldUuid))
      );
    }
    // The field's type string becomes a Type, and only its id is returned, boxed as a Long.
    return stringToTypeFunction.apply(recordField.getType()).getTypeId();
  }
}

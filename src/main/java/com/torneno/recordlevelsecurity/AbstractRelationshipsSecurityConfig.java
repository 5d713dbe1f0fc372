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

public abstract class AbstractRelationshipsSecurityConfig <T> extends BaseSecurityConfig<T> {
  private final RecordRelationshipService recordRelationshipService;
  protected final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  protected final Function<String, Type<Object>> stringToTypeFunction;

  public AbstractRelationshipsSecurityConfig(
          RecordRelationshipService recordRelationshipService,
          SupportsReplicatedRecordTypeResolver recordTypeResolver,
          Function<String, Type<Object>> stringToTypeFunction) {
    this.recordRelationshipService = recordRelationshipService;
    this.recordTypeResolver = recordTypeResolver;
    this.stringToTypeFunction = stringToTypeFunction;
  }

  /**
   * Follow the relationship path from the base record type and get the record field definition at the
   * end of the relationship path.
   * @param fieldUuid End field uuid.
   * @param relationshipPath Relationship path from the base record type.
   * @param baseRecordTypeDefinition Base record type.
   * @return Record field at the end of the relationship path.
   */
  public ReadOnlyRecordSourceField getRecordField(String fieldUuid, List<String> relationshipPath,
                                                  SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
    // A null or empty path both mean the field is looked up directly on the base record type.
    if (CollectionUtils.isNotEmpty(relationshipPath)) {
      // If a relationship path is specified, get the terminal record type of that relationship path.
      SupportsReadOnlyReplicatedRecordType terminalRecordType = getTerminalRecordType(relationshipPath, baseRecordTypeDefinition);
      // A missing field on the terminal type is raised as a runtime exception carrying the path,
      // so the failing configuration can be traced.
      return terminalRecordType.getReadOnlyRecordFieldByUuid(fieldUuid)
              .orElseThrow(() -> new SecurityExternalDependencyRuntimeException(String.format(
                      "Invalid target field [\"%s\"] of terminal record type [\"%s\"] with relationship path [\"%s\"] in security configuration.",
                      fieldUuid, terminalRecordType.getUuid(), relationshipPath)));
    } else {
      // If no relationship path, get field from base record type.
      return baseRecordTypeDefinition.getReadOnlyRecordFieldByUuid(fieldUuid).orElseThrow(
              () -> new SecurityExternalDependencyRuntimeException(String.format(
                      "Invalid target field [\"%s\"] in security configuration.", fieldUuid)));
    }
  }

  /**
   * Follow the relationship path from the base record type and get the record field type id at the
   * end of the relationship path.
   * @param fieldUuid End field uuid.
   * @param relationshipPath Relationship path from the base record type.
   * @param baseRecordTypeDefinition Base record type.
   * @return Type ID of the record field at the end of the relationship path.
   */
  protected Long getRecordFieldType(String fieldUuid, List<String> relationshipPath,
                                 SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
    // Throws SecurityExternalDependencyRuntimeException when the path or field cannot be resolved;
    // it never returns null for an unknown field.
    ReadOnlyRecordSourceField recordField = getRecordField(fieldUuid, relationshipPath, baseRecordTypeDefinition);
    return getRecordFieldTypeId(recordField);
  }

  /**
   * Get the type ID from a record field using stringToTypeFunction
   * @param recordField Record field to get type ID of.
   * @return Type ID from the record field's type.
   */
  protected Long getRecordFieldTypeId(ReadOnlyRecordSourceField recordField) {
    // The field's type string is mapped through stringToTypeFunction, and only its numeric id is
    // returned.
    return stringToTypeFunction.apply(recordField.getType()).getTypeId();
  }

  /**
   * Get the terminal record type by following a relationship path from a base record type.
   * @param relationshipPath Relationship path, in order, from base record type to terminal record type.
   * @param baseRecordTypeDefinition Starting point of relationship path.
   * @return Terminal record type of the relationship path.
   */
  private SupportsReadOnlyReplicatedRecordType getTerminalRecordType(List<String> relationshipPath, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
    // The checked relationship exceptions are wrapped in a runtime exception so that callers need
    // no throws clause, with the original kept as the cause.
    try {
      // Path entries are followed in list order, and recordTypeResolver is passed through to
      // resolve each related type.
      return recordRelationshipService.getRelatedRecordType(relationshipPath, baseRecordTypeDefinition, recordTypeResolver);
    } catch(InvalidTargetRecordTypeException | InvalidRelationshipException ex){
      throw new SecurityExternalDependencyRuntimeException(String.format(
              "Invalid relationship path [\"%s\"] in security configuration for record type [\"%s\"].",
              relationshipPath, baseRecordTypeDefinition.getUuid()), ex);
    }
  }
}

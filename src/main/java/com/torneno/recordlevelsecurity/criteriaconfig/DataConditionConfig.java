/*
 * Turns one data condition of a row-level security setting into query Criteria. A condition is a
 * target field reached through an optional relationship path, an operator, and a value that is
 * either a literal or a reference to a constant. The target field, its type id and the operator
 * object from the operator factory are each resolved lazily and cached, so validate() and
 * convert() share those lookups. validate() checks the required parts, the operator mapping, the
 * allowed field types and that the value type fits the field. convert() resolves constants to
 * lookups and lets the chosen operator build the criteria.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import static com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueType.CONSTANT;
import static com.torneno.recordlevelsecurity.criteriaconfig.DataConditionCriteriaOperator.IN;
import static com.torneno.recordlevelsecurity.criteriaconfig.DataConditionCriteriaOperator.NOT_IN;
import static com.torneno.type.AppianTypeLong.BOOLEAN;
import static com.torneno.type.AppianTypeLong.DATE;
import static com.torneno.type.AppianTypeLong.DOUBLE;
import static com.torneno.type.AppianTypeLong.INTEGER;
import static com.torneno.type.AppianTypeLong.STRING;
import static com.torneno.type.AppianTypeLong.TIMESTAMP;

import com.appian.data.client.api.query.Lookup;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.customfields.validation.CustomFieldValidationCategory;
import com.torneno.record.customfields.validation.CustomFieldValidationResult;
import com.torneno.record.customfields.validation.CustomFieldValidator;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.AbstractRelationshipsSecurityConfig;
import com.torneno.recordlevelsecurity.SecurityExternalDependencyRuntimeException;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataConditionValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DataConditionConfig extends AbstractRelationshipsSecurityConfig<Criteria> {

  /**
   * Field type ids accepted by validate(); any other target type is rejected with a configuration
   * exception.
   */
  private static final List<Long> ALLOWED_TYPES = Arrays.asList(INTEGER, DOUBLE, BOOLEAN, STRING, DATE, TIMESTAMP);
  /**
   * Gives the exact Java class a literal value must have for each field type. The check compares
   * classes with ==, so for an INTEGER field the literal must be a Long, and an Integer fails.
   */
  private static final Map<Long, Class> FIELD_TYPE_TO_LITERAL_VALUE_TYPE = ImmutableMap.<Long, Class>builder()
      .put(INTEGER, Long.class)
      .put(DOUBLE, Double.class)
      .put(BOOLEAN, Boolean.class)
      .put(STRING, String.class)
      .put(DATE, Date.class)
      .put(TIMESTAMP, Timestamp.class)
      .build();

  private static final String IS_NULL = "is null";
  private static final String NOT_NULL = "not null";
  /**
   * Operators whose value is a list; for these, a constant's type must be the list form of the
   * field type.
   */
  private static final List<DataConditionCriteriaOperator> LIST_OPERATORS = Lists.newArrayList(DataConditionCriteriaOperator.IN, DataConditionCriteriaOperator.NOT_IN, DataConditionCriteriaOperator.CI_IN, DataConditionCriteriaOperator.CI_NOT_IN);

  private final RecordRowLevelSecurityDataConditionValue valueDictionary;
  private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
  private final RlsExternalDependencies dependencies;
  private final DataConditionCriteriaOperatorFactory dataConditionOperatorFactory;
  private final List<String> relationshipPath;
  private final String targetField;
  /**
   * Not final, because convert() may rewrite it to a case-insensitive list operator.
   */
  private String operator;
  /**
   * Cache filled by getAdsOperator(); it stays null until the first request.
   */
  private DataConditionCriteriaOperator adsOperator;
  private CustomFieldValidator customFieldValidator;

  private Long targetFieldType;    // lazy loaded.  Access via getTargetFieldType()
  private ReadOnlyRecordSourceField recordSourceField; // lazy loaded.  Access via getRecordSourceField()

  public DataConditionConfig(RecordRowLevelSecurityDataCondition dataCondition,
                             SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                             DataConditionCriteriaOperatorFactory dataConditionOperatorFactory,
                             RlsExternalDependencies dependencies,
                             Function<String, Type<Object>> stringToTypeFunction,
                             RecordRelationshipService recordRelationshipService,
                             SupportsReplicatedRecordTypeResolver recordTypeResolver,
                             CustomFieldValidator customFieldValidator) {
    super(recordRelationshipService, recordTypeResolver, stringToTypeFunction);
    this.recordTypeDefinition = recordTypeDefinition;
    this.dependencies = dependencies;
    this.dataConditionOperatorFactory = dataConditionOperatorFactory;
    this.customFieldValidator = customFieldValidator;
    this.operator = dataCondition.getOperator();
    this.valueDictionary = dataCondition.getValue();
    this.relationshipPath = dataCondition.getRelationshipPath();
    this.targetField = dataCondition.getTarget();
  }

  @Override
  public Criteria convert() {
    Object filterValue;

    // A CONSTANT value holds the uuid of a constant, which is resolved here to its lookup; any
    // other value type is used as the literal itself.
    if (CONSTANT.equals(valueDictionary.getType())) {
      final String constantUuid = (String) valueDictionary.getValue();
      final RlsConstant rlsConstant = dependencies.getConstantForUuid(constantUuid);

      filterValue = rlsConstant.getLookup();

      // string list lookups switch to the case-insensitive operator and are wrapped accordingly
      if (IN.getValue().equals(this.operator) && Type.STRING.getTypeId().equals(getTargetFieldType())) {
        this.operator = DataConditionCriteriaOperator.CI_IN.getValue();
        filterValue = new StringLookup((Lookup) filterValue);
      } else if (NOT_IN.getValue().equals(this.operator) && Type.STRING.getTypeId().equals(getTargetFieldType())) {
        this.operator = DataConditionCriteriaOperator.CI_NOT_IN.getValue();
        filterValue = new StringLookup((Lookup) filterValue);
      }
    } else {
      filterValue = valueDictionary.getValue();
    }

    // Gets the operator directly from the factory, using the possibly rewritten operator string
    // and the field type, without going through the adsOperator cache.
    final DataConditionCriteriaOperator dataConditionCriteriaOperator = dataConditionOperatorFactory.get(this.operator, getTargetFieldType());
    // The query info string is built from the relationship path and the target field uuid, so a
    // field on a related record is addressed through that path.
    String targetFieldQueryInfo = new RecordPropertyQueryInfo(relationshipPath, targetField).getQueryInfo();
    return dataConditionCriteriaOperator.convert(targetFieldQueryInfo, filterValue);
  }

  @Override
  public RecordSecurityConfigType<Criteria> validate() {
    // The base-class checks run first, before any of the field lookups below.
    super.validate();

    if (this.operator == null) {
      throw new RecordSecurityConfigurationException("Filter Operator is required");
    }
    if (this.targetField == null) {
      throw new RecordSecurityConfigurationException("Filter Target is required");
    }
    if (this.valueDictionary == null) {
      throw new RecordSecurityConfigurationException("Filter Value is required");
    }
    // The null checks above must come first, because this call resolves the target field from
    // targetField and relationshipPath and then asks the factory for the operator and field type
    // pair. A null result means that pair has no mapping.
    if (this.getAdsOperator() == null) {
      throw new RecordSecurityConfigurationException("No valid ADS filter operator mapping found for " + this.operator);
    }
    if (!isFieldTypeAllowed()) {
      throw new RecordSecurityConfigurationException(String.format("Field type not allowed, Type[typeId=%s]", getTargetFieldType()));
    }

    validateTargetFieldTypeMatchesValueType(); // throws configuration exception if field types are invalid

    // Only query-time custom fields have an expression to check; ordinary fields skip this step.
    if (getRecordSourceField().getIsQueryTimeCustomField()) {
      validateTargetFieldCustomRecordField();
    }

    return this;
  }

  private void validateTargetFieldCustomRecordField() {
    final ReadOnlyRecordSourceField sourceField = getRecordSourceField();
    final CustomFieldValidationResult validationResult = customFieldValidator.validateExpression(sourceField.getCustomFieldExpr(),
        sourceField.getFieldCalculationType(), sourceField.getFieldTemplateType(),  sourceField.getUuid(), Collections.emptySet(),
        Collections.emptySet(), CustomFieldValidationCategory.DISALLOWED,false,true);

    // The expression is checked with the DISALLOWED category, and any invalid result rejects the
    // whole condition.
    if (!validationResult.isValid()) {
      throw new RecordSecurityConfigurationException("Found disallowed function in a Real Time Custom Field Expression.");
    }
  }

  private boolean isFieldTypeAllowed() {
    return ALLOWED_TYPES.contains(getTargetFieldType());
  }

  private void validateTargetFieldTypeMatchesValueType() {
    if (CONSTANT.equals(valueDictionary.getType())) {
      validateConstantValue((String) valueDictionary.getValue());
    } else {
      validatedLiteralValue(valueDictionary.getValue());
    }
  }

  private void validatedLiteralValue(Object value) {
    if (!targetFieldTypeMatchesLiteralValueType(value)) {
      throw new RecordSecurityConfigurationException(String.format(
          "The type of the target field[uuid=%s] doesn't match the type of the value", this.targetField));
    }
  }

  /**
   * For example, an INTEGER field with the literal 5L passes because the map gives Long.class,
   * while a STRING field with the literal 5L fails.
   */
  private boolean targetFieldTypeMatchesLiteralValueType(Object value) {
    if(IS_NULL.equals(operator) || NOT_NULL.equals(operator)) {
      return true;  // the check is trivially true, we do not compare the types of the field and value
    } else {
      return FIELD_TYPE_TO_LITERAL_VALUE_TYPE.get(this.getTargetFieldType()) == value.getClass();
    }
  }

  private void validateConstantValue(String constantUuid) {
    final RlsConstant constant = dependencies.getConstantForUuid(constantUuid);
    final Long targetFieldType = getTargetFieldType();
    final Long constantType = constant.getType();
    final DataConditionCriteriaOperator adsOperator = getAdsOperator();
    // A mismatch here raises SecurityExternalDependencyRuntimeException, not the configuration
    // exception used by the other checks.
    if (!hasMatchingTypes(targetFieldType, constantType, adsOperator)) {
      throw new SecurityExternalDependencyRuntimeException(
          String.format("Target RecordSourceField[uuid=%s] of Type[typeId=%s] cannot be compared to a value of Type[typeId=%s] with operator \"%s\"",
              this.targetField, targetFieldType, constantType,
              this.operator));
    }
  }

  /**
   * Computed once, from the operator and field type at the first call, and returned from the cache
   * after that.
   */
  private DataConditionCriteriaOperator getAdsOperator() {
    if (adsOperator == null) {
      Long targetFieldType = getTargetFieldType();
      adsOperator = dataConditionOperatorFactory.get(operator, targetFieldType);
    }
    return adsOperator;
  }

  /**
   * Resolved through the base class from targetField, relationshipPath and the record type, then
   * cached for all later checks.
   */
  private ReadOnlyRecordSourceField getRecordSourceField() {
    if (recordSourceField == null) {
      recordSourceField = getRecordField(targetField, relationshipPath, recordTypeDefinition);
    }
    return recordSourceField;
  }

  /**
   * Derived from the cached source field, so the first call also resolves that field.
   */
  private Long getTargetFieldType() {
    if (targetFieldType == null) {
      targetFieldType = getRecordFieldTypeId(getRecordSourceField());
    }
    return targetFieldType;
  }

  /**
   * For example, with IN on a field of type T, the constant must have the type id of T's list
   * form. For any operator not in LIST_OPERATORS, the two type ids must be equal.
   */
  private boolean hasMatchingTypes(Long filterFieldType, Long filterValueType, DataConditionCriteriaOperator filterOperator) {
    if (LIST_OPERATORS.contains(filterOperator)) {
      return Type.getType(filterFieldType).listOf().getTypeId().equals(filterValueType);
    }
    return filterValueType.equals(filterFieldType);
  }
}

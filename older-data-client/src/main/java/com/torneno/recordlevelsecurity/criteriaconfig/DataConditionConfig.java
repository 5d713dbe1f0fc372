/*
 * Turns one row-level security data condition into a query Criteria. The condition has an operator
 * text, a target field reached through a relationship path, and either a literal value or a
 * constant reference. validate checks the parts that convert later reads without null checks. Both
 * methods share the lazily resolved target field type and the operator that
 * DataConditionCriteriaOperatorFactory picks from the operator text and that type. For constants,
 * the filter value is the RlsConstant's lookup. A string target with "in" or "not in" gets a
 * case-insensitive operator, and its lookup is wrapped in StringLookup.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueType;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.recordlevelsecurity.AbstractRelationshipsSecurityConfig;
import com.torneno.recordlevelsecurity.SecurityExternalDependencyRuntimeException;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataConditionValue;
import com.torneno.types.ads.Lookup;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DataConditionConfig extends AbstractRelationshipsSecurityConfig<Criteria> {

  /**
   * Only these six field types may be targeted. isFieldTypeAllowed rejects every other type id,
   * including a null one.
   */
  private static final List<Long> ALLOWED_TYPES = Arrays.asList(AppianTypeLong.INTEGER, AppianTypeLong.DOUBLE, AppianTypeLong.BOOLEAN, AppianTypeLong.STRING, AppianTypeLong.DATE, AppianTypeLong.TIMESTAMP);
  /**
   * Gives the exact Java class a literal value must have for each allowed field type. For example,
   * an INTEGER field needs a Long literal, so an Integer value fails the class comparison in
   * targetFieldTypeMatchesLiteralValueType.
   */
  private static final Map<Long, Class> FIELD_TYPE_TO_LITERAL_VALUE_TYPE = ImmutableMap.<Long, Class>builder().put(
      AppianTypeLong.INTEGER, Long.class)
      .put(AppianTypeLong.DOUBLE, Double.class)
      .put(AppianTypeLong.BOOLEAN, Boolean.class)
      .put(AppianTypeLong.STRING, String.class)
      .put(AppianTypeLong.DATE, Date.class)
      .put(AppianTypeLong.TIMESTAMP, Timestamp.class).build();

  /**
   * A literal value is not type-checked for these operator texts, because the matching enum
   * operators ignore the value.
   */
  private static final String IS_NULL = "is null";
  private static final String NOT_NULL = "not null";

  /**
   * Operators whose value must be a list. hasMatchingTypes uses this list to expect a constant of
   * the target field's list type.
   */
  private static final List<DataConditionCriteriaOperator> LIST_OPERATORS = Lists.newArrayList(DataConditionCriteriaOperator.IN, DataConditionCriteriaOperator.NOT_IN, DataConditionCriteriaOperator.CI_IN, DataConditionCriteriaOperator.CI_NOT_IN);

  private final RecordRowLevelSecurityDataConditionValue valueDictionary;
  private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
  private final RlsExternalDependencies dependencies;
  private final DataConditionCriteriaOperatorFactory dataConditionOperatorFactory;
  private final List<String> relationshipPath;
  private final String targetField;
  /**
   * Not final, because convert may reassign it for constant-backed string list conditions.
   */
  private String operator;
  /**
   * Cache for getAdsOperator. If the factory finds no match it stays null, so the factory is asked
   * again on the next call.
   */
  private DataConditionCriteriaOperator adsOperator;
  /**
   * Cache for getTargetFieldType, filled from the record type definition on first use.
   */
  private Long targetFieldType;

  public DataConditionConfig(
      RecordRowLevelSecurityDataCondition recordRowLevelSecurityDataConditionValueCdt,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      DataConditionCriteriaOperatorFactory dataConditionOperatorFactory,
      RlsExternalDependencies dependencies,
      Function<String, Type<Object>> stringToTypeFunction,
      RecordRelationshipService recordRelationshipService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver
  ) {
    super(recordRelationshipService, recordTypeResolver, stringToTypeFunction);
    this.recordTypeDefinition = recordTypeDefinition;
    this.dependencies = dependencies;
    this.dataConditionOperatorFactory = dataConditionOperatorFactory;
    // Copies the condition's parts without checking them. validate reports a missing operator,
    // target or value.
    this.operator = recordRowLevelSecurityDataConditionValueCdt.getOperator();
    this.valueDictionary = recordRowLevelSecurityDataConditionValueCdt.getValue();
    this.relationshipPath = recordRowLevelSecurityDataConditionValueCdt.getRelationshipPath();
    this.targetField = recordRowLevelSecurityDataConditionValueCdt.getTarget();
  }

  @Override
  public Criteria convert() {
    Object filterValue;

    // A constant-typed value holds the constant's UUID, and that constant's lookup from the
    // external dependencies becomes the filter value.
    if (RecordRowLevelSecurityDataConditionValueType.CONSTANT.equals(valueDictionary.getType())) {
      String constantUuid = (String) valueDictionary.getValue();
      RlsConstant rlsConstant = this.dependencies.getConstantForUuid(constantUuid);
      filterValue = rlsConstant.getLookup();
      // CI_IN carries the same text "in" as IN, so the factory call below still receives "in" and
      // picks CI_IN because the target type is string.
      if (DataConditionCriteriaOperator.IN.getValue().equals(operator) && Type.STRING.getTypeId().equals(getTargetFieldType())) {
        operator = DataConditionCriteriaOperator.CI_IN.getValue();
        filterValue = new StringLookup((Lookup) filterValue);
      } else if (DataConditionCriteriaOperator.NOT_IN.getValue().equals(operator) && Type.STRING.getTypeId().equals(getTargetFieldType())) {
        operator = DataConditionCriteriaOperator.CI_NOT_IN.getValue();
        filterValue = new StringLookup((Lookup) filterValue);
      }
    } else {
      filterValue = valueDictionary.getValue();
    }
    // Asks the factory directly rather than through the getAdsOperator cache. With the same
    // operator text and field type, the result is the same operator.
    DataConditionCriteriaOperator dataConditionCriteriaOperator = dataConditionOperatorFactory.get(operator, getTargetFieldType());
    // Builds the query path to the target field from the relationship path and the field
    // identifier.
    String targetFieldQueryInfo = new RecordPropertyQueryInfo(this.relationshipPath, this.targetField).getQueryInfo();
    return dataConditionCriteriaOperator.convert(targetFieldQueryInfo, filterValue);
  }

  @Override
  public RecordSecurityConfigType<Criteria> validate() {
    // Checks run in this order and stop at the first failure: inherited checks, required parts, an
    // operator mapping, an allowed field type, then value-type agreement.
    super.validate();
    if (null == this.operator) {
      throw new RecordSecurityConfigurationException("Filter Operator is required");
    }
    if (null == this.targetField) {
      throw new RecordSecurityConfigurationException("Filter Target is required");
    }
    if (null == this.valueDictionary) {
      throw new RecordSecurityConfigurationException("Filter Value is required");
    }
    // This is null when the factory knows no operator for the text, for example "like".
    if (null == getAdsOperator()) {
      throw new RecordSecurityConfigurationException("No valid ADS filter operator mapping found for " + this.operator);
    }

    if (!isFieldTypeAllowed()) {
      throw new RecordSecurityConfigurationException(
          String.format("Field type not allowed, Type[typeId=%s]", getTargetFieldType())
      );
    }

    // Runs last because the comparison needs a resolved operator and an allowed field type.
    validateTargetFieldTypeMatchesValueType();

    return this;
  }

  private boolean isFieldTypeAllowed() {
    return ALLOWED_TYPES.contains(getTargetFieldType());
  }

  private void validateTargetFieldTypeMatchesValueType() {
    if (RecordRowLevelSecurityDataConditionValueType.CONSTANT.equals(valueDictionary.getType())) {
      validateConstantValue((String) valueDictionary.getValue());
    } else {
      validatedLiteralValue(valueDictionary.getValue());
    }
  }

  private void validatedLiteralValue(Object value) {
    if (!targetFieldTypeMatchesLiteralValueType(value)) {
      throw new RecordSecurityConfigurationException(String.format("The type of the target field[uuid=%s] doesn't match the type of the value", this.targetField));
    }
  }

  /**
   * Null-check operators accept any value. Otherwise the value's class must equal the mapped class
   * exactly, because == compares Class objects and a subclass instance does not match.
   */
  private boolean targetFieldTypeMatchesLiteralValueType(Object value) {
    if (IS_NULL.equals(this.operator) || NOT_NULL.equals(this.operator)) {
      return true;
    } else {
      return FIELD_TYPE_TO_LITERAL_VALUE_TYPE.get(getTargetFieldType()) == value.getClass();
    }
  }

  /**
   * A constant is checked by its declared type against the target field type. A mismatch raises
   * SecurityExternalDependencyRuntimeException, not the configuration exception used by the other
   * checks.
   */
  private void validateConstantValue(String constantUuid) {
    RlsConstant constant = this.dependencies.getConstantForUuid(constantUuid);
    Long targetFieldType = getTargetFieldType();
    Long constantType = constant.getType();

    DataConditionCriteriaOperator adsOperator = getAdsOperator();
    if (!hasMatchingTypes(targetFieldType, constantType, adsOperator)) {
      throw new SecurityExternalDependencyRuntimeException(
          String.format(
              "Target RecordSourceField[uuid=%s] of Type[typeId=%s] cannot be compared to a value of Type[typeId=%s] with operator \"%s\"",
              this.targetField,
              targetFieldType,
              constantType,
              this.operator
          )
      );
    }
  }

  /**
   * Resolves the operator from its text and the target field type, caching only a non-null result.
   */
  private DataConditionCriteriaOperator getAdsOperator() {
    if (null == adsOperator) {
      final Long targetFieldType = getTargetFieldType();
      adsOperator = dataConditionOperatorFactory.get(operator, targetFieldType);
    }
    return adsOperator;
  }

  private Long getTargetFieldType() {
    if (null == targetFieldType) {
      targetFieldType = getRecordFieldType(this.targetField, this.relationshipPath, recordTypeDefinition);
    }
    return targetFieldType;
  }

  /**
   * With a list operator, the constant must be a list of the field type. For example, a STRING
   * target with CI_IN needs the type id of a list of strings. Any other operator needs the two
   * type ids to be equal.
   */
  private boolean hasMatchingTypes(Long filterFieldType, Long filterValueType, DataConditionCriteriaOperator filterOperator) {
    if (LIST_OPERATORS.contains(filterOperator)) {
      return Type.getType(filterFieldType).listOf().getTypeId().equals(filterValueType);
    }

    return filterValueType.equals(filterFieldType);
  }

}

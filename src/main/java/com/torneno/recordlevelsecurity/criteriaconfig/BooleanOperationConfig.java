/*
 * Builds AND or OR criteria over a list of nested data filter configs. Each operand is a typed
 * value that is turned into a CDT, handed to the factory with the same allowed classes, then
 * validated and converted. Because of this, operands can themselves be boolean operations and nest
 * to any depth. The converted operands are joined by the mapped logical operator, and validate
 * requires an operator and at least one operand.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityBooleanOperator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.recordlevelsecurity.config.BaseSecurityConfig;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataBooleanOperation;
import com.google.common.collect.Lists;

import java.util.List;

public class BooleanOperationConfig extends BaseSecurityConfig<Criteria> {
    private final RecordRowLevelSecurityBooleanOperator filterOperator;
    private final List<TypedValue> filterOperands;
    /**
     * These are the same two classes that AllowWhenConfig passes, so nested operands get the same
     * permitted set.
     */
    private static final List<Class> allowedFilters = Lists.<Class>newArrayList(
            BooleanOperationConfig.class,
            DataConditionConfig.class
    );
    private final RecordSecurityConfigTypeResolver configTypeResolver;
    private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
    private final RlsExternalDependencies dependencies;
    private final RecordSecurityConfigFactory recordSecurityConfigFactory;
    private final SupportsReplicatedRecordTypeResolver recordTypeResolver;

    public BooleanOperationConfig(
            RecordRowLevelSecurityDataBooleanOperation booleanOperation,
            RecordSecurityConfigFactory recordSecurityConfigFactory,
            RecordSecurityConfigTypeResolver configTypeResolver,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            RlsExternalDependencies dependencies,
            SupportsReplicatedRecordTypeResolver recordTypeResolver) {
        this.filterOperator = booleanOperation.getOperator();
        this.filterOperands = booleanOperation.getOperands();
        this.recordSecurityConfigFactory = recordSecurityConfigFactory;
        this.configTypeResolver = configTypeResolver;
        this.recordTypeDefinition = recordTypeDefinition;
        this.dependencies = dependencies;
        this.recordTypeResolver = recordTypeResolver;
    }

    @Override
    public Criteria convert() {
        // Operands keep their order; an operand that fails throws from validate or convert and
        // stops the whole conversion.
        Criteria[] nestedCriteria = filterOperands.stream().map((operand) -> {
            GeneratedCdt nestedCdt = this.configTypeResolver.convertTypedValueToCdt(operand);
            return this.recordSecurityConfigFactory.get(
                    allowedFilters,
                    recordTypeDefinition,
                    dependencies,
                    nestedCdt,
                    recordTypeResolver)
                    .validate()
                    .convert();
        }).toArray(Criteria[]::new);
        // E.g. AND over operands a and b gives AND_ALL(a', b'), where a' and b' are the converted
        // operands.
        return GenericQuery.GenericBuilder.LogicalOp.operation(convertToCriteriaOperator(filterOperator), nestedCriteria);
    }

    @Override
    public RecordSecurityConfigType<Criteria> validate() {
        super.validate();
        // A null operator must be rejected here, since convertToCriteriaOperator would otherwise
        // map it to OR.
        if (null == filterOperator) {
            throw new RecordSecurityConfigurationException("Filter Operator cannot be null");
        }
        // A single operand is allowed and gives a logical operation with one criterion.
        if (null == filterOperands || filterOperands.size() < 1) {
            throw new RecordSecurityConfigurationException("At least 1 Filter Operand must be provided");
        }
        return this;
    }

    /**
     * AND maps to AND_ALL; every other value, including OR, maps to OR.
     */
    private LogicalOperator convertToCriteriaOperator(RecordRowLevelSecurityBooleanOperator operator) {
        return operator == RecordRowLevelSecurityBooleanOperator.AND
                ? LogicalOperator.AND_ALL
                : LogicalOperator.OR;
    }
}

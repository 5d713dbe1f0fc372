/*
 * Unwraps the typed config held in a data filter and converts it to criteria. The type resolver
 * turns the typed value into a CDT, and the factory builds the matching config from that CDT
 * together with the allowed classes. That config is validated before its convert result is
 * returned, so nested boolean operations recurse the same way.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.recordlevelsecurity.config.BaseSecurityConfig;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.google.common.collect.Lists;

import java.util.List;

public class AllowWhenConfig extends BaseSecurityConfig<Criteria> {
    /**
     * Only boolean operations and data conditions are passed to the factory as the permitted
     * nested configs.
     */
    private static final List<Class> allowedFilters = Lists.<Class>newArrayList(
            BooleanOperationConfig.class,
            DataConditionConfig.class
    );
    private final TypedValue subConfig;
    private final RecordSecurityConfigTypeResolver configTypeResolver;
    private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
    private final RlsExternalDependencies dependencies;
    private final RecordSecurityConfigFactory recordSecurityConfigFactory;
    private final SupportsReplicatedRecordTypeResolver recordTypeResolver;

    public AllowWhenConfig(RecordRowLevelSecurityDataFilter dataFilter,
            RecordSecurityConfigFactory recordSecurityConfigFactory,
            RecordSecurityConfigTypeResolver configTypeResolver,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            RlsExternalDependencies dependencies,
            SupportsReplicatedRecordTypeResolver recordTypeResolver) {
        this.recordSecurityConfigFactory = recordSecurityConfigFactory;
        // Only the typed config is kept from the data filter; it is converted to a CDT on each
        // convert call.
        this.subConfig = dataFilter.getConfig();
        this.configTypeResolver = configTypeResolver;
        this.recordTypeDefinition = recordTypeDefinition;
        this.dependencies = dependencies;
        this.recordTypeResolver = recordTypeResolver;
    }

    @Override
    public Criteria convert() {
        // Validate runs before convert, so an invalid nested config throws before any criteria are
        // built.
        return recordSecurityConfigFactory.get(
                allowedFilters,
                recordTypeDefinition,
                dependencies,
                this.configTypeResolver.convertTypedValueToCdt(subConfig),
                recordTypeResolver)
                .validate()
                .convert();
    }
}

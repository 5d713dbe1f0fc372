/*
 * Binding that takes each record's identifier from one fixed field named by a field reference,
 * instead of from the record's identifier key. toDictionary stores the reference's stored form as
 * a string under "fieldReference". getIdentifiers reads that field from every record map by the
 * field's UUID and converts each value with the supplied function.
 */
package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FvRowIndexActionSecurityBinding extends RecordActionSecurityBinding {

    public static final String FIELD_REF_KEY = "fieldReference";

    private final LiteralObjectReference fieldReference;

    /**
     * Assigned only in the constructor.
     */
    private Function<Value, PortableTypedValue> valueToTypedValueFunction;

    public FvRowIndexActionSecurityBinding(LiteralObjectReference actionReference, LiteralObjectReference fieldReference,
                                           Function<Value, PortableTypedValue> valueToTypedValueFunction) {
        super(RecordActionSecurityBindingValueType.FV_ROW_INDEX, actionReference);
        this.fieldReference = fieldReference;
        this.valueToTypedValueFunction = valueToTypedValueFunction;
    }

    public Dictionary toDictionary() {
        return getBaseDictionaryBuilder().put(FIELD_REF_KEY, Type.STRING.valueOf(fieldReference.asStoredForm())).build();
    }

    public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext, EvalPath evalPath,
                                                  SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {
        // The lookup uses the field's UUID, not its stored form; records sharing a field value
        // collapse into one identifier in the set, and an empty list gives an empty set.
        return recordMaps.stream()
                .map(recordMap -> recordMap.get(fieldReference.getUuid()))
                .map(valueToTypedValueFunction)
                .collect(Collectors.toSet());
    }
}

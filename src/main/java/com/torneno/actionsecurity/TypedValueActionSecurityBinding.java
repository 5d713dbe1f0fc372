/*
 * Binding whose identifier is one typed value fixed at construction, independent of the records,
 * script context and resolver. toDictionary converts that value with API.typedValueToValue and
 * stores it under "typedValue". getIdentifiers returns it as an immutable one-element set.
 */
package com.torneno.actionsecurity;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TypedValueActionSecurityBinding extends RecordActionSecurityBinding{

    public final static String TYPED_VALUE_KEY = "typedValue";

    private final PortableTypedValue typedValue;

    public TypedValueActionSecurityBinding(LiteralObjectReference actionReference,
                                           PortableTypedValue typedValue) throws InvalidRecordActionBindingException {
        super(RecordActionSecurityBindingValueType.TYPED_VALUE, actionReference);
        this.typedValue = typedValue;
    }

    @Override
    public Dictionary toDictionary() {
        return getBaseDictionaryBuilder().put(TYPED_VALUE_KEY, API.typedValueToValue(typedValue)).build();
    }

    @Override
    public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext, EvalPath evalPath,
            SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {
        // The same stored instance is returned on every call, whatever records are passed.
        return Collections.singleton(typedValue);
    }
}

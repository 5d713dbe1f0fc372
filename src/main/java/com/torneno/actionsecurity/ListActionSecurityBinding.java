/*
 * Binding for an action run without an identifier, tagged LIST_ACTION_NO_IDENTIFIER, that
 * serializes only the base dictionary entries.
 */
package com.torneno.actionsecurity;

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

/**
 * Record security binding for a list action that is called without an identifier. It provides no identifiers.
 */
public class ListActionSecurityBinding extends RecordActionSecurityBinding {

    public ListActionSecurityBinding(LiteralObjectReference actionReference) {
        super(RecordActionSecurityBindingValueType.LIST_ACTION_NO_IDENTIFIER, actionReference);
    }

    /**
     * No binding-specific entries exist to add, so the base builder is built as is.
     */
    @Override
    public Dictionary toDictionary() {
        return getBaseDictionaryBuilder().build();
    }

    /**
     * Ignores every argument and returns the shared immutable empty set, so callers must not add
     * to the result.
     */
    @Override
    public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext, EvalPath evalPath,
                                                  SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {
        return Collections.emptySet();
    }
}

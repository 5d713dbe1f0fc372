/*
 * A record action security binding whose identifier comes from evaluating a stored expression tree
 * against the caller's script context, not from the records passed in. toDictionary writes the
 * tree under the "evaluable" key next to the base entries. getIdentifiers evaluates the tree and
 * converts a single non-list result with the supplied function. A script failure and a list result
 * both give an empty set, so callers see no identifier rather than an exception.
 */
package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;

public class EvaluableRecordActionSecurityBinding extends RecordActionSecurityBinding {

    private static final Logger LOG = Logger.getLogger(EvaluableRecordActionSecurityBinding.class);

    public static final String EVALUABLE_STRING_KEY = "evaluable";

    /**
     * Parsed expression run on every getIdentifiers call; it is kept as given and serialized as a
     * parse tree value.
     */
    private final Tree evaluable;

    /**
     * Turns the raw runtime value of the evaluation result into the typed value returned as the
     * identifier.
     */
    private final Function<Value, PortableTypedValue> valueToTypedValueFunction;

    public EvaluableRecordActionSecurityBinding(LiteralObjectReference actionReference,
                                                Tree evaluable,
                                                Function<Value, PortableTypedValue> valueToTypedValueFunction) {
        super(RecordActionSecurityBindingValueType.EVALUABLE, actionReference);
        this.evaluable = evaluable;
        this.valueToTypedValueFunction = valueToTypedValueFunction;
    }

    public Dictionary toDictionary() {
        return getBaseDictionaryBuilder().put(EVALUABLE_STRING_KEY, Type.PARSE_TREE.valueOf(evaluable)).build();
    }

    public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext, EvalPath evalPath,
            SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {
        Value evaluatedRecordIdentifier;
        try {
            // The record maps and resolver are never read, so the result depends only on the tree,
            // the eval path and the context's parent.
            evaluatedRecordIdentifier = evaluable.eval(evalPath, scriptContext.getAppianScriptParent());
        } catch (ScriptException | AppianScriptException e) {
            // Script errors are logged at debug level only and treated as "no identifier".
            LOG.debug("Unable to retrieve identifiers from evaluable binding", e);
            return Collections.emptySet();
        }
        // Only a scalar result is converted; a list result gives no identifier, so an expression
        // yielding two ids returns an empty set, not two.
        if (evaluatedRecordIdentifier.getType().isListType()){
            return Collections.emptySet();
        }
        // The one converted value is returned as an immutable single-element set.
        return Collections.singleton(valueToTypedValueFunction.apply(evaluatedRecordIdentifier.getRuntimeValue()));
    }
}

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

/**
 * Internal representation of a security binding type whose value must be determined via an evaluation.
 */
public class EvaluableRecordActionSecurityBinding extends RecordActionSecurityBinding {

  private static final Logger LOG = Logger.getLogger(EvaluableRecordActionSecurityBinding.class);

  public static final String EVALUABLE_STRING_KEY = "evaluable";
  private final Tree evaluable;
  private final Function<Value, PortableTypedValue> valueToTypedValueFunction;

  public EvaluableRecordActionSecurityBinding(LiteralObjectReference actionReference, Tree evaluable, Function<Value, PortableTypedValue> typeConversion) {
    super(RecordActionSecurityBindingValueType.EVALUABLE, actionReference);
    this.evaluable = evaluable;
    this.valueToTypedValueFunction = typeConversion;
  }

  @Override
  public Dictionary toDictionary() {
    return getBaseDictionaryBuilder()
            .put(EVALUABLE_STRING_KEY, Type.PARSE_TREE.valueOf(evaluable))
            .build();
  }

  /**
   * Evaluates the evaluable to determine the record identifier it refers to.
   *
   * @param recordMaps the row data retrieved from the grid query
   * @param scriptContext the script context
   * @param evalPath the eval path used for the evaluation
   * @return the single evaluated identifier, or an empty set if the evaluation fails or yields a list
   */
  @Override
  public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext,
                                                EvalPath evalPath, SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {
    Value<Object> evaluatedRecordIdentifier;
    try {
      evaluatedRecordIdentifier = evaluable
              .eval(evalPath, scriptContext.getAppianScriptParent());
    } catch (ScriptException | AppianScriptException e) {
      // Evaluation failure is not an error here: the binding simply yields no identifiers.
      LOG.debug("Unable to retrieve identifiers from evaluable binding", e);
      return Collections.emptySet();
    }
    // Only a single value can name one record, so a list yields an empty set rather than several
    // identifiers.
    if (evaluatedRecordIdentifier.getType().isListType()) {
      // list results are not treated as an identifier
      return Collections.emptySet();
    }
    return Collections
            .singleton(valueToTypedValueFunction.apply(evaluatedRecordIdentifier.getRuntimeValue()));
  }

}

package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.List;
import java.util.Set;

/**
 * The security binding of a record action item: the action it runs and how the record identifiers
 * it runs on are found. It is stored as a dictionary with its binding type and the action's stored form.
 */
public abstract class RecordActionSecurityBinding {
  public static final Id FV_IDENTIFIER_ID = new Id(Domain.FV, "identifier");
  /**
   * The visitor compares this with the id of a select body's first element to detect fv.row index
   * bindings.
   */
  public static final Id FV_ROW_ID = new Id(Domain.FV, "row");
  private static final String BINDING_TYPE_KEY = "bindingType";
  private static final String ACTION_KEY = "action";

  private final RecordActionSecurityBindingValueType bindingType;
  /**
   * This must be non-null when getBaseDictionaryBuilder runs, which calls asStoredForm on it.
   */
  private final LiteralObjectReference actionReference;

  protected RecordActionSecurityBinding(RecordActionSecurityBindingValueType bindingType,
      LiteralObjectReference actionReference) {
    this.bindingType = bindingType;
    this.actionReference = actionReference;
  }

  public abstract Dictionary toDictionary();

  public abstract Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext,
      EvalPath evalPath, SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver);

  /**
   * Subclasses start from this builder, so every dictionary carries the binding type and the
   * action's stored form under fixed keys.
   */
  protected Dictionary.Builder getBaseDictionaryBuilder() {
    // The type is stored as the enum constant name, so renaming a constant changes the stored
    // value.
    return Dictionary.builder()
        .put(BINDING_TYPE_KEY, Type.STRING.valueOf(bindingType.name()))
        .put(ACTION_KEY, Type.STRING.valueOf(actionReference.asStoredForm()));
  }
}

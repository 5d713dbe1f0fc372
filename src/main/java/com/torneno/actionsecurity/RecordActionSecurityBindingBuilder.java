package com.torneno.actionsecurity;

import static com.torneno.actionsecurity.RecordActionSecurityBinding.FV_IDENTIFIER_ID;
import static com.torneno.actionsecurity.RecordActionSecurityBindingValueType.EVALUABLE;
import static com.torneno.actionsecurity.RecordActionSecurityBindingValueType.FV_IDENTIFIERS;
import static com.torneno.actionsecurity.RecordActionSecurityBindingValueType.FV_ROW_INDEX;
import static com.torneno.actionsecurity.RecordActionSecurityBindingValueType.TYPED_VALUE;

import com.torneno.core.API;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordActionReference;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.google.common.base.Function;

/**
 * Builder to create a record action security binding.
 *
 * The actual type of the binding that is created is determined by the binding type, which is either set
 * explicitly or set by the values given to the builder:
 * - Evaluable: A variable other than FV_IDENTIFIER_ID, whose tree is evaluated within a record action
 *              security binding to determine if a user has access.
 * - FV_IDENTIFIERS : The FV_IDENTIFIER_ID variable, which within a record action security binding expression
 *                    represents the identifiers for the type.
 * - Literal Record Field Reference: A field reference used to index the row.
 * - Typed Value: An identifier given as a typed value.
 * - No identifier: Set explicitly for list actions, which do not describe any inputs to evaluate against.
 */
public class RecordActionSecurityBindingBuilder {
  /**
   * Adapts an expression Value to a PortableTypedValue, and is handed to every binding that must
   * convert evaluated values.
   */
  public static final Function<Value, PortableTypedValue> VALUE_PORTABLE_TYPED_VALUE_FUNCTION = API::valueToTypedValue;
  private RecordActionSecurityBindingValueType bindingType;

  private LiteralRecordActionReference actionReference = null;
  private PortableTypedValue identifierTypedValue = null;
  private LiteralRecordFieldReference fieldRef = null;
  private Tree evaluable;

  /**
   * Checks the action before the type, so a builder missing both reports the missing action.
   * Fields not used by the chosen type are ignored.
   */
  public RecordActionSecurityBinding build() throws InvalidRecordActionBindingException {
    // Actions are required on all security bindings
    if (actionReference == null) {
      throw new InvalidRecordActionBindingException("Unable to create record action binding without an action provided");
    }

    if (bindingType == null) {
      throw new InvalidRecordActionBindingException("Unable to create a binding when the binding type has not been set");
    }

    switch (bindingType) {
      case EVALUABLE -> {
        // The evaluable may still be null here if only setBindingType(EVALUABLE) was called, since
        // nothing checks it.
        return new EvaluableRecordActionSecurityBinding(actionReference, evaluable, RecordActionSecurityBindingBuilder.VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
      }
      case FV_IDENTIFIERS -> {
        return new FvIdentifiersActionSecurityBinding(actionReference, VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
      }
      case FV_ROW_INDEX -> {
        return new FvRowIndexActionSecurityBinding(actionReference, fieldRef, VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
      }
      case LIST_ACTION_NO_IDENTIFIER -> {
        return new ListActionSecurityBinding(actionReference);
      }
      case TYPED_VALUE -> {
        return new TypedValueActionSecurityBinding(actionReference, identifierTypedValue);
      }
    }

    // Reached only if a new enum constant has no case above, so adding a value type needs a
    // matching case.
    throw new InvalidRecordActionBindingException("Unable to create a binding when the binding type has not been set");
  }

  public RecordActionSecurityBindingBuilder setActionReference(LiteralRecordActionReference actionReference) {
    this.actionReference = actionReference;
    return this;
  }

  /**
   * An explicit type can be overwritten by a later setter that infers its own type, so the last
   * call wins.
   */
  public RecordActionSecurityBindingBuilder setBindingType(RecordActionSecurityBindingValueType bindingType) {
    this.bindingType = bindingType;

    return this;
  }

  public RecordActionSecurityBindingBuilder setIdentifierTypedValue(PortableTypedValue identifierTypedValue) {
    this.identifierTypedValue = identifierTypedValue;
    // Setting a typed value always switches the binding to TYPED_VALUE, replacing any earlier
    // type.
    this.bindingType = TYPED_VALUE;

    return this;
  }

  public RecordActionSecurityBindingBuilder setIndexingFieldReference(LiteralRecordFieldReference fieldRef) {
    // Always switches the binding to row indexing, whatever type was set before.
    this.bindingType = FV_ROW_INDEX;
    this.fieldRef = fieldRef;

    return this;
  }

  /**
   * FV_IDENTIFIER_ID maps to FV_IDENTIFIERS and keeps no tree. Any other variable becomes an
   * evaluable tree. A null variable throws here.
   */
  public RecordActionSecurityBindingBuilder setVariable(Variable variable) {
    Id variableId = variable.getId();
    if (FV_IDENTIFIER_ID.equals(variableId)) {
      bindingType = FV_IDENTIFIERS;
    } else {
      bindingType = EVALUABLE;
      evaluable = variable;
    }

    return this;
  }

  /**
   * Only stores the tree and leaves the binding type alone, so the type must be set separately for
   * this to take effect.
   */
  public RecordActionSecurityBindingBuilder setEvaluable(Tree evaluable) {
    this.evaluable = evaluable;
    return this;
  }

}

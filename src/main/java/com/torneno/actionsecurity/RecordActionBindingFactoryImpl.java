/*
 * Rebuilds a record action security binding from its stored dictionary form. It requires the
 * bindingType and action keys and decodes the action's stored form into object and property uuids.
 * Those uuids are resolved into a literal action reference. It then switches on the binding type
 * to construct the matching binding, reading further keys only where that type needs them. All of
 * this runs inside a debug tracing span tagged with the binding type and the stored action.
 */
package com.torneno.actionsecurity;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.records.RecordReferenceResolver;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.function.Function;

import org.apache.log4j.Logger;

public class RecordActionBindingFactoryImpl implements RecordActionBindingFactory {
  private static final Logger LOG = Logger.getLogger(RecordActionBindingFactoryImpl.class);
  private final RecordReferenceResolver recordReferenceResolver;
  /**
   * Turns a stored-form string into the reference type that can decode it; it is applied to the
   * action and, for FV_ROW_INDEX, also to the field stored form.
   */
  private final Function<String, LiteralObjectReferenceType> fromStoredFormFunction;
  private final SafeTracer safeTracer;

  public RecordActionBindingFactoryImpl(SafeTracer safeTracer, RecordReferenceResolver recordReferenceResolver,
                                        Function<String, LiteralObjectReferenceType> fromStoredFormFunction) {
    this.recordReferenceResolver = recordReferenceResolver;
    this.fromStoredFormFunction = fromStoredFormFunction;
    this.safeTracer = safeTracer;
  }

  public RecordActionSecurityBinding fromActionSecurityBindingDictionary(Dictionary actionSecurityBindingDictionary,
                                                                                AppianScriptContext context) {
    // Try-with-resources closes the span on every exit, including the early null returns.
    try (CloseableSpan debugSpan = safeTracer
            .createDebugCloseableSpanIfParent("RecordActionBindingFactoryImpl#fromActionSecurityBindingDictionary")) {
      // Every branch needs the action reference and the switch needs the type, so a missing key
      // yields null instead of a half-built binding.
      if(!actionSecurityBindingDictionary.containsKey("bindingType") || !actionSecurityBindingDictionary.containsKey("action")) {
        LOG.debug("Unable to create a binding when action or bindingType keys are not present");
        return null;
      }

      String bindingTypeName = (actionSecurityBindingDictionary.get("bindingType").getRuntimeValue()).toString();
      String storedFormAction = (actionSecurityBindingDictionary.get("action").getRuntimeValue()).toString();
      LiteralObjectReferenceType referenceType = fromStoredFormFunction.apply(storedFormAction);
      // Tags are set before decoding, so a failure in decoding or resolution still leaves the type
      // and stored action on the trace.
      safeTracer.setTag(AllowedStringTags.recordActionBindingType, bindingTypeName);
      safeTracer.setTag(AllowedStringTags.recordActionStoredForm, storedFormAction);
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty =
              referenceType.getDecodedObjectPropertyFromStoredForm(storedFormAction);
      LiteralObjectReference literalRecordActionReference = recordReferenceResolver
              .createLiteralRecordActionReference(new TokenText(storedFormAction), decodedObjectProperty.getObjectPropertyUuid(),
                      decodedObjectProperty.getObjectUuid());

      // valueOf throws IllegalArgumentException for a name that is not an enum constant, so the
      // default branch is reached only by constants without a case here.
      switch (RecordActionSecurityBindingValueType.valueOf(bindingTypeName)) {
        case EVALUABLE:
          // The stored evaluable is cast back to a parse tree with the caller's context, matching
          // the PARSE_TREE value that EvaluableRecordActionSecurityBinding.toDictionary writes.
          Tree parseTree = (Tree) Type.PARSE_TREE.castStorage(actionSecurityBindingDictionary.get("evaluable").getRuntimeValue(), context);
          return new EvaluableRecordActionSecurityBinding(literalRecordActionReference,
                  parseTree, RecordActionSecurityBindingBuilder.VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
        case FV_ROW_INDEX:
          // FV_ROW_INDEX additionally needs the fieldReference key, decoded the same way as the
          // action.
          String fieldStoredForm = actionSecurityBindingDictionary.get("fieldReference").getRuntimeValue().toString();
          LiteralObjectReferenceType fieldReferenceType = fromStoredFormFunction.apply(fieldStoredForm);
          LiteralObjectReferencePropertyEncoder.DecodedObjectProperty fieldDecodedObjectProperty =
                  fieldReferenceType.getDecodedObjectPropertyFromStoredForm(fieldStoredForm);
          // The field reference goes through the same createLiteralRecordActionReference call as
          // the action, using the field's own decoded uuids.
          LiteralObjectReference literalRecordFieldReference = recordReferenceResolver
                  .createLiteralRecordActionReference(new TokenText(fieldStoredForm), fieldDecodedObjectProperty.getObjectPropertyUuid(),
                          fieldDecodedObjectProperty.getObjectUuid());
          return new FvRowIndexActionSecurityBinding(literalRecordActionReference,
                  literalRecordFieldReference, RecordActionSecurityBindingBuilder.VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
        // FV_IDENTIFIERS and LIST_ACTION_NO_IDENTIFIER use only the action reference and read no
        // further keys.
        case FV_IDENTIFIERS:
          return new FvIdentifiersActionSecurityBinding(literalRecordActionReference, RecordActionSecurityBindingBuilder.VALUE_PORTABLE_TYPED_VALUE_FUNCTION);
        case LIST_ACTION_NO_IDENTIFIER:
          return new ListActionSecurityBinding(literalRecordActionReference);
        case TYPED_VALUE:
          // The stored typedValue runtime value is converted into the binding's typed identifier.
          return new TypedValueActionSecurityBinding(literalRecordActionReference,
                  API.valueToTypedValue(actionSecurityBindingDictionary.get("typedValue").getRuntimeValue()));
        default:
          LOG.debug("Unable to create a binding when the binding type has not been set");
          return null;
      }
    }
  }
}

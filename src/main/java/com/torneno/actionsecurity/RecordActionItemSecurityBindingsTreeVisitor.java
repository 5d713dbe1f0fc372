package com.torneno.actionsecurity;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.records.LiteralRecordActionReference;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This visitor looks specifically at record action references within a {@link FreeformRule} for recordActionItem and, as a visitor,
 * identifies all relevant trees that correspond to our interested record action security pointer elements.
 *
 * When a recordActionItem is visited, a builder is created and shared with the child visitors of its action and identifier
 * parameters. The child visits refine the binding type, and the binding is built once the recordActionItem has been visited.
 */
public class RecordActionItemSecurityBindingsTreeVisitor extends AbstractRecordActionSecurityBindingsTreeVisitor {
  private static final Logger LOG = Logger.getLogger(RecordActionItemSecurityBindingsTreeVisitor.class);

  private static final Id RECORD_ACTION_ITEM = new Id(Domain.SYS, "recordActionItem");

  private static final String ACTION_KEY = "action";
  private static final String IDENTIFIER_KEY = "identifier";
  private static final List<String> RELEVANT_KEYWORDS = Arrays.asList(ACTION_KEY, IDENTIFIER_KEY);

  /**
   * Maps parameter keyword to its body index in the current recordActionItem; children are kept
   * only when their index is among the values.
   */
  private Map<String, Integer> recordActionItemParametersToVisit = new HashMap<>();

  private boolean inRecordActionItem = false;

  private RecordActionSecurityBindingBuilder currentRecordActionSecurityBindingBuilder = null;

  public RecordActionItemSecurityBindingsTreeVisitor() {}

  /**
   * Child visitors share the parent's builder, so updates made while visiting action or identifier
   * land on the binding the parent builds.
   */
  public RecordActionItemSecurityBindingsTreeVisitor(boolean inRecordActionItem, RecordActionSecurityBindingBuilder recordActionSecurityBindingBuilder) {
    this.inRecordActionItem = inRecordActionItem;
    this.currentRecordActionSecurityBindingBuilder = recordActionSecurityBindingBuilder;
  }

  @Override
  public TreeContext createChildTreeContext(Tree child, int childIndex, String name) {
    // The child index is recorded so createChildVisitor can compare it with the relevant parameter
    // indices.
    return new RecordActionSecurityBindingsTreeContext(childIndex);
  }

  /**
   * Perform no operation if the rule is not a recordActionItem binding. If the current Freeform Rule is a
   * recordActionItem binding, perform the following operations:
   *  1) the visitor context is set to inside a recordActionItem binding
   *  2) create a new builder for building this record action security binding
   *  3) default the binding type to LIST_ACTION_NO_IDENTIFIER unless indicated otherwise when visiting another tree
   *  4) discover the contextual indices of interest in this recordActionItem (action, identifier)
   *
   * Note: The current builder object will be transferred to all relevant visitor children.
   */
  @Override
  public void visit(FreeformRule freeformRule) {
    boolean isRecordActionItem = freeformRule.getId().equals(RECORD_ACTION_ITEM);
    if (isRecordActionItem) {
      try (CloseableSpan debugSpan = TracingHelper.createDebugCloseableSpanIfParent("RecordActionSecurityBindingsTreeVisitor#visit#FreeformRule")) {
        inRecordActionItem = true;
        currentRecordActionSecurityBindingBuilder = new RecordActionSecurityBindingBuilder();
        // A recordActionItem with no identifier keeps this type; visits to identifier trees
        // override it.
        currentRecordActionSecurityBindingBuilder.setBindingType(RecordActionSecurityBindingValueType.LIST_ACTION_NO_IDENTIFIER);
        // Computed per item, replacing the indices of any earlier item this visitor saw.
        recordActionItemParametersToVisit = getParameterIndicesToVisit(freeformRule);
      }
    }
  }

  /**
   * Create a recordActionItem visitor for any relevant body indices or the recordActionItem will not require
   * a visitor.
   *
   * Note: The current builder object will be transferred to all relevant visitor children.
   *
   * @param childTreeContext the visitation context
   * @return a new visitor of relevant indices, otherwise a null value is returned
   */
  @Override
  public TreeVisitor<List<RecordActionSecurityBinding>> createChildVisitor(TreeContext childTreeContext) {
    if(inRecordActionItem) {
      RecordActionSecurityBindingsTreeContext context = (RecordActionSecurityBindingsTreeContext) childTreeContext;
      // Only the action and identifier parameters are visited inside an item; other parameters get
      // no visitor.
      if(!recordActionItemParametersToVisit.containsValue(context.childTreeIndex)) {
        return null;
      }
    }
    // Outside an item this passes a false flag and null builder, so children only search for
    // nested recordActionItems.
    return new RecordActionItemSecurityBindingsTreeVisitor(inRecordActionItem, currentRecordActionSecurityBindingBuilder);
  }

  /**
   * A select starting with an fv.row id reference becomes an fv.row index binding, using any field reference in the
   * select body. Any other select becomes an evaluable binding.
   *
   * @param select the select tree
   */
  @Override
  public void visit(Select select) {
    if(this.inRecordActionItem) {
      try (CloseableSpan debugSpan = TracingHelper
              .createDebugCloseableSpanIfParent("RecordActionSecurityBindingsTreeVisitor#visit#Select")) {
        // The first body element decides the binding: fv!row.id-style selects index into the grid
        // rows, anything else must be evaluated.
        if (select.getBody().length  >= 1 && RecordActionSecurityBinding.FV_ROW_ID.equals(select.getBody()[0].getId())) {
          currentRecordActionSecurityBindingBuilder
              .setBindingType(RecordActionSecurityBindingValueType.FV_ROW_INDEX);
          for (Tree t : select.getBody()) {
            // The last field reference in the select body wins, as each one overwrites the
            // previous.
            if (t instanceof LiteralRecordFieldReference) {
              currentRecordActionSecurityBindingBuilder
                  .setIndexingFieldReference((LiteralRecordFieldReference) t);
            }
          }
        } else {
          currentRecordActionSecurityBindingBuilder
              .setBindingType(RecordActionSecurityBindingValueType.EVALUABLE).setEvaluable(select);
        }
      }
    }
  }

  /**
   * Sets the variable on the current builder.
   * @param variable the variable tree
   */
  @Override
  public void visit(Variable variable) {
    if(this.inRecordActionItem) {
      try (CloseableSpan debugSpan = TracingHelper
          .createDebugCloseableSpanIfParent("RecordActionSecurityBindingsTreeVisitor#visit#Variable")) {
        // The binding type is not changed here; the variable is only stored on the builder.
        currentRecordActionSecurityBindingBuilder.setVariable(variable);
      }
    }
  }

  @Override
  public void visit(Literal literal) {
    if(this.inRecordActionItem) {
      try (CloseableSpan debugSpan = TracingHelper
          .createDebugCloseableSpanIfParent("RecordActionSecurityBindingsTreeVisitor#visit#Literal")) {
        Value value = literal.getValue();
        // A literal identifier is a fixed value, so its typed value becomes the binding.
        currentRecordActionSecurityBindingBuilder.setBindingType(RecordActionSecurityBindingValueType.TYPED_VALUE)
            .setIdentifierTypedValue(value.toTypedValue());
      }
    }
  }

  /**
   * Here are the possible cases to check:<br>
   * - LiteralRecordActionReference: This is the action the binding is for<br>
   * - LiteralRecordFieldReference: This is the indexing field of an fv.row index binding<br>
   */
  @Override
  public void visit(LiteralObjectReference literalObjectReference) {
    if(this.inRecordActionItem) {
      try (CloseableSpan debugSpan = TracingHelper
          .createDebugCloseableSpanIfParent("RecordActionSecurityBindingsTreeVisitor#visit#LiteralObjectReference")) {
        if (literalObjectReference instanceof LiteralRecordActionReference) {
          currentRecordActionSecurityBindingBuilder.setActionReference((LiteralRecordActionReference) literalObjectReference);
        } else if (literalObjectReference instanceof LiteralRecordFieldReference) {
          currentRecordActionSecurityBindingBuilder
              .setIndexingFieldReference((LiteralRecordFieldReference) literalObjectReference)
              .setBindingType(RecordActionSecurityBindingValueType.FV_ROW_INDEX);
        }
      }
    }
  }

  /**
   * Build the security binding at the end of the full tree visitor on the current context and add it to the list.
   * Either a list action binding, a typed value binding, an fv.row index binding, or an evaluable binding was created
   * from the traversal.
   *
   * @param recordActionItem the freeform rule
   */
  @Override
  public void postVisitActions(FreeformRule recordActionItem) {
    if(inRecordActionItem && recordActionItem.getId().equals(RECORD_ACTION_ITEM)) {
      // Runs before build so any parameter of a kind no visit handled still becomes an evaluable
      // binding.
      fallbackToEvaluableIfNeeded(recordActionItem);
      try {
        actionSecurityBindings.add(currentRecordActionSecurityBindingBuilder.build());
      } catch(InvalidRecordActionBindingException e) {
        LOG.debug("Unable to build RecordActionSecurityBinding", e);
      } finally {
        // Runs even if build throws, so the next rule starts outside an item with no builder.
        cleanupProperties();
      }
    }
  }

  @Override
  List<String> getRelevantParameterKeywords() {
    return RELEVANT_KEYWORDS;
  }

  /**
   * Sets the builder to an evaluable binding for any relevant parameter tree that is not a literal object reference,
   * variable, select or literal.
   * @param recordActionItem the recordActionItem rule
   */
  private void fallbackToEvaluableIfNeeded(FreeformRule recordActionItem) {
    for(int idx = 0; idx < recordActionItem.getBody().length; idx++) {
      if(recordActionItemParametersToVisit.containsValue(idx)) {
        Tree t = recordActionItem.getBody()[idx];
        // Applied per relevant parameter in body order, so if several qualify the last one is the
        // evaluable kept.
        if(!(t instanceof LiteralObjectReference) && !(t instanceof Variable) && !(t instanceof Select) && !(t instanceof Literal)) {
          currentRecordActionSecurityBindingBuilder.setBindingType(RecordActionSecurityBindingValueType.EVALUABLE);
          currentRecordActionSecurityBindingBuilder.setEvaluable(t);
        }
      }
    }
  }

  private void cleanupProperties() {
    currentRecordActionSecurityBindingBuilder = null;
    inRecordActionItem = false;
  }
}

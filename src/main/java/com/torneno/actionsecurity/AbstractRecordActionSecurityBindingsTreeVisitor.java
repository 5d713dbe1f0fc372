package com.torneno.actionsecurity;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Handlers that are shared by all of the Record Action Binding Tree Visitors.
 */
public abstract class AbstractRecordActionSecurityBindingsTreeVisitor implements TreeVisitor<List<RecordActionSecurityBinding>> {
  /**
   * Bindings from this visitor and from any child results it accepts are gathered here; the list
   * is returned as-is by getResult, so callers see later additions.
   */
  final List<RecordActionSecurityBinding> actionSecurityBindings = new ArrayList<>();

  /**
   * The child visitor is an inner Record Action binding context. Do not add any child visitor results to our action bindings
   * list if the child result had no Record Actions of interest.
   *
   * @param result the result of a child tree
   */
  @Override
  public void visitChildResult(List<RecordActionSecurityBinding> result) {
    // A child list holding only nulls, or an empty list, adds nothing; one holding at least one
    // non-null binding is added in full, nulls included.
    if(result.stream().anyMatch(Objects::nonNull)) {
      actionSecurityBindings.addAll(result);
    }
  }

  /**
   * @return all of the discovered {@link RecordActionSecurityBinding}.
   */
  @Override
  public List<RecordActionSecurityBinding> getResult() {
    return actionSecurityBindings;
  }

  /**
   * What keywords to visit for a Freeform Rule (the parameters we care about for this particular rule). For example,
   * for the recordActionField we care about the style and securityOnDemand parameters. However, for a recordActionItem,
   * we only care about action and identifier parameters.
   * @return the keywords to visit
   */
  abstract List<String> getRelevantParameterKeywords();

  /**
   * Determines the parameter keyword to body indices relations.
   * @param freeformRule the freeform rule
   * @return a map of parameter keywords to their body indices.
   */
  Map<String, Integer> getParameterIndicesToVisit(FreeformRule freeformRule) {
    Map<String, Integer> parameterIndicesToVisit = new HashMap<>();

    // Keyword positions match body positions, so the index stored below is the index into
    // getBody(); a keyword that appears twice keeps its last index.
    String[] keywords = getKeywords(freeformRule);
    List<String> relevantKeywords = getRelevantParameterKeywords();
    for(int idx = 0; idx < keywords.length; idx++) {
      if(relevantKeywords.contains(keywords[idx])) {
        parameterIndicesToVisit.put(keywords[idx], idx);
      }
    }

    return parameterIndicesToVisit;
  }

  String[] getKeywords(FreeformRule freeformRule) {
    // With no args the result is an empty array, so no parameter is visited.
    String[] keywords = new String[0];
    if(freeformRule.getArgs() != null) {
      keywords = freeformRule.getArgs().getKeywords();

      /* Arguments without keywords fall back to the parameter names of the initial rule. */
      if(keywords == null) {
        // The lookup assumes the initial rule's parameter order matches the body order of the
        // call.
        keywords = Arrays.stream(freeformRule.getInitialRule().getParameterIds())
                .map(Id::getKey)
                .toArray(String[]::new);
      }
    }
    return keywords;
  }
}

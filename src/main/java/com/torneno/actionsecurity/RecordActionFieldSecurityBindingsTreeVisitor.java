package com.torneno.actionsecurity;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Visits recordActionField rules and decides whether their record action items need security bindings.
 *
 * E.g. the following rule will have its identifier references ignored.
 * a!recordActionField(action: Student.actions.sign_up, style: type!RECORD_ACTION_MENU, securityOnDemand: true)
 * However, the record reference in the following will not be ignored:
 * a!recordActionField(securityOnDemand: a!and(false), a!recordActionItem(Student.actions.sign_up(Student[fv!row].id)))
 */
public class RecordActionFieldSecurityBindingsTreeVisitor extends AbstractRecordActionSecurityBindingsTreeVisitor {
  /**
   * Both forms count as a record action field, but only the evolved form has its style and
   * securityOnDemand inspected.
   */
  private static final Id UNEVOLVED_RECORD_ACTION_FIELD = new Id(Domain.SYS, "recordActionField");
  private static final Id EVOLVED_RECORD_ACTION_FIELD = new Id(Domain.SYS, "recordActionField_v1");

  private static final Id TRUE_FN = new Id(Domain.FN, "true");
  private static final Id TRUE_FN_NO_DOMAIN = new Id(Domain.DEFAULT, "true");

  private static final String SECURITY_ON_DEMAND_KEY = "securityOnDemand";
  private static final String STYLE_KEY = "style";
  private static final List<String> RELEVANT_FIELD_KEYWORDS = Arrays.asList(SECURITY_ON_DEMAND_KEY, STYLE_KEY);

  /**
   * Compared against the upper-cased literal, so "menu" and "Menu_Icon" both match.
   */
  private static final List<String> RELEVANT_STYLE_KEYWORDS =  Arrays.asList("MENU", "MENU_ICON");

  private boolean usesSecurityOnDemand = false;
  private boolean isRecordActionField = false;

  /**
   * Handles the discovery of recordActionField to determine which context we are in.
   *
   * For recordActionFields we only care about the security on demand parameter for menu or variable styles. In those
   * cases, we do not want to dig deeper for any recordActionField rule or recordActionItem rules.
   *
   * For all other styles, the children are visited for recordActionItem rules.
   */
  @Override
  public void visit(FreeformRule freeformRule) {
    Id ruleId = freeformRule.getId();
    boolean isEvolvedRecordActionField = ruleId.equals(EVOLVED_RECORD_ACTION_FIELD);
    if(isEvolvedRecordActionField) {
      Map<String, Integer> parameterIndicesToVisit = getParameterIndicesToVisit(freeformRule);
      Tree[] body = freeformRule.getBody();
      // A missing style parameter gives null, which is never treated as a menu style, so
      // securityOnDemand is then ignored.
      Tree styleTree = parameterIndicesToVisit.containsKey(STYLE_KEY) ?
              body[parameterIndicesToVisit.get(STYLE_KEY)] : null;
      if(isVariableOrMenuStyle(styleTree)) {
        Tree onDemandTree = parameterIndicesToVisit.containsKey(SECURITY_ON_DEMAND_KEY) ?
                body[parameterIndicesToVisit.get(SECURITY_ON_DEMAND_KEY)] : null;
        // This flag makes createChildVisitor return null, so nothing inside this field is visited
        // for recordActionItems.
        usesSecurityOnDemand = isTrueValueOrFnOnDemand(onDemandTree);
      }
    }
    isRecordActionField = isEvolvedRecordActionField || ruleId.equals(UNEVOLVED_RECORD_ACTION_FIELD);
  }

  /**
   * If the securityOnDemand parameter is set, elide any child trees as they do not contain any relevant record action bindings.
   * Otherwise create a recordActionItem visitor if the current context is a record action field, and a recordActionField
   * visitor if it is not.
   *
   * @param childTreeContext the visitation context
   * @return null if securityOnDemand is used, a recordActionItem visitor if the current context is a record action field,
   * otherwise a recordActionField visitor.
   */
  @Override
  public TreeVisitor<List<RecordActionSecurityBinding>> createChildVisitor(TreeContext childTreeContext) {
    // Skipping children means no bindings are produced for items inside a field that resolves
    // security on demand.
    if (usesSecurityOnDemand) {
      return null;
    } else if (isRecordActionField) {
      return new RecordActionItemSecurityBindingsTreeVisitor();
    }
    // Outside a record action field, keep looking for nested fields with a fresh visitor so state
    // is not shared.
    return new RecordActionFieldSecurityBindingsTreeVisitor();
  }

  /**
   * Reset the properties kept for the current record action field.
   *
   * @param unused the freeform rule
   */
  @Override
  public void postVisitActions(FreeformRule unused) {
    // Reset so a sibling rule visited by this same visitor does not inherit the previous field's
    // state.
    usesSecurityOnDemand = false;
    isRecordActionField = false;
  }

  @Override
  List<String> getRelevantParameterKeywords() {
    return RELEVANT_FIELD_KEYWORDS;
  }

  private boolean isVariableOrMenuStyle(Tree styleTree) {
    // A non-literal style cannot be checked statically, so it is treated as a menu style.
    return styleTree != null && ( !(styleTree instanceof Literal) ||
            RELEVANT_STYLE_KEYWORDS.contains(((Literal)styleTree).getValue().toString().toUpperCase()));
  }

  private boolean isTrueValueOrFnOnDemand(Tree onDemandTree) {
    // A literal whose value is not a boolean is resolved by booleanValue() of the value type.
    boolean isLiteralTrue = onDemandTree instanceof Literal && ((Literal)onDemandTree).getValue().booleanValue();
    boolean isTrueFunction = onDemandTree instanceof FunctionCall &&
            (onDemandTree.getId().equals(TRUE_FN) || onDemandTree.getId().equals(TRUE_FN_NO_DOMAIN));
    // Any other expression may evaluate to true at run time, so it is treated as on demand; an
    // absent (null) tree is neither and counts as not on demand.
    boolean isNotLiteralOrFunction = onDemandTree != null && !(onDemandTree instanceof Literal) && !(onDemandTree instanceof FunctionCall);
    return isLiteralTrue || isTrueFunction || isNotLiteralOrFunction;
  }
}

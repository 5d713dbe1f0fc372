/*
 * Builds a record-action field expression and walks it with
 * RecordActionFieldSecurityBindingsTreeVisitor to get security bindings. It then checks three
 * things: which binding class each identifier shape yields, that every binding survives a
 * dictionary round trip through RecordActionBindingFactory, and which identifier values each
 * binding gives for two sample rows. bindings() supplies the bindings for all three tests, and the
 * position of a binding in its result matches the position of its identifier in IDENTIFIERS.
 */
package com.torneno.actionsecurity;

import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordActionReference;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;

public class RecordActionSecurityBindingsTest {
  private static final Id ACTION_FIELD = new Id(Domain.SYS, "recordActionField_v1");
  private static final Id ACTION_ITEM = new Id(Domain.SYS, "recordActionItem");
  private static final Id CASE_ID = new Id(Domain.LOCAL, "caseId");
  private static final Tree FUNCTION_IDENTIFIER = new FunctionCall(new Id(Domain.FN, "tointeger"), new Literal(Type.STRING.valueOf("9")));
  /**
   * Seven identifier shapes in a fixed order: the fv identifier variable, a field select on the fv
   * row, the literal 5, the local caseId, no identifier at all, a tointeger call, and a rule over
   * caseId. The tests read bindings by index, so reordering this list changes what each assertion
   * checks.
   */
  private static final List<Tree> IDENTIFIERS = Arrays.asList(new Variable(RecordActionSecurityBinding.FV_IDENTIFIER_ID),
      new Select(new Variable(RecordActionSecurityBinding.FV_ROW_ID), new LiteralRecordFieldReference("recordField:cases/f-id")),
      new Literal(Type.INTEGER.valueOf(5L)), new Variable(CASE_ID), null, FUNCTION_IDENTIFIER,
      new FreeformRule(new Id(Domain.DEFAULT, "caseIdOf"), new FreeformRule.Args(new String[] {"case"}), null, new Variable(CASE_ID)));
  /**
   * Two case rows whose f-id values, 1 and 2, are what the row-based bindings must report.
   */
  private static final List<RecordMap> ROWS = List.of(new RecordMap("cases", "f-id", Map.of("f-id", Type.INTEGER.valueOf(1L))),
      new RecordMap("cases", "f-id", Map.of("f-id", Type.INTEGER.valueOf(2L))));

  private static FreeformRule item(int index, Tree identifier) {
    // The action suffix is the list index, so each item names a distinct action.
    LiteralRecordActionReference action = new LiteralRecordActionReference("recordAction:cases/a-" + index);
    if (identifier == null) {
      return new FreeformRule(ACTION_ITEM, new FreeformRule.Args(new String[] {"action"}), null, action);
    }
    // Positional arguments: the keywords come from the rule's parameters.
    return new FreeformRule(ACTION_ITEM, new FreeformRule.Args(null),
        new FreeformRule.Rule(new Id[] {new Id(Domain.SYS, "action"), new Id(Domain.SYS, "identifier")}), action, identifier);
  }

  /** A null securityOnDemand leaves the parameter out. */
  private static List<RecordActionSecurityBinding> bindings(String style, Boolean securityOnDemand) {
    // One action item per identifier, built at the same index.
    Tree[] items = new Tree[IDENTIFIERS.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = item(i, IDENTIFIERS.get(i));
    }
    Tree actions = new FunctionCall(new Id(Domain.FN, "list"), items);
    Tree styleTree = new Literal(Type.STRING.valueOf(style));
    // The keyword names must match the count of positional values that follow them.
    FreeformRule field = securityOnDemand == null
        ? new FreeformRule(ACTION_FIELD, new FreeformRule.Args(new String[] {"actions", "style"}), null, actions, styleTree)
        : new FreeformRule(ACTION_FIELD, new FreeformRule.Args(new String[] {"actions", "style", "securityOnDemand"}), null,
            actions, styleTree, new Literal(Type.BOOLEAN.valueOf(securityOnDemand)));
    // The walk starts from an enclosing column call, so the visitor finds the field below the root
    // rather than at it.
    return new FunctionCall(new Id(Domain.FN, "column"), field).walk(new RecordActionFieldSecurityBindingsTreeVisitor());
  }

  /**
   * Evaluates in a fresh child context with no locals of its own, so caseId resolves through
   * parent. The TypedValue wrappers are unwrapped into a set, which makes order and duplicates
   * irrelevant.
   */
  private static Set<Object> identifierValues(RecordActionSecurityBinding binding, AppianScriptContext parent) {
    return binding.getIdentifiers(ROWS, new AppianScriptContext(null, parent, Map.of()), new EvalPath(), null).stream()
        .map(typedValue -> ((TypedValue) typedValue).getValue()).collect(Collectors.toSet());
  }

  /**
   * With TOOLBAR and on-demand security, every item yields a binding, and the null identifier
   * gives the list-style binding. Menu style with on-demand security yields none, lower-case
   * "menu" included. Menu style without on-demand security, or with the flag absent, yields all
   * seven.
   */
  @Test
  public void anExpressionGivesOneBindingPerItemUnlessSecurityIsOnDemand() {
    assertEquals(List.of(FvIdentifiersActionSecurityBinding.class, FvRowIndexActionSecurityBinding.class,
            TypedValueActionSecurityBinding.class, EvaluableRecordActionSecurityBinding.class, ListActionSecurityBinding.class,
            EvaluableRecordActionSecurityBinding.class, EvaluableRecordActionSecurityBinding.class),
        bindings("TOOLBAR", true).stream().map(Object::getClass).collect(Collectors.toList()));
    assertEquals(List.of(), bindings("menu", true));
    assertEquals(7, bindings("MENU", false).size());
    assertEquals(7, bindings("MENU", null).size());
  }

  /**
   * Each binding's dictionary must rebuild into a binding with an equal dictionary. A dictionary
   * carrying only the LIST_ACTION_NO_IDENTIFIER type rebuilds to null.
   */
  @Test
  public void eachBindingIsRebuiltFromItsDictionary() {
    RecordActionBindingFactory factory = bean(RecordActionBindingFactory.class);
    AppianScriptContext context = new AppianScriptContext(null);
    for (RecordActionSecurityBinding binding : bindings("TOOLBAR", false)) {
      Dictionary dictionary = binding.toDictionary();
      assertEquals(dictionary, factory.fromActionSecurityBindingDictionary(dictionary, context).toDictionary());
    }
    assertNull(factory.fromActionSecurityBindingDictionary(Dictionary.builder()
        .put("bindingType", Type.STRING.valueOf("LIST_ACTION_NO_IDENTIFIER")).build(), context));
  }

  @Test
  public void eachKindOfBindingNamesItsRecordIdentifiers() {
    List<RecordActionSecurityBinding> bindings = bindings("TOOLBAR", false);
    // caseId is bound to 7 in the parent, which binding 3 must pick up.
    AppianScriptContext parent = new AppianScriptContext(null, null, Map.of(CASE_ID, Type.INTEGER.valueOf(7L)));
    // Bindings 0 and 1 read the identifier from each row, giving the f-id values 1 and 2.
    assertEquals(Set.of(1L, 2L), identifierValues(bindings.get(0), parent));
    assertEquals(Set.of(1L, 2L), identifierValues(bindings.get(1), parent));
    assertEquals(Set.of(5L), identifierValues(bindings.get(2), parent));
    assertEquals(Set.of(7L), identifierValues(bindings.get(3), parent));
    // Binding 4 has no identifier and binding 5 wraps the tointeger call; both give no values.
    // Binding 6 is not checked here.
    assertEquals(Set.of(), identifierValues(bindings.get(4), parent));
    assertEquals(Set.of(), identifierValues(bindings.get(5), parent));
    // When caseId holds the list 7, 8 instead of a single integer, binding 3 reports nothing.
    AppianScriptContext listParent = new AppianScriptContext(null, null, Map.of(CASE_ID, Type.INTEGER.listOf().valueOf(List.of(7L, 8L))));
    assertEquals(Set.of(), identifierValues(bindings.get(3), listParent));
  }
}

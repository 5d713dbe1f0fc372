/*
 * Tests the guided UI security calculators and the rules service for one claims record type whose
 * data platform() sets up once. That data is a group, a constant, a live table with two rows, and
 * views and related actions secured for everyone, for group members, or for rows whose status
 * equals the constant. Each calculator answers per item, or in bulk per item and record, for the
 * user that as() sets. The factory is checked to choose the calculator by item type. Broken
 * configurations are checked to fail with an error code that depends on the calculator.
 */
package com.torneno.recordlevelsecurity.service;

import static com.torneno.standin.RlsJson.ALLOW_ALL;
import static com.torneno.standin.RlsJson.MEMBERSHIP_ALL;
import static com.torneno.standin.RlsJson.allowWhen;
import static com.torneno.standin.RlsJson.condition;
import static com.torneno.standin.RlsJson.groups;
import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.write.TxData;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordUiSecurityType;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.GuidedUiSecurityCalculatorFactory;
import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.recordlevelsecurity.service.RecordRowLevelSecurityService;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.standin.CurrentUser;
import com.torneno.standin.StandInConstantService;
import com.torneno.standin.StandInGroups;
import com.torneno.standin.StandInRecordType;
import com.torneno.standin.StandInRecordUi;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.junit.BeforeClass;
import org.junit.Test;

public class GuidedUiSecurityCalculatorsTest {
  /**
   * Alice belongs to group 80, which platform() defines as g-adjusters, so she passes the
   * ADJUSTERS membership filter; Bob belongs to no group.
   */
  private static final CurrentUser.User ALICE = new CurrentUser.User(2L, "alice", Set.of(80L));
  private static final CurrentUser.User BOB = new CurrentUser.User(3L, "bob", Set.of());
  /**
   * These ids match the keys of the two live rows that platform() writes: row 1 has status open
   * and row 2 has status closed.
   */
  private static final PortableTypedValue RECORD_1 = new TypedValue(Type.INTEGER.getTypeId(), 1L);
  private static final PortableTypedValue RECORD_2 = new TypedValue(Type.INTEGER.getTypeId(), 2L);
  private static final StandInRecordUi.Security EVERYONE = new StandInRecordUi.Security(1L, ALLOW_ALL, MEMBERSHIP_ALL);
  private static final StandInRecordUi.Security ADJUSTERS = new StandInRecordUi.Security(2L, ALLOW_ALL, groups("g-adjusters"));
  /**
   * The condition compares status with the constant k-open, which is defined with the value open,
   * so only record 1 passes OPEN's data filter.
   */
  private static final StandInRecordUi.Security OPEN = new StandInRecordUi.Security(3L,
      allowWhen(condition("status", "=", "CONSTANT", "k-open")), MEMBERSHIP_ALL);
  private static final RecordUiSecurityType GUIDED = RecordUiSecurityType.GUIDED;
  /**
   * v-unguided has no security type, and the expected maps below hold no key for it, so the
   * calculators are expected to leave out items that are not GUIDED.
   */
  private static final List<HasRecordUiSecurity> VIEWS = List.of(new StandInRecordUi.View("v-all", EVERYONE, GUIDED),
      new StandInRecordUi.View("v-adjusters", ADJUSTERS, GUIDED), new StandInRecordUi.View("v-open", OPEN, GUIDED),
      new StandInRecordUi.View("v-unguided", ADJUSTERS, null));
  private static final List<HasRecordUiSecurity> ACTIONS = List.of(new StandInRecordUi.RelatedAction("a-open", OPEN, GUIDED),
      new StandInRecordUi.RelatedAction("a-adjusters", ADJUSTERS, GUIDED));
  private static final StandInRecordType CLAIMS = new StandInRecordType("claims", "Claims")
      .withField("id", "integer").withField("status", "string");

  /**
   * Runs once before any test, and everything it defines stays in the shared context. The rules'
   * dependencies are written last, after the views and actions are attached, so the constant that
   * OPEN uses is among those written; the last test reads it back.
   */
  @BeforeClass
  public static void platform() {
    bean(StandInGroups.class).define("g-adjusters", 80L);
    bean(StandInConstantService.class).define("k-open", 9L, "open", Type.STRING.getTypeId());
    TableRef table = AdsSyncTableRefs.getLiveTableRefForRecordType("claims");
    bean(DataClient.class).createTable(table, "id");
    bean(DataClient.class).write(TxData.upsert(table, List.of(Map.of("id", 1L, "status", "open"),
        Map.of("id", 2L, "status", "closed"))));
    VIEWS.forEach(view -> CLAIMS.withView((StandInRecordUi.View) view));
    ACTIONS.forEach(action -> CLAIMS.withRelatedAction((StandInRecordUi.RelatedAction) action));
    bean(RecordRowLevelSecurityService.class).writeExternalDependenciesForRecordRowLevelSecurityPolicies(CLAIMS);
  }

  /**
   * The calculators read the current user while body runs, so every calculation here is wrapped in
   * this call.
   */
  private static <T> T as(CurrentUser.User user, Supplier<T> body) {
    return bean(CurrentUser.class).runAs(user, body);
  }

  private static GuidedUiSecurityCalculator calculatorFor(HasRecordUiSecurity item) {
    return bean(GuidedUiSecurityCalculatorFactory.class).getCalculator(item);
  }

  @Test
  public void recordViewsAndRelatedActionsPerRecordAndUser() {
    GuidedUiSecurityCalculator views = calculatorFor(VIEWS.get(0));
    // Alice on record 1 passes all three views: everyone, her group, and status open. Bob on
    // record 2 passes only v-all, because he has no group and the row's status is closed.
    assertEquals(Map.of("v-all", true, "v-adjusters", true, "v-open", true), as(ALICE, () -> views.calculate(CLAIMS, VIEWS, RECORD_1)));
    assertEquals(Map.of("v-all", true, "v-adjusters", false, "v-open", false), as(BOB, () -> views.calculate(CLAIMS, VIEWS, RECORD_2)));

    GuidedUiSecurityCalculator actions = calculatorFor(ACTIONS.get(0));
    // A bulk key joins the item id and the record id with an underscore. For Bob, a-open passes on
    // record 1 only, because its membership allows all; a-adjusters fails on both records because
    // he has no group.
    assertEquals(Map.of("a-open_1", true, "a-open_2", false, "a-adjusters_1", false, "a-adjusters_2", false),
        as(BOB, () -> actions.bulkCalculate(CLAIMS, ACTIONS, List.of(RECORD_1, RECORD_2))));
    assertEquals(Map.of("v-all_1", true, "v-adjusters_1", true, "v-open_1", true),
        as(ALICE, () -> views.bulkCalculate(CLAIMS, VIEWS, List.of(RECORD_1))));
  }

  @Test
  public void listActionsAreDecidedOnceForTheRecordType() {
    // Alice gets true for l-open although no record is given, so the status condition is not
    // checked per record. Bob fails l-adjusters on membership alone, even with a null record.
    List<HasRecordUiSecurity> listActions = List.of(new StandInRecordUi.ListAction("l-adjusters", ADJUSTERS, GUIDED),
        new StandInRecordUi.ListAction("l-open", OPEN, GUIDED));
    GuidedUiSecurityCalculator calculator = calculatorFor(listActions.get(0));
    assertEquals(Map.of("l-adjusters", true, "l-open", true), as(ALICE, () -> calculator.bulkCalculate(CLAIMS, listActions, List.of())));
    assertEquals(Map.of("l-adjusters", false), as(BOB, () -> calculator.calculate(CLAIMS, listActions.subList(0, 1), null)));
  }

  @Test
  public void theFactoryPicksByItemTypeAndConfigErrorsCarryTheCalculatorsCode() {
    GuidedUiSecurityCalculatorFactory factory = bean(GuidedUiSecurityCalculatorFactory.class);
    // assertSame expects a single calculator bean per kind, reached from either a list of items or
    // a single item.
    assertSame(bean(RecordViewGuidedSecurityCalculator.class), factory.getCalculator(VIEWS));
    assertSame(bean(RecordRelatedActionGuidedSecurityCalculator.class), factory.getCalculator(ACTIONS.get(1)));
    // An item that is neither a view nor an action is expected to get no calculator, and so is the
    // empty list below.
    assertNull(factory.getCalculator(new HasRecordUiSecurity() {
      public String getUniqueIdentifier() {
        return "other";
      }

      public StandInRecordUi.Security getSecurityCfg() {
        return EVERYONE;
      }

      public RecordUiSecurityType getRecordUiSecurityType() {
        return GUIDED;
      }
    }));
    assertNull(factory.getCalculator(List.of()));

    // The data filter text is not valid JSON. Both calculations fail, but the view calculator is
    // expected to report RECORD_CANNOT_DISPLAY and the action calculator
    // RECORD_TYPE_RELATED_ACTION_NOT_FOUND.
    StandInRecordUi.Security broken = new StandInRecordUi.Security(4L, "{broken", MEMBERSHIP_ALL);
    AppianRuntimeException viewError = assertThrows(AppianRuntimeException.class, () -> calculatorFor(VIEWS.get(0))
        .calculate(CLAIMS, List.of(new StandInRecordUi.View("v-broken", broken, GUIDED)), RECORD_1));
    assertEquals(ErrorCode.RECORD_CANNOT_DISPLAY, viewError.getErrorCode());
    AppianRuntimeException actionError = assertThrows(AppianRuntimeException.class, () -> calculatorFor(ACTIONS.get(0))
        .calculate(CLAIMS, List.of(new StandInRecordUi.RelatedAction("a-broken", broken, GUIDED)), RECORD_1));
    assertEquals(ErrorCode.RECORD_TYPE_RELATED_ACTION_NOT_FOUND, actionError.getErrorCode());
  }

  @Test
  public void uiRulesComeFromViewsThenActionsAndTheirConstantsAreWritten() {
    RecordRowLevelSecurityService service = bean(RecordRowLevelSecurityService.class);
    List<RecordRowLevelSecurityRule> rules = service.getRecordUiSecurityRules(CLAIMS);
    // The four views, v-unguided included, come first and the two actions follow, giving six
    // rules. Index 2 is v-open and index 4 is a-open; both use OPEN, so their data filters are
    // equal.
    assertEquals(6, rules.size());
    assertEquals(rules.get(2).getDataFilter().toTypedValue(), rules.get(4).getDataFilter().toTypedValue());
    // platform() defined k-open with the value open, and the rules service is expected to have
    // written it to the constants store.
    List<RlsConstant> written = bean(AdsConstantsService.class).getConstants(List.of("k-open"));
    assertEquals("open", written.get(0).getValue());
    assertEquals(true, service.areConstantsInRecordUiSecurityRules(CLAIMS));
    assertEquals(false, service.areConstantsInRecordUiSecurityRules(new StandInRecordType("plain", "Plain")
        .withView(new StandInRecordUi.View("v", EVERYONE, GUIDED))));
  }
}

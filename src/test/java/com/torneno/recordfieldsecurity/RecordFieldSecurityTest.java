package com.torneno.recordfieldsecurity;

import static com.torneno.standin.TestPlatform.bean;
import static com.torneno.standin.TestPlatform.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.recordfieldsecurity.fn.DoesUserHaveFieldAccessFunctionInternal;
import com.torneno.recordfieldsecurity.service.ServerlessFieldSecurityFactory;
import com.torneno.standin.CurrentUser;
import com.torneno.standin.StandInFeatureToggles;
import com.torneno.standin.StandInGroups;
import com.torneno.standin.StandInRecordSourceField;
import com.torneno.standin.StandInRecordType;
import com.torneno.standin.StandInRecordTypeLookup;
import com.torneno.standin.StandInRelationship;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordFieldSecurityTest {
  /**
   * Alice belongs to group 90, the id that g-hr is defined with below; Bob belongs to no group.
   */
  private static final CurrentUser.User ALICE = new CurrentUser.User(2L, "alice", Set.of(90L));
  private static final CurrentUser.User BOB = new CurrentUser.User(3L, "bob", Set.of());
  private static final String TOGGLE = "ae.record-access-management.recordFieldSecurity";
  /**
   * Membership filter that admits only members of the g-hr group; it is attached to salary.
   */
  private static final String HR_ONLY = json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'GROUPS',"
      + "'config':{'@type':'RecordRowLevelSecurityMembershipGroups','uuids':['g-hr']}}");

  /**
   * Runs once for the class, so these record types and the group stay defined for every test.
   */
  @BeforeClass
  public static void recordTypes() {
    bean(StandInGroups.class).define("g-hr", 90L);
    bean(StandInRecordTypeLookup.class).put(new StandInRecordType("accounts", "Accounts").withField("id", "integer")
        .withField(new StandInRecordSourceField("salary", "double", null, HR_ONLY))
        .withField(new StandInRecordSourceField("bonus", "double", "salary * 0.1", null)));
    bean(StandInRecordTypeLookup.class).put(new StandInRecordType("employees", "Employees").withField("id", "integer")
        .withRelationship(new StandInRelationship("rel-account", "accounts", "account", "id")));
  }

  /**
   * Runs body as user. Checked exceptions from the Callable are rethrown wrapped in
   * IllegalStateException, so the body fits the lambda handed to runAs.
   */
  private static <T> T as(CurrentUser.User user, Callable<T> body) {
    return bean(CurrentUser.class).runAs(user, () -> {
      try {
        return body.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static RecordField field(String recordType, String queryInfo, boolean isValid) {
    // queryInfo is passed for both string arguments; isValid false makes the function reject the
    // field.
    return new RecordField(recordType, new RecordFieldData(recordType, queryInfo, queryInfo, isValid));
  }

  @Test
  public void groupsDecideWhoSeesAFieldAlsoThroughARelationshipUnlessTheToggleIsOff() {
    FieldSecurityService service = bean(FieldSecurityServiceFactory.class).getWithDataStewardPrivilegeChecker();
    assertTrue(as(ALICE, () -> service.isFieldVisibleForLoggedInUser("accounts", "salary")));
    assertFalse(as(BOB, () -> service.isFieldVisibleForLoggedInUser("accounts", "salary")));
    assertTrue(as(BOB, () -> service.isFieldVisibleForLoggedInUser("accounts", "id")));
    // A relationship path resolves to the target field, so salary's group rule also applies
    // through employees.
    assertTrue(as(ALICE, () -> service.isFieldVisibleForLoggedInUser("employees", "rel-account/salary")));
    assertFalse(as(BOB, () -> service.isFieldVisibleForLoggedInUser("employees", "rel-account/salary")));
    // A path whose relationship does not exist is reported visible rather than hidden.
    assertTrue(as(BOB, () -> service.isFieldVisibleForLoggedInUser("employees", "rel-missing/salary")));
    // With the toggle off, even Bob sees salary. The finally block puts the toggle back because it
    // outlives this test.
    bean(StandInFeatureToggles.class).set(TOGGLE, false);
    try {
      assertTrue(as(BOB, () -> service.isFieldVisibleForLoggedInUser("accounts", "salary")));
    } finally {
      bean(StandInFeatureToggles.class).set(TOGGLE, true);
    }
  }

  /**
   * Under the data-steward checker Bob sees bonus, but the precedent variant hides it from him
   * because it is computed from salary, which he cannot see. Alice, who can see salary, sees bonus
   * there too. The serverless factory shows salary even to Bob.
   */
  @Test
  public void aQueryTimeCustomFieldOnAHiddenFieldIsHiddenOnlyByThePrecedentService() {
    FieldSecurityServiceFactory factory = bean(FieldSecurityServiceFactory.class);
    assertTrue(as(BOB, () -> factory.getWithDataStewardPrivilegeChecker().isFieldVisibleForLoggedInUser("accounts", "bonus")));
    assertFalse(as(BOB, () -> factory.getWithPrecedentQtcfValidation(false).isFieldVisibleForLoggedInUser("accounts", "bonus")));
    assertTrue(as(ALICE, () -> factory.getWithPrecedentQtcfValidation(false).isFieldVisibleForLoggedInUser("accounts", "bonus")));
    assertTrue(as(BOB, () -> new ServerlessFieldSecurityFactory().getWithPrecedentQtcfValidation(false)
        .isFieldVisibleForLoggedInUser("accounts", "salary")));
  }

  @Test
  public void theFunctionAnswersForOneFieldAndForAnArray() {
    Function function = bean(FunctionSupplier.class).get(DoesUserHaveFieldAccessFunctionInternal.FN_ID);
    AppianScriptContext context = new AppianScriptContext(null);
    Value salary = Type.RECORD_FIELD.valueOf(field("accounts", "salary", true));
    // One field in gives one boolean out, decided by the calling user.
    assertEquals(false, as(BOB, () -> function.eval(new EvalPath(), new Value[] {salary}, context)).getValue());
    assertEquals(true, as(ALICE, () -> function.eval(new EvalPath(), new Value[] {salary}, context)).getValue());
    Value bonus = Type.RECORD_FIELD.valueOf(field("accounts", "bonus", true));
    // With the extra true argument, bonus is reported hidden from Bob, matching the precedent
    // service above.
    assertEquals(false, as(BOB, () -> function.eval(new EvalPath(), new Value[] {bonus, Type.BOOLEAN.valueOf(true)}, context)).getValue());
    // A list in gives a list out in the same order; a field of an unknown record type comes out
    // false.
    Value fields = Type.RECORD_FIELD.listOf().valueOf(new RecordField[] {field("accounts", "id", true),
        field("accounts", "salary", true), field("unknown", "x", true)});
    assertEquals(List.of(true, false, false), as(BOB, () -> function.eval(new EvalPath(), new Value[] {fields}, context)).getValue());
    assertEquals(false, as(BOB, () -> function.eval(new EvalPath(), new Value[] {Type.RECORD_FIELD.valueOf(field("unknown", "x", true))},
        context)).getValue());

    // A field marked invalid raises an error with QUERY_VALIDATOR_INVALID_FIELD instead of giving
    // a false answer.
    AppianRuntimeException invalid = assertThrows(AppianRuntimeException.class, () -> function.eval(new EvalPath(),
        new Value[] {Type.RECORD_FIELD.valueOf(field("accounts", "nope", false))}, context));
    assertEquals(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, invalid.getErrorCode());
  }
}

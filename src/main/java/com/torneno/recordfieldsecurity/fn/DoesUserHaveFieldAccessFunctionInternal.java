/*
 * Exposes a system-domain expression function that reports whether the logged-in user may see one
 * record field or each of several. eval picks a FieldSecurityService from the injected factory,
 * using the optional second argument to choose. It then dispatches on the runtime type of the
 * devariant'd first argument. An array goes to areFieldsVisibleForLoggedInUser and yields a list
 * of flags. A single field goes to isFieldVisibleForLoggedInUser and yields one flag. Any other
 * input type leaves the result false.
 */
package com.torneno.recordfieldsecurity.fn;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.apache.log4j.Logger;

public final class DoesUserHaveFieldAccessFunctionInternal extends Function {

    private static final Logger LOG = Logger.getLogger(DoesUserHaveFieldAccessFunctionInternal.class);

    public static final String FN_NAME = "doesUserHaveFieldAccessInternal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final long serialVersionUID = 1L;

    /**
     * Keyword names for the two parameters, in positional order: the field input first, the
     * precedent-security flag second.
     */
    private final static String[] KEYWORDS = {"fields", "considerPrecedentSecurity"};

    /**
     * Transient, so Java serialization of the function object does not carry it; it is set only in
     * the constructor.
     */
    private final transient FieldSecurityServiceFactory fieldSecurityServiceFactory;

    public DoesUserHaveFieldAccessFunctionInternal(final FieldSecurityServiceFactory fieldSecurityServiceFactory) {
        this.fieldSecurityServiceFactory = fieldSecurityServiceFactory;
        setKeywords(KEYWORDS);
    }

    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context)
            throws ScriptException {
        check(value, 1, 2);

        Value input = Devariant.devariant(value[0]);
        // With only one argument the flag is false, so the data-steward privilege checker variant
        // of the service is used.
        boolean considerPrecedentSecurity = value.length > 1 && value[1].booleanValue();

        Object result = false;

        FieldSecurityService fieldSecurityService = considerPrecedentSecurity ?
                fieldSecurityServiceFactory.getWithPrecedentQtcfValidation(false) :
                fieldSecurityServiceFactory.getWithDataStewardPrivilegeChecker();

        // For an array, the service checks validity per element after fetching that element's
        // record type, and lookup failures become false entries rather than exceptions.
        if (input.getValue() instanceof RecordField[] recordFields) {
            result = fieldSecurityService.areFieldsVisibleForLoggedInUser(recordFields);
        } else if (input.getValue() instanceof RecordField recordField) {
            RecordFieldData recordFieldData = recordField.getRecordFieldData();
            // An invalid single field raises an error instead of returning false, before any
            // record type lookup.
            if (!recordFieldData.isValid()) {
                throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, recordFieldData.getQueryInfo());
            }
            try {
                result = fieldSecurityService.isFieldVisibleForLoggedInUser(recordField.getRecordTypeUuid(),
                        recordFieldData.getQueryInfo());
            } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                // An unreadable or missing record type is treated as not visible
                LOG.debug(String.format("Failed to find the record type definition [uuid=%s] while calculating record field security",
                        recordField.getRecordTypeUuid()));
                result = false;
            }
        }
        // result is either a Boolean or a List<Boolean> and is converted into an expression Value
        // in the caller's session.
        return Value.valueOf(context.getSession(), result);
    }
}

// Stand-in for the platform's conversion of a custom field's expression into a query selection: the
// selection holds the record type's fields that the expression names; when the logged-in user may not
// see one of them (unless field security is overridden), nothing can be selected.
package com.torneno.standin;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.customfields.CustomFieldExpressionTreeToQueryConverter;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.selection.NoopQuerySelection;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;

public class StandInCustomFieldQueries implements CustomFieldExpressionTreeToQueryConverter {
  private final ObjectProvider<FieldSecurityServiceFactory> fieldSecurity;

  public StandInCustomFieldQueries(ObjectProvider<FieldSecurityServiceFactory> fieldSecurity) {
    this.fieldSecurity = fieldSecurity;
  }

  @Override
  public QuerySelectionNode buildQuerySelectionNode(SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, ReadOnlyRecordSourceField customField,
      boolean overrideRecordFieldSecurity) {
    List<String> precedents = recordType.getRecordFieldsReadOnly().stream().map(ReadOnlyRecordSourceField::getUuid)
        .filter(uuid -> Pattern.compile("\\b" + Pattern.quote(uuid) + "\\b").matcher(customField.getCustomFieldExpr()).find())
        .collect(Collectors.toList());
    FieldSecurityService security = fieldSecurity.getObject().getWithDataStewardPrivilegeChecker();
    for (String precedent : precedents) {
      try {
        if (!overrideRecordFieldSecurity && !security.isFieldVisibleForLoggedInUser(recordType.getUuid(), precedent)) {
          return new NoopQuerySelection();
        }
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        return new NoopQuerySelection();
      }
    }
    return new QuerySelectionNode(precedents);
  }
}

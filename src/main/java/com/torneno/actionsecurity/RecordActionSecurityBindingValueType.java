package com.torneno.actionsecurity;

/**
 * How a record action item gives the identifier of the record its action runs on.
 */
public enum RecordActionSecurityBindingValueType {
  /**
   * Constant names are stored as strings in binding dictionaries, so renaming one changes stored
   * data.
   */
  EVALUABLE, FV_IDENTIFIERS, FV_ROW_INDEX, LIST_ACTION_NO_IDENTIFIER, TYPED_VALUE
}

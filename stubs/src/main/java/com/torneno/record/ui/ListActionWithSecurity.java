// Stand-in for the platform's list action that can carry security.
package com.torneno.record.ui;

public interface ListActionWithSecurity extends HasRecordUiSecurity {
}

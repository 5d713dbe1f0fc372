// Stand-in for the platform's related action that can carry security.
package com.torneno.record.ui;

public interface RelatedActionWithSecurity extends HasRecordUiSecurity {
}

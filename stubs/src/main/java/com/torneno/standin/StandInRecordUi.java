// Stand-in for the platform's record UI items: record views, related actions and list actions, each
// with its unique identifier, its security config and its kind of UI security.
package com.torneno.standin;

import com.torneno.core.expr.portable.cdt.RecordUiSecurityType;
import com.torneno.record.domain.ReadOnlyDetailViewCfg;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.ui.ListActionWithSecurity;
import com.torneno.record.ui.RelatedActionWithSecurity;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;

public final class StandInRecordUi {
  private StandInRecordUi() {
  }

  public record Security(Long getId, String getDataFilter, String getMembershipFilter)
      implements ReadOnlyRecordTypeBaseSecurity {
  }

  public record View(String getUniqueIdentifier, ReadOnlyRecordTypeBaseSecurity getSecurityCfg,
      RecordUiSecurityType getRecordUiSecurityType) implements ReadOnlyDetailViewCfg {
  }

  public record RelatedAction(String getUniqueIdentifier, ReadOnlyRecordTypeBaseSecurity getSecurityCfg,
      RecordUiSecurityType getRecordUiSecurityType) implements ReadOnlyRecordAction, RelatedActionWithSecurity {
  }

  public record ListAction(String getUniqueIdentifier, ReadOnlyRecordTypeBaseSecurity getSecurityCfg,
      RecordUiSecurityType getRecordUiSecurityType) implements ReadOnlyRecordAction, ListActionWithSecurity {
  }
}

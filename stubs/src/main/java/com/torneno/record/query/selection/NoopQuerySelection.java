// Stand-in for the platform's query selection that selects nothing.
package com.torneno.record.query.selection;

import java.util.List;

public class NoopQuerySelection extends QuerySelectionNode {
  public NoopQuerySelection() {
    super(List.of());
  }
}

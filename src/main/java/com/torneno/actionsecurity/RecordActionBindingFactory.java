package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;

/**
 * Rebuilds a record action security binding from its stored dictionary.
 */
public interface RecordActionBindingFactory {
  /**
   * Implementations may return null when the dictionary cannot be turned into a binding.
   */
  RecordActionSecurityBinding fromActionSecurityBindingDictionary(Dictionary actionSecurityBindingDictionary,
      AppianScriptContext context);
}

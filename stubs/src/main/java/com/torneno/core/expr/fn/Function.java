// Stand-in for the expression engine's function: its keyword (named parameter) names, an arity
// check, and its evaluation.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
  private String[] keywords = new String[0];

  protected void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  public String[] getKeywords() {
    return keywords;
  }

  protected void check(Value[] args, int min, int max) throws ScriptException {
    if (args.length < min || args.length > max) {
      throw new ScriptException(String.format("%s takes %d to %d arguments, got %d", getClass().getSimpleName(), min,
          max, args.length));
    }
  }

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;
}

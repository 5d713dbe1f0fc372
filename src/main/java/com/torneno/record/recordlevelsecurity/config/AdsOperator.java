package com.torneno.record.recordlevelsecurity.config;

/**
 * An operator of a data condition that builds the condition from its target and value.
 */
public interface AdsOperator<T, R> {
  /**
   * value is a plain Object, which the operator reads for its target.
   */
  R convert(T target, Object value);
}

package com.torneno.record.recordlevelsecurity.config;

/**
 * A part of a row-level security config that checks itself and converts into a filter or criteria.
 */
public interface RecordSecurityConfigType<T> {
  T convert();

  /**
   * Checks nothing by default and returns itself, so calls can chain into convert().
   */
  default RecordSecurityConfigType<T> validate() {
    return this;
  }
}

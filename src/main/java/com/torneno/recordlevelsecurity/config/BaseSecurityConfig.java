/*
 * Abstract base for security configs whose convert produces a value of type T.
 */
package com.torneno.recordlevelsecurity.config;

import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;

public abstract class BaseSecurityConfig<T> implements RecordSecurityConfigType<T> {

    @Override
    public abstract T convert();
}

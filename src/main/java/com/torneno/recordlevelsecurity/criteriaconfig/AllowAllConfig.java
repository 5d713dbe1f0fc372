/*
 * Data criteria config for allow-all; its convert returns null instead of a criteria object.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.recordlevelsecurity.config.BaseSecurityConfig;

public class AllowAllConfig extends BaseSecurityConfig<Criteria> {
    @Override
    public Criteria convert() {
        return null;
    }
}

/*
 * Builds the extra option maps sent with record reads and writes, and includes the branch id when
 * one is given.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.record.query.AdsQueryOptionsGenerator;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class RecordLevelSecurityQueryOptionsGenerator implements AdsQueryOptionsGenerator {
    @Override
    public Map<String, Object> generateOptionsForRead(Long branchId) {
        // Without a branch id, reads get null rather than an empty map.
        if (branchId != null) {
            ImmutableMap.Builder<String, Object> optionsBuilder = new ImmutableMap.Builder<>();
            optionsBuilder.put("branchId", branchId);
            return optionsBuilder.build();
        }
        return null;
    }

    @Override
    public Map<String, Object> generateOptionsForWrite(Long branchId) {
        ImmutableMap.Builder<String, Object> optionsBuilder = new ImmutableMap.Builder<>();
        // Writes always carry this flag, so a null branch id still yields a one-entry map.
        optionsBuilder.put("skipSecPolicyValidate", true);
        if (branchId != null) {
            optionsBuilder.put("branchId", branchId);
        }
        return optionsBuilder.build();
    }
}

/*
 * Copies read-only record security configurations into designer DTO objects, one DTO per input,
 * each built with the shared TypeService. The list form keeps each rule's own active flag and
 * order index. The two single-item forms mark the DTO active and set no order index. A null input
 * gives null from every form.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.RecordSecurityCfgToDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class RecordSecurityCfgToDtoConverterImpl implements RecordSecurityCfgToDtoConverter {
    private final TypeService typeService;

    public RecordSecurityCfgToDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    @Override
    public List<DesignerDtoRecordRowLevelSecurityCfg> convert(List<ReadOnlyRecordLevelSecurity> recordRowLevelSecurityCfgs) {
        // Spring's isEmpty covers both null and an empty list, so either one returns null rather
        // than an empty list, and callers must handle null.
        if (CollectionUtils.isEmpty(recordRowLevelSecurityCfgs)) {
            return null;
        }
        // Null entries are skipped, so the result can be shorter than the input; input order is
        // kept.
        return recordRowLevelSecurityCfgs.stream()
                .filter(Objects::nonNull)
                .map(cfg -> {
                    DesignerDtoRecordRowLevelSecurityCfg dto = new DesignerDtoRecordRowLevelSecurityCfg(typeService);
                    dto.setId(cfg.getId());
                    dto.setUuid(cfg.getUuid());
                    dto.setDataFilter(cfg.getDataFilter());
                    dto.setMembershipFilter(cfg.getMembershipFilter());
                    dto.setIsActive(cfg.getIsActive());
                    dto.setOrderIdx(cfg.getOrderIdx());
                    return dto;
                }).collect(Collectors.toList());
    }

    @Override
    public DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordLevelSecurity recordLevelSecurityCfg) {
        if (null == recordLevelSecurityCfg) {
            return null;
        }
        DesignerDtoRecordRowLevelSecurityCfg dto = new DesignerDtoRecordRowLevelSecurityCfg(typeService);
        dto.setId(recordLevelSecurityCfg.getId());
        dto.setUuid(recordLevelSecurityCfg.getUuid());
        dto.setDataFilter(recordLevelSecurityCfg.getDataFilter());
        dto.setMembershipFilter(recordLevelSecurityCfg.getMembershipFilter());
        // A single configuration gets no order index here and is always marked active, whatever
        // its own active flag says.
        dto.setIsActive(true);
        return dto;
    }

    @Override
    public DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordTypeBaseSecurity recordUiSecurityCfg) {
        if (null == recordUiSecurityCfg) {
            return null;
        }
        DesignerDtoRecordRowLevelSecurityCfg dto = new DesignerDtoRecordRowLevelSecurityCfg(typeService);
        // The uuid is not copied for this kind of configuration, only the id and the two filters.
        dto.setId(recordUiSecurityCfg.getId());
        dto.setDataFilter(recordUiSecurityCfg.getDataFilter());
        dto.setMembershipFilter(recordUiSecurityCfg.getMembershipFilter());
        dto.setIsActive(true);
        return dto;
    }
}

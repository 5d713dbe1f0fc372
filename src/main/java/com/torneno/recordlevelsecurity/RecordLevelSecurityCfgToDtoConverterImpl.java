/*
 * Copies each stored record-level security config into a designer DTO, field by field, for a whole
 * list of configs.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.RecordLevelSecurityCfgToDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class RecordLevelSecurityCfgToDtoConverterImpl implements RecordLevelSecurityCfgToDtoConverter {

  private final TypeService typeService;

  public RecordLevelSecurityCfgToDtoConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }


  @Override
  public List<DesignerDtoRecordRowLevelSecurityCfg> convert(List<ReadOnlyRecordLevelSecurity> recordRowLevelSecurityCfgs) {
    // Null or empty input returns null, not an empty list; a list holding only nulls yields an
    // empty list instead.
    if (CollectionUtils.isEmpty(recordRowLevelSecurityCfgs)) {
      return null;
    }

    // Null entries are dropped, so [cfg, null] produces a one-element list, and output order
    // follows input order.
    return recordRowLevelSecurityCfgs.stream()
        .filter(cfg -> cfg != null)
        .map(cfg -> {
          // Each DTO is built with the shared type service.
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
}

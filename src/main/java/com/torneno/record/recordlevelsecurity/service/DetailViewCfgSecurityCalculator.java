package com.torneno.record.recordlevelsecurity.service;

/**
 * The guided UI security of record views.
 */
public interface DetailViewCfgSecurityCalculator extends GuidedUiSecurityCalculator {
}

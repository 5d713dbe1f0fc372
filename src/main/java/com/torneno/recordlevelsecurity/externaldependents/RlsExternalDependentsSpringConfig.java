/*
 * Declares a Spring bean exposing AdsConstantsServiceImpl as the AdsConstantsService, built from
 * the injected DataClientSingletonSupplier.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;

import org.springframework.context.annotation.Bean;

public class RlsExternalDependentsSpringConfig {

  @Bean
  public AdsConstantsService adsConstantsService(DataClientSingletonSupplier dataClientSingletonSupplier) {
    return new AdsConstantsServiceImpl(dataClientSingletonSupplier);
  }
}

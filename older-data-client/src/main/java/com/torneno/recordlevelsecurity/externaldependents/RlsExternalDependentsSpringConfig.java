/*
 * Declares two Spring beans that share the injected DataClientSingletonSupplier: the RlsConstant
 * schema, which also takes the security context, and the ADS-backed AdsConstantsService.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.torneno.security.auth.SpringSecurityContext;

import org.springframework.context.annotation.Bean;

public  class RlsExternalDependentsSpringConfig {
  @Bean
  public RlsConstantsSchema rlsConstantsSchema(DataClientSingletonSupplier dataClientSingletonSupplier,
                                               SpringSecurityContext springSecurityContext) {
    return new RlsConstantsSchema(dataClientSingletonSupplier, springSecurityContext);
  }

  /**
   * Each call builds a new AdsConstantsServiceImpl, which calls get on the supplier in its
   * constructor.
   */
  @Bean
  public AdsConstantsService adsConstantsService(DataClientSingletonSupplier dataClientSingletonSupplier) {
    return new AdsConstantsServiceImpl(dataClientSingletonSupplier);
  }
}

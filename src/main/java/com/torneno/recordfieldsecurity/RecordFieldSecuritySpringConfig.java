/*
 * Spring configuration for record field security: it registers a feature toggle, builds the field
 * access function from the injected FieldSecurityServiceFactory, and exposes that function through
 * a FunctionSupplier. Spring passes the function bean into recordFieldSecurityFunctions.
 */
package com.torneno.recordfieldsecurity;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.recordfieldsecurity.fn.DoesUserHaveFieldAccessFunctionInternal;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordFieldSecuritySpringConfig {

  @Bean
  public FeatureToggleDefinition recordFieldSecurityFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.recordFieldSecurity", true);
  }

  @Bean
  public FunctionSupplier recordFieldSecurityFunctions(
      DoesUserHaveFieldAccessFunctionInternal doesUserHaveFieldAccessFunction
  ){
    // The supplier holds exactly one function, keyed by its FN_ID; ImmutableMap.of rejects null
    // keys and values, so a null injected function fails here.
    ImmutableMap<Id, Function> fns = ImmutableMap.of(
      DoesUserHaveFieldAccessFunctionInternal.FN_ID, doesUserHaveFieldAccessFunction
    );

    return new FunctionSupplier(fns);
  }

  @Bean
  public DoesUserHaveFieldAccessFunctionInternal doesUserHaveFieldAccessFunctionInternal(
      FieldSecurityServiceFactory fieldSecurityServiceFactory
  ){
    return new DoesUserHaveFieldAccessFunctionInternal(
        fieldSecurityServiceFactory
    );
  }
}

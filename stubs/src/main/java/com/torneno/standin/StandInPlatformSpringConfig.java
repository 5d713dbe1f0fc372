// Stand-in for the platform's Spring beans that the security component is handed.
package com.torneno.standin;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StandInPlatformSpringConfig {
  @Bean
  public StandInTypeService typeService() {
    return new StandInTypeService();
  }

  @Bean
  public StandInRecordTypeLookup replicatedRecordTypeLookup() {
    return new StandInRecordTypeLookup();
  }
}

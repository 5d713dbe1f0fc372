// Stand-in for the platform that loads the security component: starts its Spring context with the
// platform's stand-in beans and the component's configurations.
package com.torneno.standin;

import com.torneno.recordlevelsecurity.RecordLevelSecuritySpringConfig;
import com.torneno.recordlevelsecurity.externaldependents.RlsExternalDependentsSpringConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class PlatformExample {
  private PlatformExample() {
  }

  public static AnnotationConfigApplicationContext start() {
    return new AnnotationConfigApplicationContext(StandInPlatformSpringConfig.class,
        RecordLevelSecuritySpringConfig.class, RlsExternalDependentsSpringConfig.class);
  }
}

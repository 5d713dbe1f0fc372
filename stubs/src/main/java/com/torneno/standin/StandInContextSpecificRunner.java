// Stand-in for the platform's runner: runs code as the administrator and restores the user after.
package com.torneno.standin;

import com.torneno.record.service.ContextSpecificRunner;

import java.util.function.Supplier;

public class StandInContextSpecificRunner implements ContextSpecificRunner {
  private final CurrentUser currentUser;

  public StandInContextSpecificRunner(CurrentUser currentUser) {
    this.currentUser = currentUser;
  }

  @Override
  public <T> T run(Supplier<T> supplier) {
    return currentUser.runAs(CurrentUser.ADMINISTRATOR, supplier);
  }

  @Override
  public void runVoid(Runnable runnable) {
    run(() -> {
      runnable.run();
      return null;
    });
  }
}

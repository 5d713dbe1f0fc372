// Stand-in for the platform's runner of code in another user context.
package com.torneno.record.service;

import java.util.function.Supplier;

public interface ContextSpecificRunner {
  <T> T run(Supplier<T> supplier);

  void runVoid(Runnable runnable);
}

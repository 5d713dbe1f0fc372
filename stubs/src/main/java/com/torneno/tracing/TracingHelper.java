// Stand-in for the platform's static tracing helper: spans are named, logged at debug level, and close.
package com.torneno.tracing;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public final class TracingHelper {
  private static final Logger LOG = Logger.getLogger(TracingHelper.class);

  private TracingHelper() {
  }

  public static CloseableSpan createDebugCloseableSpan(String name) {
    LOG.debug("span start " + name);
    return () -> LOG.debug("span end " + name);
  }

  public static CloseableSpan createDebugCloseableSpanIfParent(String name) {
    return createDebugCloseableSpan(name);
  }

  public static <T> T traceDebug(String name, Supplier<T> body) {
    try (CloseableSpan span = createDebugCloseableSpan(name)) {
      return body.get();
    }
  }
}

// Stand-in for the platform's tracer: spans that close, tags logged at debug level.
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

import org.apache.log4j.Logger;

public class SafeTracer {
  private static final Logger LOG = Logger.getLogger(SafeTracer.class);

  public CloseableSpan createDebugCloseableSpanIfParent(String name) {
    return TracingHelper.createDebugCloseableSpanIfParent(name);
  }

  public CloseableSpan createDebugCloseableSpanIfParent(String name, String configName) {
    return TracingHelper.createDebugCloseableSpanIfParent(configName + ":" + name);
  }

  public void setTag(AllowedStringTags tag, String value) {
    LOG.debug("tag " + tag + "=" + value);
  }

  public void setTag(String tag, int value) {
    LOG.debug("tag " + tag + "=" + value);
  }
}

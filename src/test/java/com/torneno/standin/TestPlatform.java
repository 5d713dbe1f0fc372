package com.torneno.standin;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's Spring context, started once for all tests, and JSON written with short type names.
 */
public final class TestPlatform {
  /**
   * Built once, when this class first loads, and shared by every bean call.
   */
  public static final AnnotationConfigApplicationContext CONTEXT = PlatformExample.start();

  private TestPlatform() {
  }

  public static <T> T bean(Class<T> type) {
    return CONTEXT.getBean(type);
  }

  /** Single quotes become double quotes; "@type":"X" names the record types' namespace. */
  public static String json(String text) {
    // The lookahead skips names that already start with "{", so they are not prefixed twice.
    return text.replace('\'', '"').replaceAll("\"@type\":\"(?!\\{)", "\"@type\":\"{urn:torneno:records}");
  }
}

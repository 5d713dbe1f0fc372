/*
 * Unchecked base exception that only passes a message, and optionally a cause, to
 * RuntimeException, so callers need not declare it.
 */
package com.torneno.recordlevelsecurity;

public class SecurityExternalDependencyRuntimeException extends RuntimeException {
    public SecurityExternalDependencyRuntimeException(String message, Exception e) {
        super(message, e);
    }

    public SecurityExternalDependencyRuntimeException(String message) {
        super(message);
    }
}

/*
 * A narrower unchecked subtype of SecurityExternalDependencyRuntimeException with the same two
 * constructors, so callers can catch this case apart from its parent.
 */
package com.torneno.recordlevelsecurity;

public class SecurityConstantDependencyRuntimeException extends SecurityExternalDependencyRuntimeException {
    public SecurityConstantDependencyRuntimeException(String message, Exception e) {
        super(message, e);
    }

    public SecurityConstantDependencyRuntimeException(String message) {
        super(message);
    }
}

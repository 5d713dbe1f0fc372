/*
 * Unchecked exception carrying only a message about an invalid binding.
 */
package com.torneno.actionsecurity;

public class InvalidRecordActionBindingException extends RuntimeException {
    public InvalidRecordActionBindingException(String message) {
        super(message);
    }
}

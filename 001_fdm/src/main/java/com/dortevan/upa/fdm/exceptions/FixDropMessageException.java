/*
 * Signals that a message should be dropped, as a FixDomainException subtype.
 */
package com.dortevan.upa.fdm.exceptions;

public class FixDropMessageException extends FixDomainException {
    public FixDropMessageException(String message) {
        super(message);
    }
}

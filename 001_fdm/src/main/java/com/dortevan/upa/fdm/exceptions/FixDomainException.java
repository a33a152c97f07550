package com.dortevan.upa.fdm.exceptions;

/**
 * General exceptions for this FIX domain model class.
 */
public class FixDomainException extends Exception {
    public FixDomainException() {
        super("Something went wrong in the FIX Data Model classes");
    }

    public FixDomainException(String message) {
        super(message);
    }
}

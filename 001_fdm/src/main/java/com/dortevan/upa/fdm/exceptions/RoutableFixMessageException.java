package com.dortevan.upa.fdm.exceptions;

/**
 * Exceptions in RoutableFixMessages for whatever reason that might be
 */
public class RoutableFixMessageException extends FixDomainException {
    public RoutableFixMessageException() {
        super("Unable to retrieve message from Factory");
    }

    public RoutableFixMessageException(String message) {
        super(message);
    }

}

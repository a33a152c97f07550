package com.dortevan.upa.fdm.exceptions;

/**
 * Something went wrong in the FIX encoder classes
 */
public class FixEncoderException extends FixDomainException {
    public FixEncoderException() {
        super("Unable to retrieve encoder from Factory");
    }

    public FixEncoderException(String message) {
        super(message);
    }

}

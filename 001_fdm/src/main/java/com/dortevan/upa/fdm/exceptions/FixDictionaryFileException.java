/*
 * Signals a FIX dictionary file problem as a FixDomainException subtype.
 */
package com.dortevan.upa.fdm.exceptions;

public class FixDictionaryFileException extends FixDomainException {
    public FixDictionaryFileException(String message) {
        super(message);
    }
}

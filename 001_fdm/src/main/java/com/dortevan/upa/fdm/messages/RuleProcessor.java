package com.dortevan.upa.fdm.messages;

/**
 * Interface to allow operation specific rules to be run over the system and some specific checking to be performed
 *
 */

public interface RuleProcessor {

    /** This is called when a message is sent or received, accepts or rejects a message
     * @param tagContainer this should be checked for validity
     * @return true if message is deemed to be OK otherwise false
     */
    boolean processMessage(FixTagContainer tagContainer);
}

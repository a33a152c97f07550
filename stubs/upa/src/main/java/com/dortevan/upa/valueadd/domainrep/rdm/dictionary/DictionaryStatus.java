/* Stand-in for the UPA library (written from the project's calls): dictionary status. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

import com.dortevan.upa.codec.State;

/**
 * A dictionary status (e.g. a request reject).
 */
public interface DictionaryStatus extends DictionaryMsg
{
    /** Sets HAS_STATE. */
    void applyHasState();

    /** @return the message's own state */
    State state();
}

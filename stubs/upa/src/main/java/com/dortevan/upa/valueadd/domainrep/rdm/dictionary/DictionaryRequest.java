/* Stand-in for the UPA library (written from the project's calls): dictionary request. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

import com.dortevan.upa.codec.Buffer;

/**
 * A dictionary request: name, service id and verbosity (NORMAL after clear()) in the request key.
 */
public interface DictionaryRequest extends DictionaryMsg
{
    /** @return the message's own dictionary name Buffer */
    Buffer dictionaryName();

    /** @return the service id */
    int serviceId();

    /** @param id the service id */
    void serviceId(int id);

    /** @return the verbosity */
    int verbosity();
}

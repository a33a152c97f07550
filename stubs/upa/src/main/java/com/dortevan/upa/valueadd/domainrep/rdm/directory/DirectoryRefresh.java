/* Stand-in for the UPA library (written from the project's calls): a provider's source directory refresh. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

import com.dortevan.upa.codec.State;

import java.util.List;

/**
 * A directory refresh: state, filter and the services.
 */
public interface DirectoryRefresh extends DirectoryMsg
{
    /** Marks the refresh as solicited. */
    void applySolicited();

    /** @return the state */
    State state();

    /** @param filter the Directory.ServiceFilterFlags bits present */
    void filter(long filter);

    /** @return the services */
    List<Service> serviceList();
}

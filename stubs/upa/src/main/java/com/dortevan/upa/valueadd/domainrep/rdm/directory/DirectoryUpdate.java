/* Stand-in for the UPA library (written from the project's calls): a provider's source directory update. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

import java.util.List;

/**
 * A directory update: filter and the changed services.
 */
public interface DirectoryUpdate extends DirectoryMsg
{
    /** Marks the filter as present. */
    void applyHasFilter();

    /** @param filter the Directory.ServiceFilterFlags bits present */
    void filter(long filter);

    /** @return the services */
    List<Service> serviceList();
}

/* Stand-in for the UPA library (written from the project's calls): a consumer's source directory request. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

/**
 * A directory request for all services; the filter holds Directory.ServiceFilterFlags bits.
 */
public interface DirectoryRequest extends DirectoryMsg
{
    /** @return the filter */
    long filter();

    /** @param filter the filter */
    void filter(long filter);
}

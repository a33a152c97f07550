/* Stand-in for the UPA library (written from the project's calls): factory of source directory messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

/**
 * Creates directory messages (each can be cast to {@link DirectoryRequest}, {@link DirectoryRefresh} and
 * {@link DirectoryUpdate}) and services.
 */
public final class DirectoryMsgFactory
{
    private DirectoryMsgFactory()
    {
    }

    /** @return a new, clear directory message */
    public static DirectoryMsg createMsg()
    {
        return new DirectoryMsgImpl();
    }

    /** @return a new, clear service */
    public static Service createService()
    {
        return new Service();
    }
}

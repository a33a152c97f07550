/* Stand-in for the UPA library (written from the project's calls): options for binding a listening socket. */
package com.dortevan.upa.transport;

/**
 * Options of {@link Transport#bind}: the port to listen on (as text) and, optionally, the interface.
 * The buffer, fragment, version and protocol settings are accepted and not used.
 */
public class BindOptions
{
    private String interfaceName;
    private String serviceName;

    BindOptions()
    {
    }

    /**
     * @param name the interface (host name or address) to listen on; absent means all interfaces
     */
    public void interfaceName(String name)
    {
        interfaceName = name;
    }

    /** @return the interface to listen on, or null for all */
    public String interfaceName()
    {
        return interfaceName;
    }

    /** @param name the port to listen on, as text */
    public void serviceName(String name)
    {
        serviceName = name;
    }

    /** @return the port to listen on, as text */
    public String serviceName()
    {
        return serviceName;
    }

    /** @param count accepted and not used */
    public void guaranteedOutputBuffers(int count)
    {
    }

    /** @param size accepted and not used */
    public void maxFragmentSize(int size)
    {
    }

    /** @param version accepted and not used */
    public void majorVersion(int version)
    {
    }

    /** @param version accepted and not used */
    public void minorVersion(int version)
    {
    }

    /** @param type accepted and not used */
    public void protocolType(int type)
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): one host of a consumer connection. */
package com.dortevan.upa.valueadd.reactor;

/**
 * The address and port of one host, with the channel's user object. Tunnelling, proxy, buffer and version settings
 * are accepted and not used: the stand-in always connects with a plain socket.
 */
public class ReactorConnectInfo
{
    private final ConnectOptions connectOptions = new ConnectOptions();

    ReactorConnectInfo()
    {
    }

    /** @return the connect options */
    public ConnectOptions connectOptions()
    {
        return connectOptions;
    }

    /** @param seconds accepted and not used */
    public void initTimeout(int seconds)
    {
    }

    /**
     * Transport-level connect options.
     */
    public static class ConnectOptions
    {
        private final UnifiedNetworkInfo unifiedNetworkInfo = new UnifiedNetworkInfo();
        private final TunnelingInfo tunnelingInfo = new TunnelingInfo();
        private final CredentialsInfo credentialsInfo = new CredentialsInfo();
        Object userSpecObject;

        /** @param object returned by {@link ReactorChannel#userSpecObj()} */
        public void userSpecObject(Object object)
        {
            userSpecObject = object;
        }

        /** @return the host address and port */
        public UnifiedNetworkInfo unifiedNetworkInfo()
        {
            return unifiedNetworkInfo;
        }

        /** @return tunnelling settings (not used) */
        public TunnelingInfo tunnelingInfo()
        {
            return tunnelingInfo;
        }

        /** @return proxy credentials (not used) */
        public CredentialsInfo credentialsInfo()
        {
            return credentialsInfo;
        }

        /** @param version accepted and not used */
        public void majorVersion(int version)
        {
        }

        /** @param version accepted and not used */
        public void minorVersion(int version)
        {
        }

        /** @param size accepted and not used */
        public void sysSendBufSize(int size)
        {
        }

        /** @param size accepted and not used */
        public void sysRecvBufSize(int size)
        {
        }

        /** @param count accepted and not used */
        public void numInputBuffers(int count)
        {
        }

        /** @param type accepted and not used (always a plain socket) */
        public void connectionType(int type)
        {
        }
    }

    /**
     * Address and port of a host.
     */
    public static class UnifiedNetworkInfo
    {
        String address;
        String serviceName;

        /** @param address the host name or address */
        public void address(String address)
        {
            this.address = address;
        }

        /** @param serviceName the port, as text */
        public void serviceName(String serviceName)
        {
            this.serviceName = serviceName;
        }
    }

    /**
     * HTTP/encrypted tunnelling settings; accepted and not used.
     */
    public static class TunnelingInfo
    {
        /** @param type not used */
        public void tunnelingType(String type)
        {
        }

        /** @param name not used */
        public void objectName(String name)
        {
        }

        /** @param file not used */
        public void KeystoreFile(String file)
        {
        }

        /** @param password not used */
        public void KeystorePasswd(String password)
        {
        }

        /** @param protocol not used */
        public void SecurityProtocol(String protocol)
        {
        }

        /** @param proxy not used */
        public void HTTPproxy(boolean proxy)
        {
        }

        /** @param host not used */
        public void HTTPproxyHostName(String host)
        {
        }

        /** @param port not used */
        public void HTTPproxyPort(int port)
        {
        }
    }

    /**
     * Proxy credentials; accepted and not used.
     */
    public static class CredentialsInfo
    {
        /** @param name not used */
        public void HTTPproxyUsername(String name)
        {
        }

        /** @param password not used */
        public void HTTPproxyPasswd(String password)
        {
        }

        /** @param domain not used */
        public void HTTPproxyDomain(String domain)
        {
        }

        /** @param host not used */
        public void HTTPproxyLocalHostname(String host)
        {
        }

        /** @param file not used */
        public void HTTPproxyKRB5configFile(String file)
        {
        }
    }
}

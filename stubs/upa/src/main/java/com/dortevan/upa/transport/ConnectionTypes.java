/* Stand-in for the UPA library (written from the project's calls): connection type numbers. */
package com.dortevan.upa.transport;

/**
 * Connection types of connect options. The stand-in always connects with a plain socket.
 */
public final class ConnectionTypes
{
    public static final int SOCKET = 0;
    public static final int ENCRYPTED = 1;
    public static final int HTTP = 2;

    private ConnectionTypes()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): wire-format version numbers. */
package com.dortevan.upa.codec;

/**
 * Version numbers of the stand-in wire format.
 */
public final class Codec
{
    private Codec()
    {
    }

    /** @return the major version of the wire format */
    public static int majorVersion()
    {
        return 1;
    }

    /** @return the minor version of the wire format */
    public static int minorVersion()
    {
        return 0;
    }

    /** @return the protocol type given to transport bind/connect options */
    public static int protocolType()
    {
        return 0;
    }
}

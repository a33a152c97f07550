/* Stand-in for the UPA library (written from the project's calls): transport return codes. */
package com.dortevan.upa.transport;

/**
 * Transport return codes (SUCCESS is 0, failures are negative).
 */
public final class TransportReturnCodes
{
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    private TransportReturnCodes()
    {
    }
}

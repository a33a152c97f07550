/* Stand-in for the UPA library (written from the project's calls): return codes of reactor callbacks. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Values a callback returns; the stand-in ignores them.
 */
public final class ReactorCallbackReturnCodes
{
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    private ReactorCallbackReturnCodes()
    {
    }
}

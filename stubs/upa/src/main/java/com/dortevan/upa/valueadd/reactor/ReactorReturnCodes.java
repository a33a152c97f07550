/* Stand-in for the UPA library (written from the project's calls): return codes of reactor calls. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Return codes of reactor calls: SUCCESS is 0, FAILURE is -1.
 */
public final class ReactorReturnCodes
{
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    private ReactorReturnCodes()
    {
    }

    /**
     * @param code a return code
     * @return its name
     */
    public static String toString(int code)
    {
        return code == SUCCESS ? "SUCCESS" : code == FAILURE ? "FAILURE" : "UNKNOWN(" + code + ")";
    }
}

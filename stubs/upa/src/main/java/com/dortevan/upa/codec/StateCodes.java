/* Stand-in for the UPA library (written from the project's calls): state codes. */
package com.dortevan.upa.codec;

/**
 * State codes of a {@link State}.
 */
public final class StateCodes
{
    public static final int NONE = 0;
    public static final int NOT_FOUND = 2;
    public static final int USAGE_ERROR = 4;

    private StateCodes()
    {
    }
}

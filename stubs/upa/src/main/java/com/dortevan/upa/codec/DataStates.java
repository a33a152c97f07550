/* Stand-in for the UPA library (written from the project's calls): data states. */
package com.dortevan.upa.codec;

/**
 * Data states of a {@link State}.
 */
public final class DataStates
{
    public static final int NO_CHANGE = 0;
    public static final int OK = 1;
    public static final int SUSPECT = 2;

    private DataStates()
    {
    }
}

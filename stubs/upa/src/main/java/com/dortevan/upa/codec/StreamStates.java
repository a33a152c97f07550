/* Stand-in for the UPA library (written from the project's calls): stream states. */
package com.dortevan.upa.codec;

/**
 * Stream states of a {@link State}.
 */
public final class StreamStates
{
    public static final int UNSPECIFIED = 0;
    public static final int OPEN = 1;
    public static final int NON_STREAMING = 2;
    public static final int CLOSED_RECOVER = 3;
    public static final int CLOSED = 4;
    public static final int REDIRECTED = 5;

    private StreamStates()
    {
    }

    /**
     * @param state a stream state
     * @return its name
     */
    public static String toString(int state)
    {
        switch (state)
        {
            case UNSPECIFIED:
                return "UNSPECIFIED";
            case OPEN:
                return "OPEN";
            case NON_STREAMING:
                return "NON_STREAMING";
            case CLOSED_RECOVER:
                return "CLOSED_RECOVER";
            case CLOSED:
                return "CLOSED";
            case REDIRECTED:
                return "REDIRECTED";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}

/* Stand-in for the UPA library (written from the project's calls): channel event types. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Types of channel events.
 */
public final class ReactorChannelEventTypes
{
    public static final int CHANNEL_UP = 1;
    public static final int CHANNEL_DOWN = 2;
    public static final int CHANNEL_READY = 3;
    public static final int CHANNEL_DOWN_RECONNECTING = 4;
    public static final int FD_CHANGE = 5;

    private ReactorChannelEventTypes()
    {
    }

    /**
     * @param type an event type
     * @return its name
     */
    public static String toString(int type)
    {
        switch (type)
        {
            case CHANNEL_UP:
                return "CHANNEL_UP";
            case CHANNEL_DOWN:
                return "CHANNEL_DOWN";
            case CHANNEL_READY:
                return "CHANNEL_READY";
            case CHANNEL_DOWN_RECONNECTING:
                return "CHANNEL_DOWN_RECONNECTING";
            case FD_CHANGE:
                return "FD_CHANGE";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }
}

/* Stand-in for the UPA library (written from the project's calls): options of a consumer connection. */
package com.dortevan.upa.valueadd.reactor;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts to connect to (tried in turn) and the reconnection policy: attempt limit (-1 = no limit) and the delay,
 * which doubles from the minimum to the maximum after each failed attempt.
 */
public class ReactorConnectOptions
{
    private final List<ReactorConnectInfo> connectionList = new ArrayList<>();
    int reconnectAttemptLimit = -1;
    int reconnectMinDelay = 1000;
    int reconnectMaxDelay = 60000;

    ReactorConnectOptions()
    {
    }

    /** @param limit number of failed attempts before giving up; -1 for no limit */
    public void reconnectAttemptLimit(int limit)
    {
        reconnectAttemptLimit = limit;
    }

    /** @param millis delay before the first retry */
    public void reconnectMinDelay(int millis)
    {
        reconnectMinDelay = millis;
    }

    /** @param millis largest delay between retries */
    public void reconnectMaxDelay(int millis)
    {
        reconnectMaxDelay = millis;
    }

    /** @return the hosts to connect to, primary first */
    public List<ReactorConnectInfo> connectionList()
    {
        return connectionList;
    }
}

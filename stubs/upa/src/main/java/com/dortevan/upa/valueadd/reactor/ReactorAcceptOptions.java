/* Stand-in for the UPA library (written from the project's calls): options of an accepted provider connection. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link Reactor#accept}: the channel's user object.
 */
public class ReactorAcceptOptions
{
    private final AcceptOptions acceptOptions = new AcceptOptions();

    ReactorAcceptOptions()
    {
    }

    /** Resets the options. */
    public void clear()
    {
        acceptOptions.userSpecObject = null;
    }

    /** @return the transport-level accept options */
    public AcceptOptions acceptOptions()
    {
        return acceptOptions;
    }

    /**
     * Transport-level accept options.
     */
    public static class AcceptOptions
    {
        Object userSpecObject;

        /** @param object returned by {@link ReactorChannel#userSpecObj()} */
        public void userSpecObject(Object object)
        {
            userSpecObject = object;
        }

        /** @param nakMount accepted and not used */
        public void nakMount(boolean nakMount)
        {
        }
    }
}

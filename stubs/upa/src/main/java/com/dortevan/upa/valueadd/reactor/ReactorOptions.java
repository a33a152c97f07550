/* Stand-in for the UPA library (written from the project's calls): options for creating a reactor. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link ReactorFactory#createReactor}: only XML tracing.
 */
public class ReactorOptions
{
    boolean xmlTracing;

    ReactorOptions()
    {
    }

    /** Prints every message sent and received as XML. */
    public void enableXmlTracing()
    {
        xmlTracing = true;
    }
}

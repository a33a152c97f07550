/* Stand-in for the UPA library (written from the project's calls): factory of transport objects. */
package com.dortevan.upa.transport;

/**
 * Creates transport objects.
 */
public final class TransportFactory
{
    private TransportFactory()
    {
    }

    /** @return a new, empty Error */
    public static Error createError()
    {
        return new Error();
    }

    /** @return new bind options */
    public static BindOptions createBindOptions()
    {
        return new BindOptions();
    }
}

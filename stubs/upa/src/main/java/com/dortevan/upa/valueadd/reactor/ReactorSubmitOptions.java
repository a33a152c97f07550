/* Stand-in for the UPA library (written from the project's calls): options of a submit call (none used). */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link ReactorChannel#submit}; the stand-in has none.
 */
public class ReactorSubmitOptions
{
    ReactorSubmitOptions()
    {
    }

    /** Resets the options. */
    public void clear()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): options of a dispatch call (none used). */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link ReactorChannel#dispatch}; the stand-in has none.
 */
public class ReactorDispatchOptions
{
    ReactorDispatchOptions()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): placeholder for element set definitions (always null). */
package com.dortevan.upa.codec;

/**
 * Placeholder type of the always-null set-definition argument of {@link ElementList}.
 */
public final class LocalElementSetDefDb
{
    private LocalElementSetDefDb()
    {
    }
}

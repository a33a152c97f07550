/* Stand-in for the UPA library (written from the project's calls): placeholder for field set definitions (always null). */
package com.dortevan.upa.codec;

/**
 * Placeholder type of the always-null set-definition argument of {@link FieldList}.
 */
public final class LocalFieldSetDefDb
{
    private LocalFieldSetDefDb()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): map entry actions. */
package com.dortevan.upa.codec;

/**
 * Actions of map-like entries (used by the directory messages).
 */
public final class MapEntryActions
{
    public static final int UPDATE = 1;
    public static final int ADD = 2;

    private MapEntryActions()
    {
    }
}

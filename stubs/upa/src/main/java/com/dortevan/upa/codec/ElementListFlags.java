/* Stand-in for the UPA library (written from the project's calls): element list flags. */
package com.dortevan.upa.codec;

/**
 * Flag bits of an {@link ElementList}.
 */
public final class ElementListFlags
{
    public static final int HAS_ELEMENT_LIST_INFO = 0x01;
    public static final int HAS_STANDARD_DATA = 0x02;

    private ElementListFlags()
    {
    }
}

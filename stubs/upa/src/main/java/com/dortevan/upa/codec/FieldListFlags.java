/* Stand-in for the UPA library (written from the project's calls): field list flags. */
package com.dortevan.upa.codec;

/**
 * Flag bits of a {@link FieldList}.
 */
public final class FieldListFlags
{
    public static final int HAS_FIELD_LIST_INFO = 0x01;
    public static final int HAS_STANDARD_DATA = 0x02;

    private FieldListFlags()
    {
    }
}

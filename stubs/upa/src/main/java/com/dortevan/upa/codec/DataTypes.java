/* Stand-in for the UPA library (written from the project's calls): data type and container type numbers. */
package com.dortevan.upa.codec;

/**
 * Data types of entry values and container types of message payloads.
 */
public final class DataTypes
{
    public static final int INT = 1;
    public static final int UINT = 2;
    public static final int FLOAT = 3;
    public static final int FLOAT_4 = 4;
    public static final int REAL = 5;
    public static final int DATE = 6;
    public static final int TIME = 7;
    public static final int DATETIME = 8;
    public static final int ENUM = 9;
    public static final int BUFFER = 10;
    public static final int ASCII_STRING = 11;
    public static final int NO_DATA = 128;
    public static final int FIELD_LIST = 132;
    public static final int ELEMENT_LIST = 133;
    public static final int MSG = 141;
    public static final int OPAQUE = 142;

    private DataTypes()
    {
    }
}

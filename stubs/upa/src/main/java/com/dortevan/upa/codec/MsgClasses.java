/* Stand-in for the UPA library (written from the project's calls): message classes. */
package com.dortevan.upa.codec;

/**
 * Message class numbers.
 */
public final class MsgClasses
{
    public static final int REQUEST = 1;
    public static final int REFRESH = 2;
    public static final int STATUS = 3;
    public static final int UPDATE = 4;
    public static final int CLOSE = 5;
    public static final int ACK = 6;
    public static final int GENERIC = 7;
    public static final int POST = 8;

    private MsgClasses()
    {
    }
}

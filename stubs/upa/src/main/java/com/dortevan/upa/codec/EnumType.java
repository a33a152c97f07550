/* Stand-in for the UPA library (written from the project's calls): one row of an enum table. */
package com.dortevan.upa.codec;

/**
 * An enum row: value and display text.
 */
public class EnumType
{
    private final int value;
    private final Buffer display = new Buffer();

    EnumType(int value, byte[] display)
    {
        this.value = value;
        this.display.data(java.nio.ByteBuffer.wrap(display));
    }

    /** @return the enum value */
    public int value()
    {
        return value;
    }

    /** @return the display text */
    public Buffer display()
    {
        return display;
    }
}

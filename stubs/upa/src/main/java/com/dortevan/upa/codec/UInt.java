/* Stand-in for the UPA library (written from the project's calls): unsigned 64-bit entry value (stored as a long). */
package com.dortevan.upa.codec;

/**
 * An unsigned integer value, stored as a long (8 bytes on the wire, as Int).
 */
public class UInt extends Int
{
    UInt()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): item name types. */
package com.dortevan.upa.rdm;

/**
 * Name types of message keys.
 */
public final class InstrumentNameTypes
{
    public static final int RIC = 1;

    private InstrumentNameTypes()
    {
    }
}

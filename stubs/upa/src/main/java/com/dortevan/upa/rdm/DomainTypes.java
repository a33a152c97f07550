/* Stand-in for the UPA library (written from the project's calls): message domain numbers. */
package com.dortevan.upa.rdm;

/**
 * Domain numbers of the administrative streams.
 */
public final class DomainTypes
{
    public static final int LOGIN = 1;
    public static final int SOURCE = 4;
    public static final int DICTIONARY = 5;

    private DomainTypes()
    {
    }
}

/* Stand-in for the UPA library (written from the project's calls): source directory domain constants. */
package com.dortevan.upa.rdm;

/**
 * Source directory domain constants.
 */
public final class Directory
{
    private Directory()
    {
    }

    /**
     * Filter bits of a directory request/refresh.
     */
    public static final class ServiceFilterFlags
    {
        public static final int INFO = 0x01;
        public static final int STATE = 0x02;
        public static final int GROUP = 0x04;

        private ServiceFilterFlags()
        {
        }
    }
}

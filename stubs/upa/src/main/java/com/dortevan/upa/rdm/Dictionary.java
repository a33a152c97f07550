/* Stand-in for the UPA library (written from the project's calls): dictionary domain constants. */
package com.dortevan.upa.rdm;

/**
 * Dictionary domain constants.
 */
public final class Dictionary
{
    private Dictionary()
    {
    }

    /**
     * Dictionary payload types.
     */
    public static final class Types
    {
        public static final int FIELD_DEFINITIONS = 1;
        public static final int ENUM_TABLES = 2;

        private Types()
        {
        }
    }

    /**
     * Verbosity of a dictionary request/refresh (NORMAL is the request default; the project sends 7 as verbose).
     */
    public static final class VerbosityValues
    {
        public static final int NORMAL = 2;

        private VerbosityValues()
        {
        }
    }
}

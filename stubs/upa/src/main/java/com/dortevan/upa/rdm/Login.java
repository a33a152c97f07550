/* Stand-in for the UPA library (written from the project's calls): login domain constants. */
package com.dortevan.upa.rdm;

/**
 * Login domain constants.
 */
public final class Login
{
    private Login()
    {
    }

    /**
     * Roles of a login request.
     */
    public static final class RoleTypes
    {
        public static final int CONS = 0;

        private RoleTypes()
        {
        }
    }

    /**
     * Types of a login user name.
     */
    public static final class UserIdTypes
    {
        public static final int NAME = 1;

        private UserIdTypes()
        {
        }
    }
}

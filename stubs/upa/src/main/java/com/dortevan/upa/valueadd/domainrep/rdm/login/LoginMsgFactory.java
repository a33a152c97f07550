/* Stand-in for the UPA library (written from the project's calls): factory of login-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

/**
 * Creates login messages; each can be cast to {@link LoginRequest}, {@link LoginRefresh} and {@link LoginStatus}.
 */
public final class LoginMsgFactory
{
    private LoginMsgFactory()
    {
    }

    /** @return a new, clear login message */
    public static LoginMsg createMsg()
    {
        return new LoginMsgImpl();
    }
}

/* Stand-in for the UPA library (written from the project's calls): kinds of login-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

/**
 * Kinds of login messages.
 */
public enum LoginMsgType
{
    /**
     * The library's enum also has other kinds, such as POST and ACK.
     */
    REQUEST,
    REFRESH,
    STATUS,
    CLOSE
}

/* Stand-in for the UPA library (written from the project's calls): a login status (e.g. a reject). */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

import com.dortevan.upa.codec.State;

/**
 * A login status; a provider's codec StatusMsg on the login domain is received as one.
 */
public interface LoginStatus extends LoginMsg
{
    /** @return the state */
    State state();
}

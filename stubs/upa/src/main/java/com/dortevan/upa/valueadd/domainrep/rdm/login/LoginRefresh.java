/* Stand-in for the UPA library (written from the project's calls): a provider's login refresh. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.State;

/**
 * A login refresh: state, user name (and type), attributes and features.
 */
public interface LoginRefresh extends LoginMsg
{
    /** Marks the user name as present. */
    void applyHasUserName();

    /** @param name the user name (its view is copied) */
    void userName(Buffer name);

    /** @return the user name */
    Buffer userName();

    /** Marks the user name type as present. */
    void applyHasUserNameType();

    /** @param type the user name type */
    void userNameType(int type);

    /** @return the state */
    State state();

    /** Marks the refresh as solicited. */
    void applySolicited();

    /** Marks the attributes as present. */
    void applyHasAttrib();

    /** @return the attributes */
    Attrib attrib();

    /** Marks the features as present. */
    void applyHasFeatures();

    /** @return the features */
    Features features();
}

/* Stand-in for the UPA library (written from the project's calls): a consumer's login request. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

import com.dortevan.upa.codec.Buffer;

/**
 * A login request: user name (and type), role and attributes.
 */
public interface LoginRequest extends LoginMsg
{
    /**
     * Clears the request and sets the stream id and the system user name.
     *
     * @param streamId the stream id (0: the reactor picks 1)
     */
    void initDefaultRequest(int streamId);

    /** @return the user name */
    Buffer userName();

    /** Marks the user name type as present. */
    void applyHasUserNameType();

    /** @param type the user name type */
    void userNameType(int type);

    /** Marks the role as present. */
    void applyHasRole();

    /** @param role the role (Login.RoleTypes) */
    void role(int role);

    /** Marks the attributes as present. */
    void applyHasAttrib();

    /** @return the attributes */
    Attrib attrib();
}

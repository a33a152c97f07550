/* Stand-in for the UPA library (written from the project's calls): the consumer side of a connection. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.rdm.Directory;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryRequest;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRequest;

/**
 * Consumer callbacks plus the login and directory requests the reactor sends after each connect: the login request
 * after CHANNEL_UP, the directory request after an open login refresh.
 */
public class ConsumerRole extends ReactorRole
{
    LoginRequest loginRequest;
    DirectoryRequest directoryRequest;

    ConsumerRole()
    {
    }

    /** @param request the login request to send (stream id 0 is sent as 1) */
    public void rdmLoginRequest(LoginRequest request)
    {
        loginRequest = request;
    }

    /** Uses a login request with the system user name. */
    public void initDefaultRDMLoginRequest()
    {
        loginRequest = (LoginRequest) LoginMsgFactory.createMsg();
        loginRequest.rdmMsgType(LoginMsgType.REQUEST);
        loginRequest.initDefaultRequest(1);
    }

    /** Uses a directory request for the INFO, STATE and GROUP filters of all services on stream 2. */
    public void initDefaultRDMDirectoryRequest()
    {
        directoryRequest = (DirectoryRequest) DirectoryMsgFactory.createMsg();
        directoryRequest.rdmMsgType(DirectoryMsgType.REQUEST);
        directoryRequest.streamId(2);
        directoryRequest.filter(Directory.ServiceFilterFlags.INFO | Directory.ServiceFilterFlags.STATE
                | Directory.ServiceFilterFlags.GROUP);
    }

    /** @param mode accepted; the stand-in never downloads dictionaries by itself (mode 0) */
    public void dictionaryDownloadMode(int mode)
    {
    }
}

/*
 * Builds the consumer's login request from configuration values read once in the constructor, and
 * handles the login messages that come back from the reactor. Configuration is copied into fields,
 * with fallbacks for missing keys, and getLoginRequest reads those fields to fill in the user name
 * and application name, plus the name type, position, application id and single-open attributes
 * when they are set. When a login refresh arrives, its user name and stream id are wrapped in a
 * FrameworkLoginInfo and posted on the dispatcher's event bus. Status messages are only logged.
 */
package com.dortevan.upa.framework.dispatcher;

import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.framework.events.FrameworkLoginInfo;
import com.dortevan.upa.rdm.Login;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRefresh;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRequest;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginStatus;
import com.dortevan.upa.valueadd.reactor.RDMLoginMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMLoginMsgEvent;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerRDMLoginHandler implements RDMLoginMsgCallback {

    private final String name;
    /**
     * Empty means no name type was configured, and getLoginRequest then leaves the user name type
     * unset.
     */
    private String nameType = "";
    private final String applicationName;
    private final String dacsApplicationId;
    private final String position;
    private final Integer singleOpenMode;
    private final IEventDispatcher dispatcher;

    private final Logger logger = LoggerFactory.getLogger(ConsumerRDMLoginHandler.class);

    public ConsumerRDMLoginHandler(IEventDispatcher dispatcher, IFixDomainConfiguration configuration) {
        this.dispatcher = dispatcher;

        // A missing user name key falls back to "rmds". A key that is present but empty is kept as
        // is.
        final Optional<String> username = configuration.getConfigurationString("UPAFramework.ConsumerLogin.UserName");
        if (!username.isPresent()) {
            logger.info("No usernames. Using rmds.");
            name = "rmds";
        } else {
            name = username.get();
        }

        final String nameTypeParam = configuration.getConfigurationString("UPAFramework.ConsumerLogin.UserNameType").orElse("");
        // Upper-cased with a fixed locale so that a value such as "token" matches the "TOKEN" case
        // in getLoginRequest, whatever the default locale is.
        if (!nameTypeParam.isEmpty()) {
            nameType = nameTypeParam.toUpperCase(Locale.ENGLISH);
        }

        position = configuration.getConfigurationString("UPAFramework.ConsumerLogin.Position").orElse("");
        dacsApplicationId = configuration.getConfigurationString("UPAFramework.ConsumerLogin.ApplicationId").orElse("");
        // -1 marks an unset single-open value, so getLoginRequest adds the attribute only for a
        // configured number.
        singleOpenMode = configuration.getConfigurationInteger("UPAFramework.ConsumerLogin.SingleOpen").orElse(-1);
        applicationName = configuration.getConfigurationString("UPAFramework.ConsumerLogin.ApplicationName", "GenericFrameworkApplication");
    }

    /**
     * Called for each login message. It returns SUCCESS on every path, including a null message,
     * so problems are only logged. A refresh is the point at which event bus subscribers learn of
     * the login, through the FrameworkLoginInfo posted below.
     */
    @Override
    public int rdmLoginMsgCallback(RDMLoginMsgEvent event) {
        if (event.rdmLoginMsg() == null) {
            logger.error("Received null login message.");
            return CodecReturnCodes.SUCCESS;
        }

        LoginMsgType msgType = event.rdmLoginMsg().rdmMsgType();
        switch (msgType) {
            case REFRESH: {
                LoginRefresh loginRefresh = (LoginRefresh) event.rdmLoginMsg();
                FrameworkLoginInfo info =
                        new FrameworkLoginInfo(loginRefresh.userName().toString(), loginRefresh.streamId(),
                                FrameworkLoginInfo.LoginType.RESPONSE);
                // The state or its text may be absent, so the log falls back to the word null
                // instead of dereferencing them.
                logger.info("Sending login received event - {}",
                        null != loginRefresh.state() && null != loginRefresh.state().text() ?
                                loginRefresh.state().text().toString() : "null");
                dispatcher.getEventBus().post(info);
            }
            break;

            case STATUS: {
                LoginStatus loginStatus = (LoginStatus) event.rdmLoginMsg();
                logger.info("Received status message for stream {} text {}",
                        loginStatus.streamId(), loginStatus.state().text().toString());
            }
            break;

            default:
                logger.error("Received Unhandled Login Msg Type: {}", msgType);
                break;
        }

        return CodecReturnCodes.SUCCESS;
    }


    /**
     * Creates a new request on each call from the stored configuration. The application name and
     * the consumer role are always included, and the other attributes only when configured.
     */
    public LoginRequest getLoginRequest() {
        LoginRequest loginRequest = (LoginRequest) LoginMsgFactory.createMsg();
        loginRequest.rdmMsgType(LoginMsgType.REQUEST);

        // The message is cleared and given its defaults by initDefaultRequest(0) before the
        // configured user name overrides the default user name.
        loginRequest.clear();
        loginRequest.initDefaultRequest(0);
        loginRequest.userName().data(name);

        loginRequest.applyHasAttrib();
        loginRequest.attrib().applyHasApplicationName();
        loginRequest.attrib().applicationName().data(applicationName);

        if (!nameType.isEmpty()) {
            switch (nameType) {
                case "TOKEN":
                case "EMAIL_ADDRESS":
                case "COOKIE":
                case "NAME":
                    loginRequest.applyHasUserNameType();
                    // user name types 1 to 4, in this order
                    loginRequest.userNameType(List.of("NAME", "EMAIL_ADDRESS", "TOKEN", "COOKIE").indexOf(nameType) + 1);
                    break;
                default:
                    // Any other configured value leaves the user name type unset in the request.
                    logger.info("Unexpected username type: " + nameType + " - using default of NAME");
            }
        }

        if (!position.isEmpty()) {
            loginRequest.attrib().applyHasPosition();
            loginRequest.attrib().position().data(position);
        }

        if (!dacsApplicationId.isEmpty()) {
            loginRequest.attrib().applyHasApplicationId();
            loginRequest.attrib().applicationId().data(dacsApplicationId);
        }

        // Zero is a configured value and is sent. Only the -1 default is skipped.
        if (-1 != singleOpenMode) {
            loginRequest.attrib().applyHasSingleOpen();
            loginRequest.attrib().singleOpen(singleOpenMode);
        }

        loginRequest.applyHasRole();
        loginRequest.role(Login.RoleTypes.CONS);
        return loginRequest;
    }

}

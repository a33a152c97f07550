/*
 * Accepts or rejects consumer login requests on a provider channel, using user names and a service
 * name and id read from configuration at construction. The reactor calls rdmLoginMsgCallback for
 * each login event. The handler looks up the event's ChannelInfo through the dispatcher, checks
 * the user name against the allowed list, and answers with either an encoded login refresh or a
 * status message that closes the stream. Accepted logins are also posted as a FrameworkLoginInfo
 * on the dispatcher's EventBus, which the handler joins in its constructor. Both kinds of reply
 * are encoded into a 256-byte iterator obtained from the dispatcher and passed back to it with
 * submitMessage.
 */
package com.dortevan.upa.framework.dispatcher;

import com.google.common.eventbus.EventBus;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkLoginInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.rdm.Login;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRefresh;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRequest;
import com.dortevan.upa.valueadd.reactor.RDMLoginMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMLoginMsgEvent;
import com.dortevan.upa.valueadd.reactor.ReactorCallbackReturnCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderRDMLoginHandler implements RDMLoginMsgCallback
{
    private final Logger logger = LoggerFactory.getLogger(ProviderRDMLoginHandler.class);
    /**
     * Allowed login names, compared by exact, case-sensitive string equality. When the
     * configuration key is absent this holds a single default entry, and addAllowableUserName can
     * extend it.
     */
    private final List<String> userNames;
    private final String serviceName;
    /**
     * Sent to consumers as the application id in the login refresh, written as its decimal string.
     */
    private int serviceId;
    private IEventDispatcher dispatcher;


    /**
     * The service name and service id keys are required, and a missing one throws
     * FrameworkException with MISSING_REQUIRED_CONFIG before the handler is registered on the
     * event bus. The user name key is optional.
     */
    public ProviderRDMLoginHandler(final IEventDispatcher dispatcher, final IFixDomainConfiguration configuration) throws FrameworkException
    {
        final Optional<List<String>> userList= configuration.getConfigurationStringArray("UPAFramework.ProviderLogin.UserName");

        if(!userList.isPresent())
        {
            userNames = new ArrayList<>();
            userNames.add("rmds");
        }
        else
        {
            userNames = userList.get();
        }
        final Optional<String> optServiceName = configuration.getConfigurationString("UPAFramework.Application.Provider.Name");
        if(!optServiceName.isPresent())
        {
            throw new FrameworkException("Not configured for a service name. Please add UPAFramework.Application.Provider.Name", FrameworkException.MISSING_REQUIRED_CONFIG);
        }
        serviceName = optServiceName.get();

        final Optional<Integer> optServiceId = configuration.getConfigurationInteger("UPAFramework.Application.Provider.ServiceId");
        if(!optServiceId.isPresent())
        {
            throw new FrameworkException("Not configured for a service id. Please add UPAFramework.Application.Provider.ServiceId", FrameworkException.MISSING_REQUIRED_CONFIG);
        }
        serviceId = optServiceId.get();

        this.dispatcher = dispatcher;
        EventBus eventBus = dispatcher.getEventBus();
        // Registration comes last, so the handler is only subscribed once all required
        // configuration has been read without error.
        eventBus.register(this);
    }

    @Override
    public int rdmLoginMsgCallback(final RDMLoginMsgEvent event)
    {
        LoginMsg loginMsg = event.rdmLoginMsg();
        Msg rawMsg = event.msg();
        // Events from channels the dispatcher does not track get no reply at all, because there is
        // no ChannelInfo to encode against.
        final Optional<ChannelInfo> channelInfoOptional = dispatcher.getChannelInfo(event.reactorChannel());
        if(channelInfoOptional.isPresent())
        {
            final ChannelInfo channelInfo = channelInfoOptional.get();

            if (loginMsg == null)
            {
                /*
                 * this indicates an error; a raw message may still be
                 * attached, in which case the stream is rejected
                 */
                logger.error("loginMsgCallback() received error: {} {} ", event.errorInfo().error().text());

                // The reject reuses the raw message's stream id, so the consumer sees its own
                // login stream closed.
                if (rawMsg != null)
                {
                    final Optional<StatusMsg> loginReject = getLoginReject(rawMsg.streamId(), "Received null login message");
                    loginReject.ifPresent(theReject -> {
                        sendStatusMessage(channelInfo, theReject);
                    });
                }
                return ReactorCallbackReturnCodes.SUCCESS;
            }

            switch (loginMsg.rdmMsgType())
            {
                case REQUEST:
                    final LoginRequest loginRequest = (LoginRequest) loginMsg;

                    // For example, with no UserName key configured, a request from "rmds" is
                    // accepted and any other name is rejected.
                    if(isValidLoginName(loginRequest.userName().toString()))
                    {
                        final FrameworkLoginInfo loginInfo = new FrameworkLoginInfo(loginRequest.userName().toString()
                                , loginRequest.streamId()
                                , FrameworkLoginInfo.LoginType.REQUEST);

                        // Posted before the refresh is built and sent, so subscribers hear of the
                        // login even if encoding or submitting the refresh later fails.
                        dispatcher.getEventBus().post(loginInfo);
                        logger.info("Received good login from {}", loginRequest.userName().toString());
                        final Optional<LoginRefresh> refreshMsg = getLoginRefresh(loginRequest.streamId(), loginRequest.userName().toString());
                        refreshMsg.ifPresent( refresh -> {
                            sendMessage(channelInfo, refresh);
                        });
                    }
                    else
                    {
                        logger.error("Received login with incorrect name {}", loginRequest.userName().toString());
                        final Optional<StatusMsg> statusMsg = getLoginReject(loginRequest.streamId(), "Wrong user name");
                        statusMsg.ifPresent(theMessage -> {
                            sendStatusMessage(channelInfo, theMessage);
                        });
                    }
                    break;
                default:
                    logger.info("Received unhandled msg type: {}", loginMsg.rdmMsgType());
                    break;
            }

            return ReactorCallbackReturnCodes.SUCCESS;
        }
        logger.error("Received login event for unexpected channel");
        return ReactorCallbackReturnCodes.SUCCESS;
    }

    private boolean isValidLoginName(final String loginName)
    {
        return userNames.contains(loginName);
    }
    
    /**
     * Builds a status message with no payload that closes the login stream with data state SUSPECT
     * and the given text. The returned Optional is never empty.
     */
    private Optional<StatusMsg> getLoginReject(final int streamId, final String rejectMessage)
    {
        StatusMsg statusMsg = (StatusMsg)CodecFactory.createMsg();
        statusMsg.clear();
        statusMsg.streamId(streamId);
        statusMsg.containerType(DataTypes.NO_DATA);                        
        statusMsg.domainType(DomainTypes.LOGIN);
        statusMsg.msgClass(MsgClasses.STATUS);
        statusMsg.applyHasState();
        statusMsg.state().streamState(StreamStates.CLOSED);
        statusMsg.state().dataState(DataStates.SUSPECT);
        statusMsg.state().text().data(rejectMessage);

        return Optional.of(statusMsg);
    }
    
    /**
     * Builds the accepting refresh: it echoes the user name as a NAME type, marks the stream OPEN
     * and OK and the message solicited, and advertises the configured service as application id
     * and name. For example, with serviceId 5 and serviceName "PROV", the attribute carries
     * applicationId "5" and applicationName "PROV". Batch requests are declared unsupported by
     * setting that feature to 0. The returned Optional is never empty.
     */
    public Optional<LoginRefresh> getLoginRefresh(final int streamId, final String loginName)
    {


        LoginRefresh loginRefresh = (LoginRefresh)LoginMsgFactory.createMsg();
        
        loginRefresh.clear();

        loginRefresh.rdmMsgType(LoginMsgType.REFRESH);
        loginRefresh.streamId(streamId);
        loginRefresh.applyHasUserName();
        Buffer usernameBuffer = CodecFactory.createBuffer();
        usernameBuffer.data(loginName);
        loginRefresh.userName(usernameBuffer);
        loginRefresh.applyHasUserNameType();
        loginRefresh.userNameType(Login.UserIdTypes.NAME);

        loginRefresh.state().code(StateCodes.NONE);
        loginRefresh.state().dataState(DataStates.OK);
        loginRefresh.state().streamState(StreamStates.OPEN);
        loginRefresh.state().text().data("Login accepted");

        loginRefresh.applySolicited();
        loginRefresh.applyHasAttrib();
        loginRefresh.attrib().applyHasApplicationId();
        loginRefresh.attrib().applicationId().data(Integer.toString(serviceId));
        loginRefresh.attrib().applyHasApplicationName();
        loginRefresh.attrib().applicationName().data(serviceName);

        loginRefresh.applyHasFeatures();
        loginRefresh.features().applyHasSupportBatchRequests();
        loginRefresh.features().supportBatchRequests(0);


        return Optional.of(loginRefresh);
    }
    
    /**
     * Encodes the refresh into a 256-byte iterator for the channel and submits it. An encode
     * failure is logged and the refresh is dropped without submitting. A FrameworkException raised
     * while getting the iterator or submitting is caught and logged here, so it never reaches the
     * reactor callback.
     */
    private void sendMessage(final ChannelInfo channelInfo, final LoginRefresh msg)
    {
        try
        {
            // An empty Optional from the dispatcher is turned into a FrameworkMemoryException.
            final EncodeIterator encodeIterator =  dispatcher.getEncodeIterator(channelInfo, 256).orElseThrow(FrameworkMemoryException::new);


            int ret = msg.encode(encodeIterator);
            if (ret != CodecReturnCodes.SUCCESS)
            {
                logger.error("LoginRefresh.encode() failed " + CodecReturnCodes.toString(ret));
                return;
            }

            dispatcher.submitMessage(encodeIterator);
        }
        catch(FrameworkException fe)
        {
            logger.error("Error sending login refresh.");
        }
    }
    
    /**
     * Follows the same encode-and-submit path as sendMessage, for the reject status message, and
     * also logs encode failures and FrameworkExceptions without rethrowing.
     */
    private void sendStatusMessage(final ChannelInfo channel, final StatusMsg msg)
    {
        try
        {
            final EncodeIterator encodeIterator =  dispatcher.getEncodeIterator(channel, 256).orElseThrow(FrameworkMemoryException::new);
            int ret = msg.encode(encodeIterator);
            if (ret != CodecReturnCodes.SUCCESS)
            {
                logger.error("LoginRefresh.encode() failed " + CodecReturnCodes.toString(ret));
                return;
            }

            dispatcher.submitMessage(encodeIterator);
        }
        catch(FrameworkException fe)
        {
            logger.error("Error sending login close.");
        }
    }
    
    /**
     * Adds a name only if it is not already present, so repeated calls never create duplicates.
     * The change applies to the next login request checked.
     */
    public void addAllowableUserName(final String name)
    {
        if(!userNames.contains(name))
            userNames.add(name);
    }
}

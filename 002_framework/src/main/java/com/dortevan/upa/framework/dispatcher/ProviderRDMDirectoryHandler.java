/*
 * Serves source directory requests for a single provider service and keeps each open directory
 * stream informed of that service's up or down state. A request is answered with a refresh after
 * its stream id and ChannelInfo are saved in the streams map, and a close removes the entry. The
 * handler registers itself on the dispatcher's event bus in the constructor, so each posted
 * FrameworkServiceState replaces the stored state and is sent as an update on every saved stream.
 * Refreshes and updates reuse message and service fields, which prepareService fills from the
 * service id and name, the dispatcher's supported domains and the dictionary names.
 */
package com.dortevan.upa.framework.dispatcher;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.MapEntryActions;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.framework.messages.FrameworkStatusMsg;
import com.dortevan.upa.rdm.Directory;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryRefresh;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryRequest;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryUpdate;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.Service;
import com.dortevan.upa.valueadd.reactor.RDMDirectoryMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMDirectoryMsgEvent;

import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Directory request message received from a consumer
 * <p>
 * The provider publishes a single service
 */
public class ProviderRDMDirectoryHandler implements RDMDirectoryMsgCallback {

    /**
     * Service objects reused across calls. refreshService is filled with the ADD action and
     * updateService with the UPDATE action, and prepareService clears each one before filling it.
     */
    private final Service refreshService = DirectoryMsgFactory.createService();
    private final Service updateService = DirectoryMsgFactory.createService();

    /**
     * Shared by every send. sendRefresh and sendUpdate are synchronized on this handler, so fills
     * of these objects do not interleave between those methods.
     */
    private final DirectoryRefresh directoryRefresh = (DirectoryRefresh) DirectoryMsgFactory.createMsg();
    private final DirectoryUpdate directoryUpdate = (DirectoryUpdate) DirectoryMsgFactory.createMsg();
    private final IEventDispatcher iEventDispatcher;

    private final Logger logger = LoggerFactory.getLogger(ProviderRDMDirectoryHandler.class);
    /**
     * Starts as DOWN, so a refresh sent before any state event reports the service as down and not
     * accepting requests.
     */
    private FrameworkServiceInfo.FrameworkServiceState frameworkServiceState = FrameworkServiceInfo.FrameworkServiceState.DOWN;

    private final int serviceId;
    private final String serviceName;
    private final DataDictionaryManager dataDictionaryManager;
    /**
     * Maps an open directory stream id to the channel it was requested on. Requests add entries,
     * while closes and sendClose remove them.
     */
    private final HashMap<Integer, ChannelInfo> streams = new HashMap<>();

    public ProviderRDMDirectoryHandler(IEventDispatcher dispatcher,
                                       int serviceId,
                                       String serviceName,
                                       DataDictionaryManager dictionaryManager) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.dataDictionaryManager = dictionaryManager;
        this.iEventDispatcher = dispatcher;

        // Registering here lets the event bus deliver each posted FrameworkServiceState to
        // processFrameworkStateUpdate.
        iEventDispatcher.getEventBus().register(this);

        directoryRefresh.rdmMsgType(DirectoryMsgType.REFRESH);
        directoryUpdate.rdmMsgType(DirectoryMsgType.UPDATE);


    }

    /**
     * Returns SUCCESS on every path. Problems are logged or answered with a close rather than
     * reported to the reactor.
     */
    @Override
    public int rdmDirectoryMsgCallback(RDMDirectoryMsgEvent event) {
        if (event.rdmDirectoryMsg() == null) {
            logger.error("directoryMsgCallback() received error: {} {}",
                    event.errorInfo().error().text(),
                    event.errorInfo().location());

            if (event.msg() != null) {
                // sendClose only sends on a stream already saved in streams, so a bad request on a
                // new stream is logged without a reply.
                sendClose(event.msg().streamId(), "Received bad directory request.");
            }

            return CodecReturnCodes.SUCCESS;
        }

        DirectoryRequest request;
        Optional<ChannelInfo> channelInfoOptional;

        logger.info("Received directory request: {}", event.rdmDirectoryMsg().toString());

        // Dispatches on the raw message class rather than on the decoded directory message type.
        switch (event.msg().msgClass()) {
            case MsgClasses.REQUEST:
                logger.trace("Processing directory request.");

                request = (DirectoryRequest) event.rdmDirectoryMsg();
                channelInfoOptional = iEventDispatcher.getChannelInfo(event.reactorChannel());

                if (channelInfoOptional.isPresent()) {
                    logger.trace("Save directory stream id: {}", event.msg().streamId());
                    // The stream is saved before the refresh, so later state changes reach it and
                    // sendClose can find its channel if the filter is refused.
                    streams.put(event.msg().streamId(), channelInfoOptional.get());
                    sendRefresh(event.msg().streamId(), channelInfoOptional.get(), request.filter());
                } else {
                    logger.error("Received event for unknown channel.");
                }

                break;

            case MsgClasses.CLOSE:
                // Removing the entry stops further updates on that stream. A close for an unknown
                // stream changes nothing.
                streams.remove(event.msg().streamId());
                break;

            default:
                logger.trace("Received unhandled msg type: {}", event.msg().msgClass());
                break;
        }

        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Send directory refresh response
     * <p>
     * The refresh carries the single service of this provider.
     *
     * @param stream        stream to respond on
     * @param channelInfo   channel to respond on
     * @param requestFilter request filter passed in by consumer
     */
    synchronized private void sendRefresh(int stream, ChannelInfo channelInfo, long requestFilter) {

        // The request is refused only when neither the INFO nor the STATE bit is set. For example,
        // a filter with just INFO passes, and the refresh still carries both filters.
        if ((requestFilter & Directory.ServiceFilterFlags.INFO) == 0 && (requestFilter & Directory.ServiceFilterFlags.STATE) == 0) {
            sendClose(stream, "Unsupported request filter.");
            return;
        }

        try {
            EncodeIterator encodeIterator = iEventDispatcher.getEncodeIterator(channelInfo, 1024)
                    .orElseThrow(FrameworkMemoryException::new);

            directoryRefresh.clear();
            directoryRefresh.streamId(stream);
            directoryRefresh.applySolicited();
            directoryRefresh.state().clear();
            directoryRefresh.state().streamState(StreamStates.OPEN);
            directoryRefresh.state().dataState(DataStates.OK);
            directoryRefresh.state().code(StateCodes.NONE);
            directoryRefresh.state().text().data("Source Directory Refresh Completed");


            // The service entry uses the ADD map action, unlike the UPDATE action in sendUpdate,
            // and reflects the state stored when the call is made.
            prepareService(refreshService, frameworkServiceState, MapEntryActions.ADD);
            directoryRefresh.filter(Directory.ServiceFilterFlags.INFO | Directory.ServiceFilterFlags.STATE);
            directoryRefresh.serviceList().add(refreshService);

            final int ret = directoryRefresh.encode(encodeIterator);
            if (ret != CodecReturnCodes.SUCCESS) {
                logger.error("DirectoryRefresh.encode() failed: {}", CodecReturnCodes.toString(ret));
                return;
            }

            iEventDispatcher.submitMessage(encodeIterator);

        } catch (FrameworkException fe) {
            logger.error("Error sending directory refresh.");
        }
    }

    /**
     * Called by the event bus for each posted FrameworkServiceState. Storing the state first means
     * both these updates and later refreshes report it, and synchronizing with sendRefresh keeps a
     * refresh from reading the state while it changes.
     */
    @Subscribe
    synchronized public void processFrameworkStateUpdate(FrameworkServiceInfo.FrameworkServiceState status) {
        logger.info("Processing framework state: {}", status);
        frameworkServiceState = status;

        // Send the new state on each open directory stream
        for (final Integer stream : streams.keySet()) {
            // Stream id 0 is skipped and gets no update.
            if (stream == 0) {
                logger.trace("Received channel state {}. But no stream.", status);
                continue;
            }

            sendUpdate(stream, streams.get(stream));
        }
    }

    /**
     * Send directory update
     * <p>
     * Called when the framework service state changes
     *
     * @param stream      the stream to send the update on
     * @param channelInfo channel to send the update on
     */
    synchronized private void sendUpdate(Integer stream, ChannelInfo channelInfo) {
        try {
            EncodeIterator encodeIterator = iEventDispatcher.getEncodeIterator(channelInfo, 1024)
                    .orElseThrow(FrameworkMemoryException::new);

            directoryUpdate.clear();
            directoryUpdate.streamId(stream);
            directoryUpdate.applyHasFilter();
            directoryUpdate.filter(Directory.ServiceFilterFlags.INFO | Directory.ServiceFilterFlags.STATE);

            // Uses the state field just written by processFrameworkStateUpdate, the only caller of
            // this method.
            prepareService(updateService, frameworkServiceState, MapEntryActions.UPDATE);
            directoryUpdate.serviceList().add(updateService);

            final int ret = directoryUpdate.encode(encodeIterator);
            if (ret != CodecReturnCodes.SUCCESS) {
                logger.error("DirectoryRefresh.encode() failed. Error code {}", ret);
                return;
            }

            iEventDispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe) {
            logger.error("Error sending directory update!");
        }
    }

    /**
     * Resets the given service and fills in the info and state for this provider's single service.
     * The info and state entries always use ADD, while the service entry's own action comes from
     * the caller.
     */
    private void prepareService(Service service, FrameworkServiceInfo.FrameworkServiceState frameworkServiceState, int action) {
        service.clear();
        service.action(action);
        service.serviceId(serviceId);
        service.applyHasInfo();
        service.info().action(MapEntryActions.ADD);
        service.info().serviceName().data(serviceName);

        final long[] domains = iEventDispatcher.getSupportedMessageDomains();
        for (long capability : domains) {
            // -1 entries in the dispatcher's domain array are skipped and not advertised as
            // capabilities.
            if (capability != -1) {
                service.info().capabilitiesList().add(capability);
            }
        }

        service.info().applyHasDictionariesUsed();
        // Each list is cleared before adding, so every call lists the field and enum dictionary
        // names once each.
        service.info().dictionariesUsedList().clear();
        service.info().dictionariesUsedList().add(dataDictionaryManager.getFieldsDictionaryName());
        service.info().dictionariesUsedList().add(dataDictionaryManager.getEnumDictionaryName());

        service.info().applyHasDictionariesProvided();
        service.info().dictionariesProvidedList().clear();
        service.info().dictionariesProvidedList().add(dataDictionaryManager.getFieldsDictionaryName());
        service.info().dictionariesProvidedList().add(dataDictionaryManager.getEnumDictionaryName());

        service.applyHasState();
        service.state().action(MapEntryActions.ADD);

        // Any state other than UP is reported as suspect data, service state 0, not accepting
        // requests and a closed stream state.
        if (frameworkServiceState == FrameworkServiceInfo.FrameworkServiceState.UP) {
            service.state().status().dataState(DataStates.OK);
            service.state().status().text().data("OK");
            service.state().serviceState(1);
            service.state().applyHasAcceptingRequests();
            service.state().acceptingRequests(1);
            service.state().applyHasStatus();
            service.state().status().streamState(StreamStates.OPEN);
            service.state().status().code(StateCodes.NONE);
        } else {
            service.state().status().dataState(DataStates.SUSPECT);
            service.state().status().text().data("Service Down");
            service.state().serviceState(0);
            service.state().applyHasAcceptingRequests();
            service.state().acceptingRequests(0);
            service.state().applyHasStatus();
            service.state().status().streamState(StreamStates.CLOSED);
            service.state().status().code(StateCodes.NONE);
        }
    }

    /**
     * Removes the stream before replying, so the stream gets no further updates. An unknown stream
     * id returns without sending.
     */
    private void sendClose(int streamId, String closeText) {
        try {
            ChannelInfo channelInfo = streams.remove(streamId);

            if (channelInfo == null) {
                //Nothing to do
                return;
            }

            // 256-byte buffer for a short close status on the source directory domain.
            EncodeIterator encodeIterator = iEventDispatcher.getEncodeIterator(channelInfo, 256)
                    .orElseThrow(FrameworkMemoryException::new);

            FrameworkStatusMsg closeMessage = new FrameworkStatusMsg();
            closeMessage.clear();
            closeMessage.setStreamId(streamId);
            closeMessage.setDomain(DomainTypes.SOURCE);
            closeMessage.applyHasState();
            closeMessage.getState().streamState(StreamStates.CLOSED);
            closeMessage.getState().dataState(DataStates.SUSPECT);
            closeMessage.getState().text().data(closeText);

            closeMessage.encode(encodeIterator);
            iEventDispatcher.submitMessage(encodeIterator);

        } catch (FrameworkException fe) {
            logger.error("Error sending close : {}", fe.getMessage());
        }
    }

}

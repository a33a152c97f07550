package com.dortevan.upa.framework.dispatcher;

import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ItemGroupInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryRefresh;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryUpdate;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.Service;
import com.dortevan.upa.valueadd.reactor.RDMDirectoryMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMDirectoryMsgEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns directory refreshes and updates into ReliableServiceInfo and ItemGroupInfo events for the
 * requested services. A service in any other list is ignored.
 */
public class ConsumerRDMDirectoryHandler implements RDMDirectoryMsgCallback {

    private final Logger logger = LoggerFactory.getLogger(ConsumerRDMDirectoryHandler.class);

    /**
     * The event dispatcher
     */
    private final IEventDispatcher eventDispatcher;

    /**
     * The upstream service names to process
     */
    private final List<String> upstreamServiceName;

    /*
     * The upstream service ids to process
     */
    private final List<Integer> upstreamServiceId = new ArrayList<>();

    private boolean wildcardMode = false;

    /*
     * Used for keeping track of our own internal idea of the service states.
     */
    private final HashMap<Integer, ReliableServiceInfo> frameworkServiceInfos = new HashMap<>();

    /**
     * Instantiates a new source directory handler.
     *
     * @param dispatcher          The event dispatcher
     * @param upstreamServiceName The upstream service names we want to process
     */
    public ConsumerRDMDirectoryHandler(IEventDispatcher dispatcher, List<String> upstreamServiceName) {
        eventDispatcher = dispatcher;
        // An empty name list selects wildcard mode, where every service that carries info is
        // accepted.
        if (upstreamServiceName.isEmpty()) {
            this.upstreamServiceName =  new ArrayList<>();
            wildcardMode = true;
        } else {
            this.upstreamServiceName = new ArrayList<>(upstreamServiceName);
        }
        eventDispatcher.getEventBus().register(this);
    }

    /**
     * The main callback for receiving source directory events. The event is checked to come
     * from a known channel. A switch is performed on the directory message type to determine
     * the direction of processing.
     *
     * @param rdmDirectoryMsgEvent The incoming RWF directory event
     * @return CodecReturnCodes Success in the event processing was successful otherwise
     * CodecReturnCodes which indicates an interrupt in processing.
     */
    @Override
    public int rdmDirectoryMsgCallback(RDMDirectoryMsgEvent rdmDirectoryMsgEvent) {
        DirectoryMsg directoryMsg = rdmDirectoryMsgEvent.rdmDirectoryMsg();
        if (directoryMsg == null) {
            logger.error("Received null directory message.");
            return CodecReturnCodes.SUCCESS;
        }

        logger.trace("Directory event {}", directoryMsg.rdmMsgType());

        DirectoryMsgType msgType = directoryMsg.rdmMsgType();

        // Directory messages from channels the dispatcher does not know are logged and dropped.
        Optional<ChannelInfo> channelInfo =  eventDispatcher.getChannelInfo(rdmDirectoryMsgEvent.reactorChannel());
        if (channelInfo.isPresent()) {
            switch (msgType) {
                case REFRESH:
                    DirectoryRefresh directoryRefresh = (DirectoryRefresh) directoryMsg;
                    processRefresh(directoryRefresh, channelInfo.get());
                    break;
                case UPDATE:
                    DirectoryUpdate directoryUpdate = (DirectoryUpdate) directoryMsg;
                    processUpdate(directoryUpdate, channelInfo.get());
                    break;
                case CLOSE:
                    logger.trace("Received Source Directory Close");
                    break;
                case STATUS:
                    logger.trace("Received Source Directory StatusMsg");
                    break;
                default:
                    logger.warn("Received Unhandled Source Directory Msg Type: {}", msgType);
                    break;
            }
        } else {
            logger.error("Received event for an unknown channel.");
        }

        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Processes a source directory refresh. A refresh adds the services contained within. The
     * service information is stored for later processing.
     *
     * @param directoryRefresh The directory refresh
     * @param channelInfo      The channel information that the refresh was received from
     */
    private void processRefresh(DirectoryRefresh directoryRefresh, ChannelInfo channelInfo) {
        for (Service service : directoryRefresh.serviceList()) {
            // Services without info are skipped because the name and dictionaries come from the
            // info.
            if (!service.checkHasInfo())
                continue;

            processNewService(channelInfo, service);
        }
    }

    /**
     * Processes a new service received from the directory message callback..
     * If we aren't interested in the service, we stop.
     * At this point, we are interested :), or doing wildcard mode.
     * @param channelInfo The channel the service was received on
     * @param service The service
     */
    private void processNewService(ChannelInfo channelInfo, Service service) {
        logger.trace("Processing service name {}", service.info().serviceName().toString());
        if (wildcardMode ||
                upstreamServiceName.contains(service.info().serviceName().toString())) {

            logger.trace("{} is listed or we are wildcard mode", service.info().serviceName().toString());
        } else {
            logger.trace("Ignoring service {}", service.info().serviceName().toString());
            return;
        }

        // Remembering the id routes later updates for this service to processServiceUpdate instead
        // of treating them as new.
        if (!upstreamServiceId.contains(service.serviceId())) {
            logger.trace("Adding service id {} for service {}",
                    service.serviceId(), service.info().serviceName().toString());
            upstreamServiceId.add(service.serviceId());
        }

        ReliableServiceInfo info = processReliableService(service, channelInfo);
        eventDispatcher.getEventBus().post(info);
    }

    /**
     * Processes a service info for a service from directory refresh or add update.
     * Creates a ReliableServiceInfo object and sets various members as
     * necessary for the end user/application.
     *
     * @param service The service information
     * @param channelInfo The channel the service was received on
     * @return ReliableServiceInfo The service state object to be posted to the parent.
     */
    private ReliableServiceInfo processReliableService(Service service, ChannelInfo channelInfo) {
        ReliableServiceInfo info = new ReliableServiceInfo(channelInfo);
        info.setSourceName(service.info().serviceName().toString());
        info.setServiceId(service.serviceId());

        List<String> dictionariesProvidedList = service.info().dictionariesProvidedList();
        if (!dictionariesProvidedList.isEmpty()) {
            // The first provided dictionary is taken as fields and the second as enums. With fewer
            // entries the missing names are left unset here.
            info.setFieldsName(dictionariesProvidedList.get(0));
            if (dictionariesProvidedList.size() > 1)
                info.setEnumsName(dictionariesProvidedList.get(1));
        }

        getDomains(service, info);

        // Service state 1 means UP; any other value is DOWN.
        if(service.state().serviceState() == 1)
            info.setState(FrameworkServiceInfo.FrameworkServiceState.UP);
        else
            info.setState(FrameworkServiceInfo.FrameworkServiceState.DOWN);

        // The latest info per service id is kept as the base for later updates.
        frameworkServiceInfos.put(info.getServiceId(), info);

        return info;
    }

    private void getDomains(Service service, FrameworkServiceInfo info) {
        List<Long> capabilities = service.info().capabilitiesList();

        info.clearDomains();
        // Domains are cleared first so a re-added service does not keep old ones. Only
        // capabilities at or above PIXL_QUERY_DOMAIN, or equal to 17, are kept.
        capabilities.stream()
                .filter((cap) -> ((cap >= FixDomainTypes.PIXL_QUERY_DOMAIN) || (cap == 17L)))
                .forEach(info::addDomain);
    }

    /**
     * Processes a directory update message. Calls the necessary method for processing a
     * service update within the update message.
     *
     * @param directoryUpdate The directory update
     * @param channelInfo     The channel info object contained within the reactor channel event
     *                        that triggered this update.
     */
    private void processUpdate(DirectoryUpdate directoryUpdate, ChannelInfo channelInfo) {
        // Updates for known ids are state or group changes. An unknown id is treated as a new
        // service only if it carries info and is wanted, or wildcard mode is on.
        for (Service service : directoryUpdate.serviceList()) {
            if (upstreamServiceId.contains(service.serviceId())) {
                processServiceUpdate(channelInfo, service);
            } else if (wildcardMode) {
                if (service.checkHasInfo())
                    processNewService(channelInfo, service);
            } else if (service.checkHasInfo() &&
                    upstreamServiceName.contains(service.info().serviceName().toString())) {
                processNewService(channelInfo, service);
            }
        }
    }

    /**
     * Processes a source directory update event
     *
     * @param channelInfo    The channel information
     * @param service The service
     */
    private void processServiceUpdate(ChannelInfo channelInfo, Service service) {

        logger.trace("Processing service update: {}", service.serviceId() );
        Optional<ReliableServiceInfo> info = processReliableServiceUpdate(service, channelInfo);

        info.ifPresent(serviceInfo -> eventDispatcher.getEventBus().post(serviceInfo));
    }

    /**
     * Processes a reliable service update event.
     *
     * @param service The directory service
     * @param channelInfo  The channel information
     * @return the updated service information, if the service state changed
     */
    private Optional<ReliableServiceInfo> processReliableServiceUpdate(Service service, ChannelInfo channelInfo) {
        // UP/DOWN
        // groupState updates.
        // Any or all of these may be present

        ReliableServiceInfo info;
        ReliableServiceInfo oldInfo = frameworkServiceInfos.get(service.serviceId());
        // A service seen on another channel, or never seen, starts from a fresh info holding only
        // the channel. Otherwise the cached info is copied, so its name and dictionaries carry
        // over.
        if (oldInfo == null || !oldInfo.getChannelInfo().equals(channelInfo) ) {
            info = new ReliableServiceInfo(channelInfo);
        } else {
            info = new ReliableServiceInfo(oldInfo);
        }

        info.setServiceId(service.serviceId());
        // Only a state change produces a ReliableServiceInfo event. Group changes are posted
        // inside processServiceInfo, and the method returns empty.
        if (processServiceInfo(service, info)) {
            logger.trace("Service {} is {}", info.getSourceName(), info.getState());

            return Optional.of(info);
        }

        return Optional.empty();
    }

    private boolean processServiceInfo(Service service, FrameworkServiceInfo info) {
        // Handle an up/down change, otherwise post the group state updates.
        boolean postToParent = false;
        // When state is present, group states in the same update are not processed.
        if (service.checkHasState()) {
            if(service.state().serviceState() == 1)
                info.setState(FrameworkServiceInfo.FrameworkServiceState.UP);
            else
                info.setState(FrameworkServiceInfo.FrameworkServiceState.DOWN);

            postToParent = true;
        } else {
            List<Service.ServiceGroup> groups = service.groupStateList();
            ItemGroupInfo frameworkItemGroupInfo;
            for (Service.ServiceGroup group: groups) {
                if (group.group() != null) {
                    frameworkItemGroupInfo = new ItemGroupInfo(group.group());
                    frameworkItemGroupInfo.setServiceId(service.serviceId() );
                    if (group.checkHasStatus()) {
                        // Any group stream state other than OPEN is reported as CLOSED_RECOVERING.
                        if (group.status().streamState() == StreamStates.OPEN)
                            frameworkItemGroupInfo.setStreamState(StreamInfo.StreamState.OPEN);
                        else
                            frameworkItemGroupInfo.setStreamState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    }
                    if (group.checkHasMergedToGroup()) {
                        frameworkItemGroupInfo.setMergedToGroupName(group.mergedToGroup());
                    }

                    eventDispatcher.getEventBus().post(frameworkItemGroupInfo);
                } else {
                    logger.debug("Not sure what to do with this service update. {}", service.serviceId());
                }
            }
        }

        return postToParent;
    }
}

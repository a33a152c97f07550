package com.dortevan.upa.framework.dispatcher;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.dictionary.RWFBasedDataDictionaryManager;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkDictionaryInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRefresh;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRequest;
import com.dortevan.upa.valueadd.reactor.RDMDictionaryMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMDictionaryMsgEvent;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests the fields and enums dictionaries that directory events advertise, and matches
 * refreshes to requests by stream id. It then posts a FrameworkDictionaryInfo on the event bus
 * once a service's dictionaries are complete. Every service that reaches an UP directory event
 * gets exactly one info posted, even when no dictionary is requested.
 */
public class ConsumerRDMDictionaryHandler implements RDMDictionaryMsgCallback
{
	
	/**
	 * Dictionary requests use stream ids 200 to 300 inclusive, so at most 101 can be in flight
	 * before ids repeat.
	 */
	private static final int DICTIONARY_STREAM_LOW_RANGE = 200;
	private static final int DICTIONARY_STREAM_HIGH_RANGE = 300;

	/** Logger */
	private static final Logger logger = LoggerFactory.getLogger(ConsumerRDMDictionaryHandler.class);

	/** The RDM dictionary manager */
	private final RWFBasedDataDictionaryManager dictionaryManager;
	
	/** Whether we've found "our" dictionary yet. */
	private boolean foundIt = false;
	
	/** The Guava event bus */
	private final EventBus eventBus;
	
	/** The event dispatcher */
	private final IEventDispatcher dispatcher;
	
	/** The fields dictionary name */
	private final String fieldsName = "FIXFld";
	
	/** The enums dictionary name */
	private final String enumsName = "FIXEnum";
	
	/** Current stream id */
	private int requestStreamId = -1;
		
	/** Mapping from stream id to the dictionary info of the service the request was made for */
	private final ConcurrentHashMap<Integer, FrameworkDictionaryInfo> dictionaryWatchList = new ConcurrentHashMap<>();
	
	/** Completed dictionary infos, keyed by service id */
	private final ConcurrentHashMap<Integer, FrameworkDictionaryInfo> dictionaryInfoByServiceId = new ConcurrentHashMap<>();
		
	/** Used when building out dictionaries. Associates a manager to a service name */ 
	private final ConcurrentHashMap<String, RWFBasedDataDictionaryManager> managerWatchList = new ConcurrentHashMap<>();
	
	/**
	 * Instrument watch list. Maps streamId to the requested dictionary name (fields or enums). Used when deciding
	 * what purpose to serve the incoming status or refresh message.
	 */
	private final ConcurrentHashMap<Integer, String> instrumentWatchList = new ConcurrentHashMap<>();
	
	/** Whether or not we should request all service dictionaries */
	private final boolean requestAllServiceDictionaries;
	
	/** true if we are to support using FIX Domain RWF messages. */
	private final boolean useRWF;
	

	public ConsumerRDMDictionaryHandler(IEventDispatcher dispatcher,
			RWFBasedDataDictionaryManager dictionaryManager, boolean requestAllServiceDictionaries, 
			boolean useRWFForFIX)	
	{
		this.dictionaryManager = dictionaryManager;
		this.requestAllServiceDictionaries = requestAllServiceDictionaries;
		this.useRWF = useRWFForFIX;
		this.eventBus = dispatcher.getEventBus();
		this.eventBus.register(this);
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Empty when the handler was built without a manager.
	 */
	public Optional<RWFBasedDataDictionaryManager> getDictionaryManager()
	{
		return Optional.ofNullable(dictionaryManager);
	}

	/** Entry point for handling rdm dictionary messages. It performs basic verification of the incoming dictionary event
	 * data. It then handles the message based on its message class: refreshes are processed, status and close
	 * messages on our dictionary streams are logged, and requests are rejected.
	 *  
	 * @return CodecReturnCodes Success in the event processing was successful otherwise {@link CodecReturnCodes} which indicates an interrupt in processing.
	 */
	@Override
	public int rdmDictionaryMsgCallback(RDMDictionaryMsgEvent rdmDictionaryMsgEvent)
	{
		DictionaryMsg dictionaryMsg = rdmDictionaryMsgEvent.rdmDictionaryMsg();
		Msg msg = rdmDictionaryMsgEvent.msg();
		
		if (dictionaryMsg == null)
		{
			logger.error("Received null dictionary message. " + rdmDictionaryMsgEvent);
			return CodecReturnCodes.SUCCESS;
		}
		
		// CLOSE and STATUS are handled alike, and only for streams this handler requested.
		switch (msg.msgClass())
		{
		case MsgClasses.REQUEST:
			logger.error("Received a dictionary request. I'm afraid I can't do that.");
			
			break;
		case MsgClasses.REFRESH:
			logger.debug("Received a dictionary refresh.");
			
			DictionaryRefresh dictionaryRefresh = (DictionaryRefresh) dictionaryMsg;
			processDictionaryRefresh(dictionaryRefresh);
			break;
		case MsgClasses.CLOSE:
			//noinspection fallthrough
		case MsgClasses.STATUS:
			StatusMsg smsg = (StatusMsg) msg;
			String instrument = instrumentWatchList.get(smsg.streamId());
			
			// A status on a stream missing from the instrument watch list returns without touching
			// dictionaryWatchList.
			if (instrument == null || instrument.isEmpty()) {
				// Not for us (at least this object).
				return CodecReturnCodes.SUCCESS;
			}
			
			FrameworkDictionaryInfo dictionaryInfo;
			
			if (instrument.equals(fieldsName)) {
				dictionaryInfo = dictionaryWatchList.remove(smsg.streamId());
				if (smsg.state().text() != null)
					logger.error("Received unexpected stream close for dictionary request {} {} on {}", fieldsName, smsg.state().text().toString(), dictionaryInfo.getServiceName());
				else
					logger.error("Received unexpected stream close for dictionary request {} on {}", fieldsName, dictionaryInfo.getServiceName());
			} else if (instrument.equals(enumsName)) {
				dictionaryInfo = dictionaryWatchList.remove(smsg.streamId());	
				if (smsg.state().text() != null)
					logger.error("Received unexpected stream close for dictionary request {} {} on {}", enumsName, smsg.state().text().toString(), dictionaryInfo.getServiceName());
				else
					logger.error("Received unexpected stream close for dictionary request {} on {}", enumsName, dictionaryInfo.getServiceName());
			}
			break;
		default:
			logger.trace("Received unexpected dictionary event.");
			break;
		}
		
		return CodecReturnCodes.SUCCESS;
	}

	/** Processes the dictionary refresh. Checks to see whether or not
	 * the refresh should be processed. If so, the refresh is processed and if
	 * 	the dictionary is ready, a dictionary event is posted to the Guava event bus.
	 * @param dictionaryRefresh The dictionary refresh
	 */
	private void processDictionaryRefresh(DictionaryRefresh dictionaryRefresh)
	{
		// Removing the instrument entry is the gate. A refresh on an unknown stream, or any later
		// refresh on the same stream, is ignored.
		if (instrumentWatchList.remove(dictionaryRefresh.streamId()) == null)
		{
			logger.trace("Received a dictionary refresh on an unexpected stream {}", dictionaryRefresh.streamId());
			return;
		}
		
		FrameworkDictionaryInfo frameworkDictionaryInfo = dictionaryWatchList.remove(dictionaryRefresh.streamId());
		// The manager is keyed by service name so the fields and enums refreshes of one service
		// build into the same dictionary. It stays in managerWatchList between the two refreshes.
		RWFBasedDataDictionaryManager rwfDictionaryManager = managerWatchList.get(frameworkDictionaryInfo.getServiceName());
		
		logger.trace("Processing {} for {}", dictionaryRefresh.dictionaryType(), frameworkDictionaryInfo.getServiceName());
		
		if (rwfDictionaryManager == null) {
			logger.trace("Making new manager for {}", frameworkDictionaryInfo.getServiceName());
			rwfDictionaryManager = new RWFBasedDataDictionaryManager();
		}
		
		synchronized(rwfDictionaryManager) {
			rwfDictionaryManager.processDictionaryRefresh(dictionaryRefresh);
		}
		
		// Once ready, all per-service watch state is dropped and the result is cached by service
		// id. A later UP event for that id then reposts it instead of requesting again.
		if (rwfDictionaryManager.dictionariesReady())
		{
			logger.trace("Dictionaries are ready. Sending dictionary event.");
			frameworkDictionaryInfo.setDictionary(rwfDictionaryManager.getDictionary());
			managerWatchList.remove(frameworkDictionaryInfo.getServiceName());
			dictionaryWatchList.remove(dictionaryRefresh.streamId());
			dictionaryInfoByServiceId.put(frameworkDictionaryInfo.getServiceId(), frameworkDictionaryInfo);
			eventBus.post(frameworkDictionaryInfo);
			// set the global data dictionary reference in the FrameworkMessage
			// as a convenience to avoid resolving the dictionary for every
			// message
			if (frameworkDictionaryInfo.getFieldsName().equals(fieldsName) &&
				frameworkDictionaryInfo.getEnumsName().equals(enumsName)) {
				logger.trace("Data type: {}", rwfDictionaryManager.getDataType(FixFieldDictionary.MessageType));
				FrameworkMessage.setDataDictionary(rwfDictionaryManager);
			}
		} else {
			logger.trace("Processed a refresh for {}, but dictionary not ready yet. Placing on watchlist.",
					frameworkDictionaryInfo.getServiceName());
			managerWatchList.put(frameworkDictionaryInfo.getServiceName(), rwfDictionaryManager);
		}
	}
	
	/**
	 * Processes incoming ReliableServiceInfo objects from the Directory response handler. If dictionary
	 * requests are needed, the appropriate method is called to make such requests.
	 * 
	 * @param frameworkServiceInfo The service info.
	 */
	@Subscribe
	public void processReliableServiceInfo(ReliableServiceInfo frameworkServiceInfo)
	{
		// We only want to register up services.
		if (frameworkServiceInfo.getState() != FrameworkServiceInfo.FrameworkServiceState.UP) {
			return;
		}
		
		logger.trace("Received Service Event: {} {} {} {} {}", 
				frameworkServiceInfo.getSourceName(),
				frameworkServiceInfo.getServiceId(),
				frameworkServiceInfo.getState(),
				frameworkServiceInfo.getEnumsName(),
				frameworkServiceInfo.getFieldsName());
		
		// Handle services that don't provide any dictionaries.
		if (frameworkServiceInfo.getFieldsName().equals("NONE") &&
				frameworkServiceInfo.getEnumsName().equals("NONE")) {
			
			FrameworkDictionaryInfo dictionaryInfo = new FrameworkDictionaryInfo(frameworkServiceInfo.getSourceName(),
					frameworkServiceInfo.getServiceId(), 
					"NONE",
					"NONE",
					null);
			
			eventBus.post(dictionaryInfo);
			
		// Unless all service dictionaries are requested, only the FIX dictionaries are requested, and only when using RWF.
		} else if (!requestAllServiceDictionaries &&
				(!"FIXFld".equals(frameworkServiceInfo.getFieldsName()) || !"FIXEnum".equals(frameworkServiceInfo.getEnumsName())
				 || !useRWF)) {
			// We don't want this dictionary, post what we have.
			
			FrameworkDictionaryInfo dictionaryInfo =
					new FrameworkDictionaryInfo(
							frameworkServiceInfo.getSourceName(),
							frameworkServiceInfo.getServiceId(),
							"NONE",
							"NONE",
							null);
			
			eventBus.post(dictionaryInfo);
			
		} else {
			try
			{
				FrameworkDictionaryInfo frameworkDictionaryInfo = dictionaryInfoByServiceId.get(frameworkServiceInfo.getServiceId());
				// The dispatcher empties our dictionary when the channel goes down: request it again.
				if (frameworkDictionaryInfo != null && frameworkDictionaryInfo.getDictionary().numberOfEntries() == 0) {
					frameworkDictionaryInfo = null;
					foundIt = false;
				}
				
				// If we don't have it, send out requests.
				if (frameworkDictionaryInfo == null) {
					logger.trace("We don't have this dictionary? Fields: {} Enums: {}",
							frameworkServiceInfo.getFieldsName(),
							frameworkServiceInfo.getEnumsName());
					
					sendDictionaryRequests(frameworkServiceInfo.getChannelInfo(), 
							frameworkServiceInfo.getFieldsName(),
							frameworkServiceInfo.getEnumsName(),
							frameworkServiceInfo.getSourceName(),
							frameworkServiceInfo.getServiceId());
				} else {
					// Post our dictionary event! We already have the dictionary, no need to re-request it.
					if (frameworkDictionaryInfo.getDictionary().numberOfEntries() > 0) {
						logger.trace("We have this dictionary. Fields: {} Enums: {}",
								frameworkServiceInfo.getFieldsName(),
								frameworkServiceInfo.getEnumsName());
						
						eventBus.post(frameworkDictionaryInfo);
					}
				}
			}
			catch (FrameworkException fe)
			{
				logger.error("Error sending dictionary requests: {}", fe.getMessage());
			}
		}
		
		logger.trace("Finished with reliable service event");
	}
	
	@Subscribe
	public void processQueueServiceInfo(QueueMessagingServiceInfo queueServiceInfo) {
		// Queue messaging services get a dictionary info without dictionaries.
		processNoDictionaryService(queueServiceInfo);
	}
	
	/**
	 * Posts an info with "NONE" names for services that never carry dictionaries.
	 */
	private void processNoDictionaryService(FrameworkServiceInfo serviceInfo) {
		FrameworkDictionaryInfo dictionaryInfo =
				new FrameworkDictionaryInfo(
						serviceInfo.getSourceName(),
						serviceInfo.getServiceId(),
						"NONE",
						"NONE");
		
		eventBus.post(dictionaryInfo);		
	}
	
	/**
	 * Sends the actual dictionary requests. 
	 * 
	 * @param channelInfo The channel to send the requests on.
	 * @param fieldsInstrument The fields instrument name
	 * @param enumsInstrument The enums instrument name
	 * @param serviceName The name of the dictionary provider
	 * @param serviceId The id of the dictionary provider
	 * @throws FrameworkException if no encode iterator could be obtained
	 */
	private void sendDictionaryRequests(ChannelInfo channelInfo, 
			String fieldsInstrument, 
			String enumsInstrument, 
			String serviceName,
			int serviceId) throws FrameworkException
	{		
		FrameworkDictionaryInfo frameworkDictionaryInfo = new FrameworkDictionaryInfo(
				serviceName, serviceId, fieldsInstrument, enumsInstrument);
		
		// Each request gets its own 1024-byte encode iterator. If the enums iterator cannot be
		// obtained, the fields request has already been sent and is still being watched.
		EncodeIterator fieldsEncIter = dispatcher.getEncodeIterator(channelInfo, (1024))
				.orElseThrow(FrameworkMemoryException::new);

		int fieldsRequestStream = getNextStreamId();
		
		// Only the first service advertising the FIX pair is given the shared dictionaryManager.
		// Later FIX services get a fresh manager at refresh time. foundIt is reset when a cached
		// dictionary turns out empty, so a re-request attaches the shared manager again.
		if (fieldsInstrument.equals(fieldsName) &&
			enumsInstrument.equals(enumsName) &&
			!foundIt) {
				// This is "our" dictionary. Make sure it goes into
				// the dictionary manager queue for our later use.
				managerWatchList.put(serviceName, dictionaryManager);
				foundIt = true;
		}

		
		// Both watch lists must be filled before submitting, or a fast refresh would be dropped as
		// an unexpected stream. The fields and enums requests share one FrameworkDictionaryInfo.
		dictionaryWatchList.put(fieldsRequestStream, frameworkDictionaryInfo);
		instrumentWatchList.put(fieldsRequestStream, fieldsInstrument);
		encodeDictionaryRequest(fieldsRequestStream, fieldsInstrument, serviceId, fieldsEncIter);
		dispatcher.submitMessage(fieldsEncIter);
		
		EncodeIterator enumEncIter = dispatcher.getEncodeIterator(channelInfo, (1024)).orElseThrow(FrameworkMemoryException::new);
		int enumsRequestStream = getNextStreamId();
		dictionaryWatchList.put(enumsRequestStream, frameworkDictionaryInfo);
		instrumentWatchList.put(enumsRequestStream, enumsInstrument);
		encodeDictionaryRequest(enumsRequestStream, enumsInstrument, serviceId, enumEncIter);
		dispatcher.submitMessage(enumEncIter);
	}
	
	/** Makes a dictionary request
	 * 
	 * @param streamId The source's streamId
	 * @param dictionaryName The dictionary being requested
	 * @param serviceId The service id 
	 * @param encodeIterator encode iterator used to encode dictionary request
	 */
	private void encodeDictionaryRequest(int streamId, String dictionaryName, int serviceId, EncodeIterator encodeIterator)
	{
		DictionaryRequest requestMessage = (DictionaryRequest) DictionaryMsgFactory.createMsg();
    	requestMessage.rdmMsgType(DictionaryMsgType.REQUEST);
    	requestMessage.clear();
    	requestMessage.dictionaryName().data(dictionaryName);
    	requestMessage.streamId(streamId);
    	requestMessage.serviceId(serviceId); 
    	int ret = requestMessage.encode(encodeIterator);
    	if (ret != CodecReturnCodes.SUCCESS)
      	{
          logger.error("Failed to encode dictionary request: " + CodecReturnCodes.toString(ret));
      	}
	}
	
	/**
	 * The first call returns 200, then 201, 202 and so on. After 300 it wraps to 200. It is
	 * synchronized so concurrent requests never share an id.
	 */
	private synchronized int getNextStreamId() {
		if (requestStreamId == -1) {
			requestStreamId = DICTIONARY_STREAM_LOW_RANGE;
		} else {
			requestStreamId ++;
			if (requestStreamId > DICTIONARY_STREAM_HIGH_RANGE) {
				requestStreamId = DICTIONARY_STREAM_LOW_RANGE;
			}
		}
		
		logger.trace("next stream id: {}", requestStreamId);
		
		return requestStreamId;
	}
}

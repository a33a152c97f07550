/*
 * Answers consumers' dictionary requests on the provider side by encoding the field or
 * enumerated-type dictionary held by a DataDictionaryManager and submitting it through the
 * dispatcher. The callback first resolves the event's reactor channel to a ChannelInfo, since
 * encode buffers are obtained per channel; events for an unknown channel are dropped after
 * logging. A request with a verbosity other than NORMAL or a dictionary name other than FIXFld or
 * FIXEnum, and an undecodable event that still carries a raw message, are answered with the
 * closed, suspect status built by sendDictionaryRequestReject. Every path returns SUCCESS to the
 * reactor.
 */
package com.dortevan.upa.framework.dispatcher;

import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.DataDictionaryMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.rdm.Dictionary;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRequest;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryStatus;
import com.dortevan.upa.valueadd.reactor.RDMDictionaryMsgCallback;
import com.dortevan.upa.valueadd.reactor.RDMDictionaryMsgEvent;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Provides message handling callbacks that the provider application will register */
public class ProviderRDMDictionaryHandler implements RDMDictionaryMsgCallback {

    /**
     * Encode buffer of 5 × 1024 × 1024 = 5,242,880 bytes, used for both full dictionary responses.
     */
    private static final int DICTIONARY_MSG_SIZE = 5 * 1024 * 1024;
    private final static Logger logger = LoggerFactory.getLogger(ProviderRDMDictionaryHandler.class);
    private final DataDictionaryMessageEncoder messageEncoder;
    private final DataDictionaryManager dictionaryManager;
    /**
     * Set once in the constructor. It maps channels, supplies encode buffers and submits encoded
     * messages.
     */
    private IEventDispatcher dispatcher = null;

    public ProviderRDMDictionaryHandler(IEventDispatcher dispatcher, DataDictionaryManager dictionaryManager) {

        messageEncoder = new DataDictionaryMessageEncoder(dictionaryManager);

        // Hands the same manager to FrameworkMessage through its static setter, so constructing
        // this handler also affects that class.
        FrameworkMessage.setDataDictionary(dictionaryManager);
        this.dictionaryManager = dictionaryManager;
        this.dispatcher = dispatcher;
    }

    /**
     * Wraps the manager given to the constructor. It is empty only if null was passed.
     */
    public Optional<DataDictionaryManager> getDictionaryManager() {

        return Optional.ofNullable(dictionaryManager);
    }

    @Override
    public int rdmDictionaryMsgCallback(RDMDictionaryMsgEvent event) {

        DictionaryMsg dictionaryMsg = event.rdmDictionaryMsg();

        Optional<ChannelInfo> optChannelInfo = dispatcher.getChannelInfo(event.reactorChannel());
        if (!optChannelInfo.isPresent()) {
            logger.error("Received event for an unknown channel.");
            return CodecReturnCodes.SUCCESS;
        }

        final ChannelInfo channelInfo = optChannelInfo.get();
        // A null decoded message means the reactor could not decode the event. The raw message,
        // when present, still supplies the stream id to reject on.
        if (dictionaryMsg == null) {
            logger.error("dictionaryMsgCallback() received error: {}", event.errorInfo().error().text());

            if (event.msg() != null) {
                try {
                    sendDictionaryRequestReject(event.msg().streamId(), channelInfo, "Invalid request");
                } catch (FrameworkException fe) {
                    logger.error("Error sending dictionary request reject {}", fe.getMessage());
                }
            }

            return CodecReturnCodes.SUCCESS;
        }

        // Only REQUEST messages are answered. Any other type is logged at trace level and ignored.
        switch (dictionaryMsg.rdmMsgType()) {
            case REQUEST:
                try {
                    final DictionaryRequest requestMessage = (DictionaryRequest) dictionaryMsg;
                    if (requestMessage.verbosity() != Dictionary.VerbosityValues.NORMAL) {
                        logger.error("Unsupported verbosity level request.");
                        sendDictionaryRequestReject(dictionaryMsg.streamId(),
                                channelInfo,
                                "Unsupported verbosity level: " + requestMessage.verbosity());
                        // Leaves the switch once the reject is sent, so no dictionary is encoded.
                        break;
                    }

                    // Names are matched exactly and case-sensitively, so a request for "fixfld"
                    // falls through to the reject branch.
                    if ("FIXFld".equals(requestMessage.dictionaryName().toString())) {
                        // An empty Optional from the dispatcher becomes a
                        // FrameworkMemoryException, which is caught below like an encode error.
                        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, DICTIONARY_MSG_SIZE)
                                .orElseThrow(FrameworkMemoryException::new);

                        messageEncoder.createFieldDictionaryResponse(requestMessage.streamId(),
                                requestMessage.serviceId(),
                                encodeIterator);

                        logger.info("Sending Fields response");
                        dispatcher.submitMessage(encodeIterator);
                    } else if ("FIXEnum".equals(requestMessage.dictionaryName().toString())) {
                        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, DICTIONARY_MSG_SIZE)
                                .orElseThrow(FrameworkMemoryException::new);

                        messageEncoder.createEnumTypeDictionaryResponse(requestMessage.streamId(),
                                requestMessage.serviceId(), encodeIterator);

                        logger.info("Sending Enums response");
                        dispatcher.submitMessage(encodeIterator);
                    } else {
                        logger.error("Sending dictionary reject response for {}", requestMessage.dictionaryName().toString());
                        sendDictionaryRequestReject(dictionaryMsg.streamId(),
                                channelInfo,
                                "Unsupported dictionary name: " + requestMessage.dictionaryName().toString());
                    }
                } catch (FixDomainException | FrameworkException fde) {
                    // Failures while encoding or submitting are only logged. The consumer then
                    // receives neither the dictionary nor a reject.
                    logger.error("Error creating dictionary dictionaryMsg! {}", fde.getMessage());
                }
                break;
            default:
                logger.trace("Received Unhandled Dictionary Msg Type: {}", dictionaryMsg.rdmMsgType());
                break;
        }
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Builds a status that closes the caller's stream, marks the data suspect with a NOT_FOUND
     * code and carries the given text.
     */
    private void sendDictionaryRequestReject(int streamId, ChannelInfo channelInfo, String rejectMessage)
            throws FrameworkException {
        DictionaryStatus dictionaryStatus = (DictionaryStatus) DictionaryMsgFactory.createMsg();
        dictionaryStatus.rdmMsgType(DictionaryMsgType.STATUS);

        dictionaryStatus.clear();
        dictionaryStatus.streamId(streamId);
        dictionaryStatus.applyHasState();
        dictionaryStatus.state().dataState(DataStates.SUSPECT);
        dictionaryStatus.state().code(StateCodes.NOT_FOUND);
        dictionaryStatus.state().streamState(StreamStates.CLOSED);
        dictionaryStatus.state().text().data(rejectMessage);

        // 1024 / 4 evaluates to 256 bytes, enough room only for a short status text. A missing
        // buffer throws to the caller, unlike encode and submit failures, which are handled here.
        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, 1024 / 4)
                .orElseThrow(FrameworkMemoryException::new);

        try {
            // An encode failure is logged and nothing is submitted.
            if (dictionaryStatus.encode(encodeIterator) != CodecReturnCodes.SUCCESS) {
                logger.error("Error encoding dictionary reject!");
                return;
            }
            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe) {
            logger.error("Error sending dictionary reject!");
        }
    }

}

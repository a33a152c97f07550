/*
 * Decodes a routable FIX message from an RWF message body into a RoutableFixMessage. Each public
 * decode checks that the dictionary manager is ready and stores the iterator and message in
 * fields. It then calls startDecode, which opens the element list, and decodeStandardFields, which
 * walks the list's entries. The first decode picks a message object from a factory using the
 * element list's number, while the second fills a message supplied by the caller. All decode state
 * lives in fields, so calls on one instance must not overlap.
 */
package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.exceptions.RoutableFixMessageException;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessageFactory;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.valueadd.domainrep.rdm.queue.QueueData;
import com.dortevan.upa.valueadd.domainrep.rdm.queue.QueueMsgFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to decode routable FIX messages from an element list.
 */
public class RoutableFixMessageDecoder implements FrameworkMessageDecoder
{
    private static final Logger logger = LoggerFactory.getLogger(RoutableFixMessageDecoder.class);
    // Decoders for reuse
    private final Int intDecoder = CodecFactory.createInt();
    /**
     * The Int and Buffer decoders are cleared and refilled for each entry, so a value read from
     * them holds only until the next entry is decoded.
     */
    private final Buffer bufferDecoder = CodecFactory.createBuffer();
    private final ElementList elementList = CodecFactory.createElementList();
    private final ElementEntry elementEntry = CodecFactory.createElementEntry();
    /**
     * Set on each decode call and read by decodeStandardFields, which writes every decoded field
     * into it.
     */
    private RoutableFixMessage routableMessage = null;
    /**
     * Points at the caller's iterator until startDecode may switch it to queueDecodeIterator for
     * an opaque payload.
     */
    private DecodeIterator decodeIterator;
    /**
     * Re-pointed at the queue data's encoded body each time an opaque container is decoded.
     */
    private final DecodeIterator queueDecodeIterator = CodecFactory.createDecodeIterator();
    private final QueueData queueData = QueueMsgFactory.createQueueData();
    private Msg msg;
    /**
     * Must be non-null and report ready, or both decode methods throw before any field is changed.
     */
    private DataDictionaryManager dictionaryManager = null;

    /**
     * Has nothing to reset, because each decode overwrites the iterator, message and target
     * fields.
     */
    @Override
    public void clear()
    {
    }

    /**
     * Instantiates a new routable fix message decoder.
     *
     * @param dictionaryManager the dictionary manager
     */
    public RoutableFixMessageDecoder(DataDictionaryManager dictionaryManager)
    {
        this.dictionaryManager = dictionaryManager;
    }


    @Override
    public RoutableFixMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException
    {
        if (dictionaryManager == null)
        {
            throw new FixDomainException("Cannot decodeBody messages without a dictionary manager!");
        }
        else if (!dictionaryManager.dictionariesReady())
        {
            throw new FixDomainException("Cannot decodeBody message. Dictionary manager is not initialized!");
        }

        this.decodeIterator = decodeIterator;
        this.msg = msg;

        startDecode();

        // The element list must already be decoded, because its number selects the message class;
        // an empty Optional becomes a RoutableFixMessageException.
        this.routableMessage = RoutableFixMessageFactory.getRoutableFixMessage(elementList.elementListNum(), streamProperties)
                .orElseThrow(RoutableFixMessageException::new);

        assert (routableMessage != null);
        decodeStandardFields();

        return routableMessage;
    }


    /**
     * Fills the given message in place without consulting the factory, and uses the same
     * dictionary check as the other decode.
     */
    public RoutableFixMessage decode(RoutableFixMessage message, Msg msg, DecodeIterator decodeIterator) throws FixDomainException
    {
        if (dictionaryManager == null || !dictionaryManager.dictionariesReady())
        {
            throw new FixDomainException("Cannot decodeBody messages without a dictionary manager!");
        }

        this.decodeIterator = decodeIterator;
        this.msg = msg;
        this.routableMessage = message;
        startDecode();
        decodeStandardFields();

        return message;
    }

    /**
     * Rule processors are accepted but not stored or used by this decoder.
     */
    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor)
    {
    }


    /**
     * Inits the message's decode iterator
     *
     * @throws FixDomainException the fix domain exception
     */

    private void startDecode() throws FixDomainException
    {
        // For an opaque container the element list sits inside a queue data body; for an element
        // list the caller's iterator is already positioned.
        switch (msg.containerType())
        {
            case DataTypes.OPAQUE:
                queueData.clear();
                queueData.decode(decodeIterator, msg);
                Buffer queueBuffer = queueData.encodedDataBody();
                // Uses the codec's own major and minor RWF version for the inner buffer.
                queueDecodeIterator.setBufferAndRWFVersion(queueBuffer, Codec.majorVersion(), Codec.minorVersion());
                // Replacing the field makes decodeStandardFields read entries from the queue body
                // instead of the outer message.
                decodeIterator = queueDecodeIterator;
                break;
            case DataTypes.ELEMENT_LIST:
                break;
            // Any other container type is only logged, and decoding still goes on with the
            // original iterator.
            default:
                logger.error("Unexpected container type.");
                break;
        }

        // we may be decoding an ElementList, so decode payload if present.
        elementList.clear();
        // No local set definitions are passed. Only negative return codes are treated as failures.
        int ret = elementList.decode(decodeIterator, null);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            throw new FixDomainException("CacheableFixMessageEncoder: Failed to initialize list decoder : " + CodecReturnCodes.toString(ret));
        }
    }


    private void decodeStandardFields() throws FixDomainException
    {
        int ret;
        /* decode each entry in list */
        while ((ret = elementEntry.decode(decodeIterator)) != CodecReturnCodes.END_OF_CONTAINER)
        {
            if (ret < CodecReturnCodes.SUCCESS)
            {
                throw new FixDomainException("RoutableFixMessageDecoder: Failed to decode entry : " + CodecReturnCodes.toString(ret));
            }
            // Decode value

            /* decode object into appropriate object based on dataType */
            switch (elementEntry.dataType())
            {
                // INT entries decode into intDecoder and every other type into bufferDecoder, so
                // each name case below reads whichever decoder matches the type it expects.
                case DataTypes.INT:
                    intDecoder.clear();
                    ret = intDecoder.decode(decodeIterator);
                    break;
                default:
                    bufferDecoder.clear();
                    ret = bufferDecoder.decode(decodeIterator);
                    break;
            }
            if (ret < CodecReturnCodes.SUCCESS)
            {
                throw new FixDomainException("RoutableFixMessageDecoder: Failed to decode value : " + CodecReturnCodes.toString(ret));
            }

            // Matching is by entry name against the encoder's constants, so both sides must use
            // the same strings.
            switch (elementEntry.name().toString())
            {
                case RoutableFixMessageEncoder.TimeStamp:
                    routableMessage.setTimeStamp(intDecoder.toLong());
                    continue;

                case RoutableFixMessageEncoder.MessageType:
                    // Narrows the decoded long to int, so values outside the int range wrap.
                    routableMessage.setMessageType((int) intDecoder.toLong());
                    continue;

                case RoutableFixMessageEncoder.SenderCompId:
                    routableMessage.setSenderCompID(bufferDecoder.toString());
                    continue;

                case RoutableFixMessageEncoder.SenderSubId:
                    routableMessage.setSenderSubID(bufferDecoder.toString());
                    break;

                case RoutableFixMessageEncoder.FixFields:
                    routableMessage.setEncodedFixFields(bufferDecoder);
                    continue;

                // Unrecognised names become named values: INT is stored as a long, BUFFER or
                // FIELD_LIST as the shared buffer, and any other type is logged and skipped.
                default:
                    // Store the value in its proper place
                    switch (elementEntry.dataType())
                    {
                        case DataTypes.INT:
                            routableMessage.setNamedValue(elementEntry.name().toString(), intDecoder.toLong());
                            continue;
                        case DataTypes.BUFFER:
                        case DataTypes.FIELD_LIST:
                            routableMessage.setNamedValue(elementEntry.name().toString(), bufferDecoder);
                            continue;

                        default:
                            logger.error("Cannot process field {} with unexpected value type {}",
                                    elementEntry.name().toString(), elementEntry.dataType());
                    }
            }
        }
    }


}

/*
 * Encodes a RoutableFixMessage as a reliable generic message whose body is an element list. encode
 * rejects any other message type, stores the caller's iterator, and lets the inherited
 * prepareReliableMessage open the message with an element-list payload. It then opens the list
 * numbered for the message's class, writes the timestamp, message type and sender IDs, and hands
 * itself to the message so it can append its own entries through the public add methods. The
 * encoded FIX fields go in last, and then the list and the message are completed in that order.
 * The add methods are only usable between opening and completing the list, and they share reusable
 * codec objects held by the instance.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.ElementListFlags;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.MessageAttributeContainer;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessageFactory;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import org.slf4j.LoggerFactory;

/**
 * The encoder for {@link RoutableFixMessage}s.
 */
public class RoutableFixMessageEncoder extends CompoundMessageEncoder implements FrameworkMessageEncoder {
    /**
     * Element-entry names written into the element list; each add call receives one of these, or a
     * name chosen by the message, as elementName.
     */
    public static final String TimeStamp = "01";
    public static final String MessageType = "06";
    public static final String SenderCompId = "09";
    public static final String SenderSubId = "10";
    public static final String FixFields = "11";
    public static final int INNER_MESSAGE_PADDING = 256;

    /**
     * Scratch codec objects reused by every add call and cleared before each use, so one instance
     * holds per-message state and encodes one message at a time.
     */
    private final ElementList elementList = CodecFactory.createElementList();
    private final ElementEntry elementEntry = CodecFactory.createElementEntry();
    private final Int intEncoder = CodecFactory.createInt();
    private final Buffer bufferEncoder = CodecFactory.createBuffer();
    private final Buffer elemEntryName = CodecFactory.createBuffer();


    public RoutableFixMessageEncoder(DataDictionaryManager dictionaryManager) {
        super(LoggerFactory.getLogger(RoutableFixMessageEncoder.class));
    }

    public RoutableFixMessageEncoder() {
        super(LoggerFactory.getLogger(RoutableFixMessageEncoder.class));
    }

    @Override
    public void encode(UPAStreamProperties streamProperties, String itemName, FrameworkMessage message,
                       DestinationType destinationType, EncodeIterator encodeIterator)
            throws FixDomainException {
        if (!(message instanceof RoutableFixMessage)) {
            throw new FixDomainException("Message is not a RoutableFixMessage!");
        }
        RoutableFixMessage routableFixMessage = (RoutableFixMessage) message;
        // Both fields point at the caller's iterator before prepareMessage runs, so the inherited
        // message setup and the element list below write into the same output.
        this.encodeIterator = encodeIterator;

        this.outerIterator = encodeIterator;

        // The generic message must be initialised before the element list, because the list is
        // nested in its body; completion later runs in the reverse order.
        prepareMessage(streamProperties, itemName, destinationType, routableFixMessage);

        prepareElementList(routableFixMessage);
        addStandardFields(routableFixMessage);
        // Callback into the message, which appends its type-specific entries by calling addLong,
        // addString, addBoolean or addBuffer on this encoder while the list is still open.
        routableFixMessage.encodeAdditionalFields(this);

        // The pre-encoded FIX fields are the last entry; a null or blank buffer is skipped and the
        // message is still completed.
        addBuffer(routableFixMessage.getEncodedFixFields(), FixFields);
        completeEncode(destinationType);
    }

    @Override
    public void clear() {

    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {

    }

    private void prepareMessage(UPAStreamProperties streamProperties, String messageName,
                                DestinationType destinationType, RoutableFixMessage message) throws FixDomainException {

        // An absent attribute container is passed on as null rather than as an empty Optional.
        MessageAttributeContainer messageAttributeContainer =
                message.getMessageAttributes().orElse(null);
        prepareReliableMessage(streamProperties, messageName, DataTypes.ELEMENT_LIST, messageAttributeContainer);
    }

    private void prepareElementList(RoutableFixMessage message) throws FixDomainException {
        elementList.clear();
        // The list carries an info section holding the element list number set below, and its
        // entries are standard named entries.
        elementList.flags(ElementListFlags.HAS_STANDARD_DATA | ElementListFlags.HAS_ELEMENT_LIST_INFO);

        logger.trace("Class is {}", message.getClass().getCanonicalName());
        // The number is looked up by the message's concrete class, so each subclass needs its own
        // registration; an unregistered class falls back to 32767, the largest signed 16-bit
        // value.
        Integer elementListNum = RoutableFixMessageFactory
                .getNumberForClass(message.getClass())
                .orElse(32767);

        elementList.elementListNum(elementListNum);
        // No set definitions are supplied, so every entry is written as a standard named entry;
        // only negative return codes count as failure here, while the add methods reject any code
        // other than SUCCESS.
        int ret = elementList.encodeInit(encodeIterator, null, 0);
        if (ret < CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("CacheableFixMessageEncoder: Failed to initialize list encoder : "
                    + CodecReturnCodes.toString(ret));
        }
    }

    private void addStandardFields(RoutableFixMessage message) throws FixDomainException {
        // Timestamp and message type are always written, even when zero, whereas the two sender
        // IDs are dropped by addString when null or empty.
        addLong(message.getTimeStamp(), TimeStamp);
        addLong(message.getMessageType(), MessageType);

        addString(message.getSenderCompID(), SenderCompId);
        addString(message.getSenderSubID(), SenderSubId);
    }

    /**
     * Writes one INT entry named elementName; for example, addLong(5, MessageType) adds an entry
     * named by MessageType with value 5. A return other than SUCCESS, including a buffer that is
     * too small, is thrown as FixDomainException.
     */
    public void addLong(long value, String elementName)
            throws FixDomainException {
        int ret;
        elementEntry.clear();
        elementEntry.dataType(DataTypes.INT);
        intEncoder.clear();
        intEncoder.value(value);
        elemEntryName.clear();
        elemEntryName.data(elementName);
        elementEntry.name(elemEntryName);
        if ((ret = elementEntry.encode(encodeIterator, intEncoder)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
        }
    }

    public void addString(String value, String elementName)
            throws FixDomainException {
        // Null and the empty string both leave the element out entirely, so a decoder sees no
        // entry rather than an empty one.
        if (value == null || value.equals("")) {
            return; // no value
        }
        // add buffer
        int ret;
        elementEntry.clear();
        elementEntry.dataType(DataTypes.BUFFER);
        elemEntryName.clear();
        elemEntryName.data(elementName);
        elementEntry.name(elemEntryName);
        bufferEncoder.clear();
        bufferEncoder.data(value);
        if ((ret = elementEntry.encode(encodeIterator, bufferEncoder)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
        }
    }

    /**
     * There is no boolean entry type here: true is written as INT 1 and false as INT 0, so readers
     * must treat the element as an integer.
     */
    public void addBoolean(boolean value, String elementName)
            throws FixDomainException {
        int ret;
        elementEntry.clear();
        elementEntry.dataType(DataTypes.INT);
        intEncoder.clear();
        if (value) {
            intEncoder.value(1);
        } else {
            intEncoder.value(0);
        }
        elemEntryName.clear();
        elemEntryName.data(elementName);
        elementEntry.name(elemEntryName);
        if ((ret = elementEntry.encode(encodeIterator, intEncoder)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
        }
    }

    public void addBuffer(Buffer buffer, String elementName)
            throws FixDomainException {
        // A null or blank buffer is skipped. Otherwise the caller's buffer is encoded directly,
        // without going through bufferEncoder.
        if (buffer == null || buffer.isBlank()) {
            return; // no value
        }
        // add buffer
        int ret;
        elementEntry.clear();
        elementEntry.dataType(DataTypes.BUFFER);
        elemEntryName.clear();
        elemEntryName.data(elementName);
        elementEntry.name(elemEntryName);

        if ((ret = elementEntry.encode(encodeIterator, buffer)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
        }
    }

    private void completeEncode(DestinationType destinationType) throws FixDomainException {
        // complete encoding elementList and genericMsg
        int ret;
        // The inner list must be completed before the outer message so that the message length
        // covers the finished list; passing true commits the encoded bytes rather than rolling
        // them back.
        if ((ret = elementList.encodeComplete(encodeIterator, true)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error finalizing element list encode " + CodecReturnCodes.toString(ret));
        }

        if ((ret = genericMsg.encodeComplete(encodeIterator, true)) != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("Error finalizing message encode " + CodecReturnCodes.toString(ret));
        }

    }
}

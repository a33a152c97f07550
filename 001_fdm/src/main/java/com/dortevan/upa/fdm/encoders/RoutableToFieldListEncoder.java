/*
 * Wraps a routable FIX message's already-encoded FIX fields as the field-list body of a generic
 * message and encodes it through the caller's iterator. encode checks the message type and hands
 * off to routableToFieldList, which rebuilds the same GenericMsg and name buffer from the stream
 * properties and item name on every call. Because both objects are instance fields reused across
 * calls, one instance holds shared state between encodes. The destination type is not used, and
 * clear and addRuleProcessor do nothing.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link FrameworkMessageEncoder} will encode the FIX fields of a {@link RoutableFixMessage}
 * as a field list body.
 * It will encode the message into a {@link GenericMsg}.
 */
public class RoutableToFieldListEncoder implements FrameworkMessageEncoder {
    private final Logger logger = LoggerFactory.getLogger(RoutableToFieldListEncoder.class);
    /**
     * Reused for every encode and reset at the start of routableToFieldList, so nothing from the
     * previous message is carried over.
     */
    private final GenericMsg gMsg = (GenericMsg) CodecFactory.createMsg();
    private final Buffer itemNameBuffer = CodecFactory.createBuffer();

    @Override
    public void clear() {
    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {

    }

    @Override
    public void encode(UPAStreamProperties streamProperties, String itemName, FrameworkMessage message,
                       DestinationType destinationType, EncodeIterator encodeIterator) throws FixDomainException {
        // Any other FrameworkMessage type is rejected before the shared message is touched.
        if (!(message instanceof RoutableFixMessage)) {
            throw new FixDomainException("Message is not a RoutableFixMessage");
        }

        RoutableFixMessage routableFixMessage = (RoutableFixMessage) message;
        routableToFieldList(streamProperties, itemName, routableFixMessage, encodeIterator);
    }

    private void routableToFieldList(UPAStreamProperties streamProperties, String itemname,
                                     RoutableFixMessage message, EncodeIterator encodeIterator)
            throws FixDomainException {

        // Required because gMsg is reused; without it, flags and values from the last encode would
        // remain.
        gMsg.clear();
        gMsg.msgClass(MsgClasses.GENERIC);
        gMsg.streamId(streamProperties.getStreamId());
        // The applyHas flags mark the key's service id, name and name type as present alongside
        // the values set here.
        gMsg.applyHasMsgKey();
        gMsg.msgKey().applyHasServiceId();
        gMsg.applyMessageComplete();
        gMsg.msgKey().serviceId(streamProperties.getServiceId());
        gMsg.msgKey().applyHasName();
        // The item name goes through the reused buffer and becomes the key name, typed as a RIC.
        itemNameBuffer.clear();
        itemNameBuffer.data(itemname);
        gMsg.msgKey().name(itemNameBuffer);
        gMsg.msgKey().nameType(InstrumentNameTypes.RIC);
        gMsg.msgKey().applyHasNameType();

        gMsg.domainType(streamProperties.getMessageDomain());
        gMsg.containerType(DataTypes.FIELD_LIST);
        // The body is the message's pre-encoded FIX fields taken as they are; FIELD_LIST tells the
        // reader how to decode them.
        gMsg.encodedDataBody(message.getEncodedFixFields());
        int ret;
        // Only codes below SUCCESS count as failures; these are logged and rethrown with the
        // code's text.
        if ((ret = gMsg.encode(encodeIterator)) < CodecReturnCodes.SUCCESS) {
            logger.error("Error encoding message: {}", CodecReturnCodes.toString(ret));
            throw new FixDomainException("Error encoding field list: " + CodecReturnCodes.toString(ret));
        }
    }
}

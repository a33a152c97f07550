/*
 * Fills one reusable generic message with a stream id, a service id and a name key, then starts
 * encoding it through an encode iterator. Encoding stops after encodeInit, so the payload of the
 * given container type and the completion of the message are left to later calls on the same
 * iterator. The encodeIterator field must be set before prepareReliableMessage runs, because it is
 * passed straight to encodeInit. The message and the name buffer are shared across calls and are
 * reset at the start of each call.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.MessageAttributeContainer;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import org.slf4j.Logger;

class CompoundMessageEncoder {
    final Logger logger;
    /**
     * Reused for every message; its flags and key persist until the next clear.
     */
    final GenericMsg genericMsg = (GenericMsg)CodecFactory.createMsg();
    EncodeIterator encodeIterator;
    EncodeIterator outerIterator;
    /**
     * Backs the key name, so its content belongs to the message until the next call overwrites it.
     */
    private final Buffer itemNameBuffer = CodecFactory.createBuffer();

    CompoundMessageEncoder(final Logger logger) {
        this.logger = logger;
    }

    void prepareReliableMessage(final UPAStreamProperties streamProperties,
                                final String messageName,
                                final int containerType,
                                final MessageAttributeContainer messageAttributeContainer)
            throws FixDomainException {

        // Clearing first stops the flags and key fields of the previous message from carrying over
        // into this one.
        genericMsg.clear();
        genericMsg.msgClass(MsgClasses.GENERIC);
        genericMsg.streamId(streamProperties.getStreamId());
        genericMsg.applyMessageComplete();

        genericMsg.applyHasMsgKey();
        genericMsg.msgKey().applyHasServiceId();
        genericMsg.msgKey().serviceId(streamProperties.getServiceId());
        genericMsg.msgKey().applyHasName();
        itemNameBuffer.clear();
        itemNameBuffer.data(messageName);
        genericMsg.msgKey().name(itemNameBuffer);
        // The name is always typed as a RIC, whatever the domain.
        genericMsg.msgKey().nameType(InstrumentNameTypes.RIC);
        genericMsg.msgKey().applyHasNameType();

        logger.debug("Encoding message with domain: {}", streamProperties.getMessageDomain());
        genericMsg.domainType(streamProperties.getMessageDomain());
        genericMsg.containerType(containerType);
        final int ret = genericMsg.encodeInit(encodeIterator, 0);
        // Only negative codes are failures, so positive informational codes let encoding continue.
        if (ret < CodecReturnCodes.SUCCESS) {
            throw new FixDomainException(
                    "CompoundMessageEncoder: Failed to initialize msg encoder : " + CodecReturnCodes.toString(ret));
        }
    }
}

package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.exceptions.FixDropMessageException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixMessageToFieldListEncoder implements FrameworkMessageEncoder {
    private final Logger logger = LoggerFactory.getLogger(FixMessageToFieldListEncoder.class);
    private final GenericMsg gMsg = (GenericMsg) CodecFactory.createMsg();
    private final Buffer itemNameBuffer = CodecFactory.createBuffer();
    private final FixToRWFEncoder fixToRWFEncoder;

    public FixMessageToFieldListEncoder(final DataDictionaryManager dataDictionaryManager) {
        fixToRWFEncoder = new FixToRWFEncoder(dataDictionaryManager);
    }

    public FixMessageToFieldListEncoder(final DataDictionaryManager dataDictionaryManager, final RuleProcessor ruleProcessor) {
        fixToRWFEncoder = new FixToRWFEncoder(dataDictionaryManager, ruleProcessor);
    }

    public void encode(UPAStreamProperties streamProperties, String itemName, String message, DestinationType destinationType, EncodeIterator encodeIterator) throws FixDomainException {
        fixStringToFieldList(streamProperties, itemName, message, encodeIterator);
    }

    @Override
    public void clear() {

    }

    @Override
    public void addRuleProcessor(final RuleProcessor ruleProcessor) {
        fixToRWFEncoder.setRuleProcessor(ruleProcessor);
    }

    @Override
    public void encode(final UPAStreamProperties streamProperties, final String itemName, final FrameworkMessage message, final DestinationType destinationType, final EncodeIterator encodeIterator) throws FixDomainException {
        if (!(message instanceof FixMessage)) {
            throw new FixDomainException("Message is not a FixMessage.");
        }
        FixMessage fixMessage = (FixMessage)message;
        fixToFieldList(streamProperties, itemName, fixMessage, encodeIterator);
    }

    private void fixToFieldList(final UPAStreamProperties streamProperties, final String itemName, final FixMessage fixMessage, final EncodeIterator encodeIterator) throws FixDomainException {
        gMsg.clear();
        gMsg.msgClass(MsgClasses.GENERIC);
        gMsg.applyMessageComplete();

        gMsg.streamId(streamProperties.getStreamId());

        gMsg.applyHasMsgKey();
        gMsg.msgKey().applyHasServiceId();
        gMsg.msgKey().serviceId(streamProperties.getServiceId());
        gMsg.msgKey().applyHasName();
        itemNameBuffer.clear();
        itemNameBuffer.data(itemName);
        gMsg.msgKey().name(itemNameBuffer);

        gMsg.msgKey().nameType(InstrumentNameTypes.RIC);
        gMsg.msgKey().applyHasNameType();

        gMsg.domainType(streamProperties.getMessageDomain());
        gMsg.containerType(DataTypes.FIELD_LIST);
        int ret = gMsg.encodeInit(encodeIterator, 0);
        if (ret < CodecReturnCodes.SUCCESS) {
            throw new FixDomainException(
                    "RoutableToFieldListEncoder.encode(): Failed to initialize msg encoder : " + CodecReturnCodes.toString(ret));
        }

        if (!fixToRWFEncoder.startEncode(fixMessage, encodeIterator, null)) {
            throw new FixDropMessageException("Message rejected by the encoder rules.");
        }

        fixToRWFEncoder.finishEncode();

        ret = gMsg.encodeComplete(encodeIterator, true);
        if (ret < CodecReturnCodes.SUCCESS) {
            logger.error("Error encoding message: {}", CodecReturnCodes.toString(ret));
            throw new FixDomainException("Error encoding field list: "+CodecReturnCodes.toString(ret));
        }
    }

    private void fixStringToFieldList(final UPAStreamProperties streamProperties, final String itemName, final String message, final EncodeIterator encodeIterator) throws FixDomainException {
        gMsg.clear();
        gMsg.msgClass(MsgClasses.GENERIC);
        gMsg.applyMessageComplete();

        gMsg.streamId(streamProperties.getStreamId());

        gMsg.applyHasMsgKey();
        gMsg.msgKey().applyHasServiceId();
        gMsg.msgKey().serviceId(streamProperties.getServiceId());
        gMsg.msgKey().applyHasName();
        itemNameBuffer.clear();
        itemNameBuffer.data(itemName);
        gMsg.msgKey().name(itemNameBuffer);

        gMsg.msgKey().nameType(InstrumentNameTypes.RIC);
        gMsg.msgKey().applyHasNameType();

        gMsg.domainType(streamProperties.getMessageDomain());
        gMsg.containerType(DataTypes.FIELD_LIST);
        int ret = gMsg.encodeInit(encodeIterator, 0);
        if (ret < CodecReturnCodes.SUCCESS) {
            throw new FixDomainException(
                    "RoutableToFieldListEncoder.encode(): Failed to initialize msg encoder : " + CodecReturnCodes.toString(ret));
        }

        // FIX fields are separated by SOH
        if (!fixToRWFEncoder.startEncode(message, '\u0001', encodeIterator, null)) {
            throw new FixDropMessageException("Message rejected by the encoder rules.");
        }

        fixToRWFEncoder.finishEncode();

        ret = gMsg.encodeComplete(encodeIterator, true);
        if (ret < CodecReturnCodes.SUCCESS) {
            logger.error("Error encoding message: {}", CodecReturnCodes.toString(ret));
            throw new FixDomainException("Error encoding field list: "+CodecReturnCodes.toString(ret));
        }
    }

}

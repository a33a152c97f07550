package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.encoders.DateTimeParser;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.QueryMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for decoding FIX Query messages
 */
public class QueryMessageDecoder implements FrameworkMessageDecoder {

    private final Logger logger = LoggerFactory.getLogger(FixMessageDecoder.class);

    private final RWFToFixDecoder rwfToFixDecoder;
    private final DecodeIterator innerDecoder = CodecFactory.createDecodeIterator();
    /**
     * Holds the most recent decoded message. Each decode call replaces it, and clear() leaves it
     * in place.
     */
    private FixMessage fixMessage;

    /**
     * Initialize the Query Message Decoder.
     * @param dataDictionaryManager The data dictionary to use for decoding the fields
     */
    public QueryMessageDecoder(DataDictionaryManager dataDictionaryManager) {
        rwfToFixDecoder = new RWFToFixDecoder(dataDictionaryManager);
    }

    /**
     * Initialize the Query Message Decoder with a RuleProcessor
     * @param dataDictionaryManager The data dictionary to use for decoding the fields
     * @param ruleProcessor A rule processor to run on the decoded messages
     */
    public QueryMessageDecoder(DataDictionaryManager dataDictionaryManager, RuleProcessor ruleProcessor) {
        rwfToFixDecoder = new RWFToFixDecoder(dataDictionaryManager, ruleProcessor);
    }

    /**
     * Ignored; the rule processor is only taken through the constructor
     * @param ruleProcessor A rule processor to run on the decoded messages
     */
    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {
        // no rule processor for query messages
    }

    /**
     * Clears the internal state of the decoder
     */
    @Override
    public void clear() {
        rwfToFixDecoder.clear();
    }

    /**
     * Decode a Query message into a FixMessage
     * @param streamProperties properties of specific stream
     * @param msg The UPA message to be decoded
     * @param decodeIterator The decode iterator to use for decoding
     * @return The decoded FixMessage
     * @throws FixDomainException Thrown if this message cannot be decoded
     */
    @Override
    public FixMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        // Only generic messages are accepted. Any other class fails before the body is read.
        if (msg.msgClass() != MsgClasses.GENERIC) {
            logger.error("Wrong message class. Expected {}. Got {}", MsgClasses.GENERIC, msg.msgClass());
            throw new FixDomainException("Wrong message class!");
        }
        GenericMsg gMsg = (GenericMsg) msg;
        QueryMessage queryMessage = new QueryMessage(streamProperties);
        // The item name is copied only when the message has a key and that key carries a name.
        if (gMsg.checkHasMsgKey()) {
            if (gMsg.msgKey().checkHasName()) {
                queryMessage.setItemName(gMsg.msgKey().name().toString());
            }
        }

        // Only a field-list body can be decoded. Any other container type throws.
        if (msg.containerType() == DataTypes.FIELD_LIST) {
            // An empty result also means the rule processor rejected the message, and that
            // rejection surfaces here as the same FixDomainException.
            fixMessage = decodeFields(streamProperties, gMsg).orElseThrow(() -> new FixDomainException("Failed to parse query message"));
            fixMessage.setItemName(queryMessage.getName());
        } else {
            logger.error("Unexpected container type {}", msg.containerType());
            throw new FixDomainException("Unexpected container type " + msg.containerType());
        }

        return fixMessage;
    }

    private Optional<FixMessage> decodeFields(UPAStreamProperties streamProperties, GenericMsg msg) throws FixDomainException {
        Buffer data = msg.encodedDataBody();
        // The iterator is reused across calls, so it is cleared before being pointed at this body.
        // The RWF version comes from the codec library, not from the message.
        innerDecoder.clear();
        innerDecoder.setBufferAndRWFVersion(data, Codec.majorVersion(), Codec.minorVersion());
        Optional<FixMessage> fields = rwfToFixDecoder.decode(streamProperties, innerDecoder);
        if (fields.isPresent()) {
            // FIX tag 60 carries the message time
            Optional<FixTag> timeField = fields.get().getField(FixFieldDictionary.TransactionTime);
            // The timestamp is set only when tag 60 is present. Otherwise the message keeps the
            // timestamp it was built with.
            timeField.ifPresent(fixTag -> fields.get().setTimeStamp(DateTimeParser.getMillisSinceEpoch(fixTag.getTagValue())));
        }
        return fields;
    }

}

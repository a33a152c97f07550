package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.UpdateMsg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FixMessageDecoder implements FrameworkMessageDecoder {
    final Logger logger = LoggerFactory.getLogger(FixMessageDecoder.class);
    final RWFToFixDecoder rwfToFixDecoder;
    final DecodeIterator innerDecoder = CodecFactory.createDecodeIterator();
    FixMessageDecoder(DataDictionaryManager dataDictionaryManager) {
        this.rwfToFixDecoder = new RWFToFixDecoder(dataDictionaryManager);
    }

    /**
     * The rule processor goes straight to the RWF-to-FIX decoder; addRuleProcessor can later set
     * another one on that same decoder.
     */
    FixMessageDecoder(DataDictionaryManager dataDictionaryManager, RuleProcessor ruleProcessor) {
        logger.debug("Passed a RuleProcessor {}", ruleProcessor);
        this.rwfToFixDecoder = new RWFToFixDecoder(dataDictionaryManager, ruleProcessor);
    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {
        this.rwfToFixDecoder.setRuleProcessor(ruleProcessor);
    }

    @Override
    public void clear() {
        rwfToFixDecoder.clear();
        innerDecoder.clear();
    }

    @Override
    public FixMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        final FixMessage fixMessage = decodeFields(streamProperties, msg, decodeIterator).orElseThrow(() -> new FixDomainException("Failed to parse FixMessage"));
        // Refresh, update and generic messages set the item name only when a key is present and
        // carries a name; otherwise no item name is set here. Any other message class throws.
        switch (msg.msgClass()) {
            case MsgClasses.REFRESH: {
                final RefreshMsg refreshMsg = (RefreshMsg)msg;
                if( refreshMsg.checkHasMsgKey() && refreshMsg.msgKey().checkHasName() ) {
                    fixMessage.setItemName(refreshMsg.msgKey().name().toString());
                }
                break;
            }
            case MsgClasses.UPDATE: {
                final UpdateMsg updateMsg = (UpdateMsg)msg;
                if( updateMsg.checkHasMsgKey() && updateMsg.msgKey().checkHasName() ) {
                    fixMessage.setItemName(updateMsg.msgKey().name().toString());
                }
                break;
            }
            case MsgClasses.GENERIC: {
                final GenericMsg gMsg = (GenericMsg)msg;
                if( gMsg.checkHasMsgKey() && gMsg.msgKey().checkHasName() ) {
                    fixMessage.setItemName(gMsg.msgKey().name().toString());
                }
                break;
            }
            default: {
                logger.error("Wrong message class. Got {}", msg.msgClass());
                throw new FixDomainException("Wrong message class!");
            }
        }

        // Stream properties are attached last, only after every step that can throw has passed.
        fixMessage.setStreamProperties(streamProperties);
        return fixMessage;
    }

    protected abstract Optional<FixMessage> decodeFields(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException;
}

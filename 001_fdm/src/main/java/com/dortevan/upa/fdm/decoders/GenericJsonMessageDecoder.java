/*
 * Turns a message with an OPAQUE body holding a UTF-8 JSON object into a GenericJsonMessage.
 * decode checks the container type, then decodeJsonData parses the body and stores its result in
 * the jsonMessage field. decode reads that field back, so it resets the field to null first and
 * treats a null after parsing as failure.
 */
package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.fdm.utils.SafeCast;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericJsonMessageDecoder implements FrameworkMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(GenericJsonMessageDecoder.class);

    /**
     * Result slot written by decodeJsonData and read back by decode; it is shared across calls on
     * the same instance.
     */
    private GenericJsonMessage jsonMessage = null;

    public GenericJsonMessageDecoder(DataDictionaryManager dictionaryManager) {
    }

    @Override
    public void clear() {
    }

    @Override
    public GenericJsonMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        if( msg == null || msg.containerType() != DataTypes.OPAQUE ) {
            throw new FixDomainException("Unable to decodeBody message.");
        }

        // Resetting the slot stops a result from an earlier message being returned when this parse
        // fails.
        jsonMessage = null;
        decodeJsonData(msg);
        if( jsonMessage == null ) {
            throw new FixDomainException("Unable to decodeBody message.");
        }

        jsonMessage.setStreamProperties(streamProperties);
        return jsonMessage;
    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {
        // nothing
    }

    private void decodeJsonData(Msg msg) {
        final Buffer buffer = msg.encodedDataBody();
        // A null or empty body is only logged and leaves jsonMessage null, which decode reports as
        // a FixDomainException.
        if( buffer == null || buffer.length() <= 0 ) {
            logger.warn("Error decoding GenericJson message. Null or empty buffer.");
            return;
        }

        // Bytes are read by absolute index from position() onward, so the buffer's read position
        // is not moved. For example, position 10 and length 4 copy indexes 10 to 13 into
        // data[0..3].
        final byte[] data = new byte[buffer.length()];
        for( int i = 0; i < buffer.length(); ++i ) {
            data[i] = buffer.data().get(buffer.position() + i);
        }

        try {
            JSONObject jsonObject = new JSONObject(new String(data, 0, buffer.length(), StandardCharsets.UTF_8));

            // queueDepth and possDupe are optional and default to 0 and false. JSONString is
            // required: its absence throws a JSONException that is caught below, leaving no
            // result.
            Integer queueDepth = 0;
            if( jsonObject.has("queueDepth") ) {
                queueDepth = jsonObject.getInt("queueDepth");
            }

            boolean possDupe = false;
            if( jsonObject.has("possDupe") ) {
                possDupe = jsonObject.getBoolean("possDupe");
            }

            String jsonString = jsonObject.getString("JSONString");

            // The item name comes from the key only when the message is a GenericMsg that has a
            // key; every other message gets an empty name.
            final GenericMsg genericMsg = SafeCast.as(GenericMsg.class, msg);
            String itemName = "";
            if( genericMsg != null && genericMsg.checkHasMsgKey() )  {
                itemName = genericMsg.msgKey().name().toString();
            }

            jsonMessage = new GenericJsonMessage(itemName, jsonString);
            jsonMessage.setQueueDepth(queueDepth);
            jsonMessage.setPossDupe(possDupe);
        } catch (JSONException jse) {
            logger.error("JSON error decoding message: {}", jse.getMessage());
        }
    }
}

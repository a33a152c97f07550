package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.MessageAttributeContainer;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

/**
 * Pass-through encoder of JSON string values into
 * GenericMessage containers.
 */
public class GenericJsonMessageEncoder extends CompoundMessageEncoder implements FrameworkMessageEncoder
{
    /**
     * Constructor.  This encoder bears the ability to be constructed with rules, but will
     * not use those rules.
     *
     * Note: This method must be public, to permit construction of the class via reflection.
     *
     * @param dataDictionaryManager the associated dictionary manager - ignored
     */
    public GenericJsonMessageEncoder(DataDictionaryManager dataDictionaryManager)
    {
        // The dictionary is not used; this constructor exists for the pool's reflective
        // construction.
        super(LoggerFactory.getLogger(GenericJsonMessageEncoder.class));
    }

    /**
     * Instantiates a new generic JSON message encoder.
     */
    public GenericJsonMessageEncoder()
    {
        super(LoggerFactory.getLogger(GenericJsonMessageEncoder.class));
    }

    @Override
    public void encode(UPAStreamProperties streamProperties, String itemName, FrameworkMessage message, FrameworkMessageEncoder.DestinationType destinationType,
                       EncodeIterator encodeIterator) throws FixDomainException
    {
        // Stored in the inherited field, where the helpers below read it.
        this.encodeIterator = encodeIterator;

        if (message instanceof GenericJsonMessage)
        {
            GenericJsonMessage jsonMessage = (GenericJsonMessage) message;

            // The message header is prepared before the payload bytes are written, and completion
            // follows the payload.
            prepareMessage(streamProperties, itemName, destinationType, jsonMessage);

            encodeJsonData(jsonMessage.getPayload());

            completeEncode(destinationType);
        }
        else
            throw new FixDomainException("Not a JSON Message!");
    }

    /**
     * Prepare message data, and prepares the message for payload.
     *
     * @param streamProperties the stream properties
     * @param messageName the message name
     * @param destinationType the destination type
     * @param message the message
     * @throws FixDomainException if the message cannot be prepared
     */
    private void prepareMessage(UPAStreamProperties streamProperties, String messageName,
                                FrameworkMessageEncoder.DestinationType destinationType,
                                GenericJsonMessage message) throws FixDomainException
    {
        // Get the attributes
        MessageAttributeContainer messageAttributeContainer = message.getMessageAttributes().orElse(null);

        // Prepare message; the JSON text is the opaque payload
        prepareReliableMessage(streamProperties, messageName, DataTypes.OPAQUE, messageAttributeContainer);
    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor)
    {
        // Does nothing, since no rules exist for passthrough JSON data.
    }

    @Override
    public void clear()
    {
        // Does nothing, since no rules exist for passthrough JSON data.
    }

    /**
     * Encode json data.
     *
     * Encodes the raw JSON data string as an opaque.
     *
     * @param jsonPayload A JSON payload string
     * @throws FixDomainException if the data cannot be encoded
     */
    private void encodeJsonData(String jsonPayload) throws FixDomainException
    {
        // A null or empty payload writes nothing, but the caller still completes the message,
        // giving an empty payload.
        if(jsonPayload == null || jsonPayload.equals(""))
        {
            return;
        }

        ByteBuffer buffer;

        // Just need to put data at this point and complete the messages
        if(encodeIterator.buffer() != null)
        {
            buffer  = encodeIterator.buffer().data();
        }
        // No message buffer is set, so fall back to the transport buffer
        else if(encodeIterator.transportBuffer() != null)
        {
            buffer  = encodeIterator.transportBuffer().data();
        }
        else
        {
            logger.warn("Error encoding GenericJson data; Encoding buffer is null");
            throw new FixDomainException("Error encoding GenericJson data; Encoding buffer is null");
        }

        // encode the message
        buffer.put(jsonPayload.getBytes());
    }

    /**
     * Writes the encoded generic message to the buffer.
     *
     * @param destinationType the destination type
     * @throws FixDomainException if the operation fails
     */
    private void completeEncode(FrameworkMessageEncoder.DestinationType destinationType)  throws FixDomainException
    {

        int ret;

        // Any code other than SUCCESS fails here, including positive codes.
        if ((ret = genericMsg.encodeComplete(encodeIterator, true)) != CodecReturnCodes.SUCCESS)
        {
            throw new FixDomainException("Error finalizing message encode " + CodecReturnCodes.toString(ret));
        }
    }
}

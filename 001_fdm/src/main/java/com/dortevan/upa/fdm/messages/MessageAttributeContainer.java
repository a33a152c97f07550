package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Int;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container class which holds message attributes.
 */
public class MessageAttributeContainer {

    /**
     * Attributes are keyed by name, so adding an attribute whose name is already present replaces
     * the earlier one.
     */
    private final Map<String, MessageAttribute> attributeHashMap = new HashMap<>();
    /**
     * Starts at a base of 256 bytes, and each added attribute's getSize() is added to it.
     */
    private int length = 256;

    private final Logger logger = LoggerFactory.getLogger(MessageAttributeContainer.class);

    /**
     * Retrieves the specified message attribute.
     *
     * @param key - name of the message attribute to retrieve.
     * @return an Optional containing the attribute if it has been set.
     */
    public Optional<MessageAttribute> getAttribute(String key) {
        return Optional.ofNullable(attributeHashMap.get(key));
    }

    /**
     * @return the attribute length plus a base value of 256 bytes.
     */
    public int getLength() {
        return length;
    }

    /**
     * Adds a string message attribute to the container.
     *
     * @param key attribute name.
     * @param value attribute value.
     */
    public void setAttribute(String key, String value) {
        addAttribute(new MessageStringAttribute(key, value));
    }

    /**
     * Adds a number message attribute to the container.
     *
     * @param key attribute name.
     * @param value attribute value.
     */
    public void setAttribute(String key, long value) {
        addAttribute(new MessageLongAttribute(key, value));
    }

    /**
     * Adds a buffer message attribute to the container.
     *
     * @param key attribute name.
     * @param value attribute value.
     */
    public void setAttribute(String key, Buffer value) {
        addAttribute(new MessageBufferAttribute(key, value));
    }

    /**
     * Adds a typed message attribute.  See {@link MessageStringAttribute},
     * {@link MessageLongAttribute} and {@link MessageBufferAttribute} as examples
     * of message attribute implementations.
     *
     * @param attribute MessageAttribute subclass.
     */
    public void addAttribute(MessageAttribute attribute) {
        attributeHashMap.put(attribute.getName(), attribute);
        // A replaced attribute's size is not subtracted, so length only ever grows. Setting "a"
        // twice with 4-byte payloads gives 256 + 5 + 5 = 266.
        length += attribute.getSize();
    }

    /**
     * Encode the message attributes onto a provided
     * encode iterator.
     *
     * @param encodeIterator positioned envelopedBuffer
     *                       to reference.
     * @see EncodeIterator
     */
    public void encode(EncodeIterator encodeIterator) {

        ElementList elementList = CodecFactory.createElementList();
        // Standard data must be flagged before encodeInit so that each entry carries its encoded
        // value.
        elementList.applyHasStandardData();

        int retCode;
        // Codec errors here and below are only logged. Callers get no status and encoding carries
        // on.
        if ((retCode = elementList.encodeInit(encodeIterator, null, 0)) < CodecReturnCodes.SUCCESS) {
            logger.error("Error initializing message attribute list for encoding: {}", CodecReturnCodes.toString(retCode));
        }

        ElementEntry elementEntry = CodecFactory.createElementEntry();
        // Entries come out in HashMap order, not insertion order. Readers must look attributes up
        // by name.
        for (MessageAttribute attribute : attributeHashMap.values()) {
            // One entry is reused for every attribute, so it is cleared to stop the previous name
            // or type carrying over.
            elementEntry.clear();
            attribute.encode(elementEntry, encodeIterator);
        }

        // Passing true commits the list and finalises the length written by encodeInit.
        if ((retCode = elementList.encodeComplete(encodeIterator, true)) < CodecReturnCodes.SUCCESS) {
            logger.error("Error completing element list encode: {}", CodecReturnCodes.toString(retCode));
        }
    }

    /**
     * Decode the message attributes from a provided
     * Buffer.
     *
     * @param buffer the Buffer to decode.
     */
    public void decode(Buffer buffer) {

        logger.trace("Logger passed for attributes: {} {} {}", buffer.data().toString(), buffer.length(), buffer.isBlank());
        DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
        decodeIterator.clear();
        // The buffer is read using this codec's own major and minor RWF version.
        decodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());

        ElementList elementList = CodecFactory.createElementList();
        ElementEntry elemEntry = CodecFactory.createElementEntry();
        int retCode;
        // On a list decode error the container is left as it was.
        if ((retCode = elementList.decode(decodeIterator, null)) < CodecReturnCodes.SUCCESS) {
            logger.error("Error decoding encoded message attributes: {}", CodecReturnCodes.toString(retCode));
            return;
        }
        // A single Buffer is reused for every entry. This works because MessageBufferAttribute
        // copies the bytes into its own storage.
        Buffer bufferDecoder = CodecFactory.createBuffer();
        bufferDecoder.clear();
        Int intDecoder = CodecFactory.createInt();

        // Stops at END_OF_CONTAINER. On an entry error the loop breaks, and attributes already
        // added stay in the container.
        while ((retCode = elemEntry.decode(decodeIterator)) != CodecReturnCodes.END_OF_CONTAINER) {
            if (retCode < CodecReturnCodes.SUCCESS) {
                logger.error("Error decoding message attribute entry: {}", CodecReturnCodes.toString(retCode));
                break;
            }

            MessageAttribute attr;
            switch (elemEntry.dataType()) {
                case DataTypes.BUFFER:
                    bufferDecoder.clear();
                    bufferDecoder.decode(decodeIterator);
                    attr = new MessageBufferAttribute(elemEntry.name().toString(), bufferDecoder);
                    // addAttribute also grows length, so decoding into a non-empty container adds
                    // to the existing total.
                    addAttribute(attr);
                    break;
                case DataTypes.ASCII_STRING:
                    bufferDecoder.clear();
                    bufferDecoder.decode(decodeIterator);
                    attr = new MessageStringAttribute(elemEntry.name().toString(), bufferDecoder.toString());
                    addAttribute(attr);
                    break;
                case DataTypes.INT:
                    intDecoder.clear();
                    intDecoder.decode(decodeIterator);
                    attr = new MessageLongAttribute(elemEntry.name().toString(), intDecoder.toLong());
                    addAttribute(attr);
                    break;
                // Entries of any other data type are skipped and logged. They do not stop the
                // decode.
                default:
                    logger.info("Unexpected data type in message attribute list {}", elemEntry.dataType());
                    break;
            }
            elemEntry.clear();
        }
    }
}

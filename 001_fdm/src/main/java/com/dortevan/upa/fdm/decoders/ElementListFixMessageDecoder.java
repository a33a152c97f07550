/*
 * Decodes an incoming element-list message by scanning its entries for the buffer element that
 * holds an encoded FIX field list, then decodes that buffer as a nested RWF payload with the
 * inherited inner iterator and RWF-to-FIX decoder. The element list, entry and buffer holders are
 * reused across calls, so each is cleared before use and again in clear(). Any other container
 * type is logged and yields an empty result.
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
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.Optional;

/**
 * Adds element-list unpacking in front of the inherited FIX decoding; one instance keeps per-call
 * state in its holders.
 */
public class ElementListFixMessageDecoder extends FixMessageDecoder {
    private final ElementList elementList = CodecFactory.createElementList();
    private final ElementEntry elementEntry = CodecFactory.createElementEntry();
    private final Buffer bufferDecoder = CodecFactory.createBuffer();

    public ElementListFixMessageDecoder(DataDictionaryManager dataDictionaryManager) {
        super(dataDictionaryManager);
    }

    @Override
    protected Optional<FixMessage> decodeFields(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        switch (msg.containerType()) {
            case DataTypes.ELEMENT_LIST:
                elementList.clear();
                // A null set-definition database is passed, so the list is decoded without set
                // definitions.
                int ret = elementList.decode(decodeIterator, null);
                if (ret < CodecReturnCodes.SUCCESS) {
                    throw new FixDomainException("CacheableFixMessageEncoder: Failed to initialize list decoder : " + CodecReturnCodes.toString(ret));
                }
                // Entries are read until END_OF_CONTAINER; any negative return code aborts the
                // whole decode with an exception.
                while ((ret = elementEntry.decode(decodeIterator)) != CodecReturnCodes.END_OF_CONTAINER) {
                    if (ret < CodecReturnCodes.SUCCESS) {
                        throw new FixDomainException("ElementListFixMessageDecoder: Failed to decode entry : " + CodecReturnCodes.toString(ret));
                    }
                    // Only buffer-typed entries are candidates; a buffer entry with any other name
                    // falls through to the default branch and is skipped.
                    switch (elementEntry.dataType()) {
                        case DataTypes.BUFFER:
                            // The element named "11" carries the encoded FIX field list
                            if (elementEntry.name().toString().equals(RoutableFixMessageEncoder.FixFields)) {
                                bufferDecoder.clear();
                                ret = bufferDecoder.decode(decodeIterator);
                                if (ret < CodecReturnCodes.SUCCESS) {
                                    throw new FixDomainException("ElementListFixMessageDecoder: Failed to decode value : " + CodecReturnCodes.toString(ret));
                                }
                                // The inner iterator is cleared before being pointed at the new
                                // buffer, because it still holds state from the previous message.
                                innerDecoder.clear();

                                // The nested payload is read with the codec's own major and minor
                                // RWF version.
                                innerDecoder.setBufferAndRWFVersion(bufferDecoder, Codec.majorVersion(), Codec.minorVersion());

                                // Returns at the first matching element, leaving any later entries
                                // undecoded.
                                return rwfToFixDecoder.decode(streamProperties, innerDecoder);
                            }

                        default:
                            break;
                    }
                }

                // Reached only when no buffer element carried the FIX field name, so the result is
                // empty.
                break;

            default:
                logger.error("Unexpected container type {}", msg.containerType());
        }

        return Optional.empty();
    }

    @Override
    public void clear() {
        // The superclass is reset first, then this class's own holders.
        super.clear();
        elementList.clear();
        elementEntry.clear();
        bufferDecoder.clear();
    }
}

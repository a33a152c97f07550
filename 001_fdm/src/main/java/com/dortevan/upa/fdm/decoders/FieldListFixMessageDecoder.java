package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.Optional;

public class FieldListFixMessageDecoder extends FixMessageDecoder {
    public FieldListFixMessageDecoder(DataDictionaryManager dataDictionaryManager) {
        super(dataDictionaryManager);
    }

    @Override
    protected Optional<FixMessage> decodeFields(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        // Only FIELD_LIST is handled; other types are logged and fall through to Optional.empty,
        // leaving the failure for the base decode to report.
        switch (msg.containerType()) {
            case DataTypes.FIELD_LIST:
                logger.trace("Found a field list container for message.");

                final Buffer data = msg.encodedDataBody();
                // The inherited iterator is reused for every message, so it is cleared first. This
                // drops state from the previous decode before the iterator is pointed at this body
                // with the codec's own RWF major and minor version.
                innerDecoder.clear();
                innerDecoder.setBufferAndRWFVersion(data, Codec.majorVersion(), Codec.minorVersion());

                return rwfToFixDecoder.decode(streamProperties, innerDecoder);


            default:
                logger.error("Unexpected container type {}", msg.containerType());
                break;
        }

        return Optional.empty();
    }

}

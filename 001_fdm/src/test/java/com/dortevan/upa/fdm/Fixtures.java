package com.dortevan.upa.fdm;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;

import java.nio.ByteBuffer;

/**
 * Test fixtures: the etc/ dictionary, a stream, FIX text with | for SOH, and one encoder-to-wire-to-Msg trip.
 */
public final class Fixtures
{
    public static final char SOH = '\u0001';

    /** A stream as the framework hands it to the coders. */
    public static final UPAStreamProperties STREAM = new UPAStreamProperties()
    {
        public int getStreamId()
        {
            return 5;
        }

        public int getMessageDomain()
        {
            return 128;
        }

        public int getServiceId()
        {
            return 300;
        }

        public String getSourceName()
        {
            return "FIXSVC";
        }

        public String getUserName()
        {
            return "alice";
        }
    };

    private Fixtures()
    {
    }

    /** @return the FIX dictionary of etc/ */
    public static DataDictionaryManager dictionary() throws FixDomainException
    {
        return new FileBasedDataDictionaryManager(FileBasedDataDictionaryManager.DEFAULT_FIELD_DICTIONARY_FILE_NAME,
                FileBasedDataDictionaryManager.DEFAULT_ENUM_TABLE_FILE_NAME);
    }

    /** @return the text with every | turned into SOH */
    public static String fix(String text)
    {
        return text.replace('|', SOH);
    }

    /** @return a buffer of 4 kB to encode into */
    public static Buffer buffer()
    {
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(ByteBuffer.allocate(4096));
        return buffer;
    }

    /** @return an iterator encoding into the buffer */
    public static EncodeIterator encodeIterator(Buffer buffer)
    {
        EncodeIterator it = CodecFactory.createEncodeIterator();
        it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        return it;
    }

    /** Decodes the message header of the buffer; the iterator is then at the payload. */
    public static Msg decode(Buffer buffer, DecodeIterator it)
    {
        it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        Msg msg = CodecFactory.createMsg();
        msg.decode(it);
        return msg;
    }

    /** Encodes the message on STREAM under its own name and decodes the header again. */
    public static Msg wire(FrameworkMessageEncoder encoder, FrameworkMessage message, DecodeIterator it)
            throws FixDomainException
    {
        Buffer buffer = buffer();
        encoder.encode(STREAM, message.getName(), message, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION,
                encodeIterator(buffer));
        return decode(buffer, it);
    }
}

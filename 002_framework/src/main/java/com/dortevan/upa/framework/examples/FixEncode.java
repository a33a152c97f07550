package com.dortevan.upa.framework.examples;

import com.google.common.base.Stopwatch;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixEncode
{
    private static final Logger logger = LoggerFactory.getLogger(FixEncode.class);
    private FixToFixMessage fixToFixMessage;

    private FixMessageToFieldListEncoder fixMessageToFieldListEncoder;

    /** We will need to receive FixMessage and decode into fixpayload just for testing */
    private FieldListFixMessageDecoder fieldListFixMessageDecoder;

    /** Buffer holding the encoded field list */
    private final Buffer buffer = CodecFactory.createBuffer();

    /** Encode iterator */
    private final EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();

    private final Msg msg = CodecFactory.createMsg();


    /*
     * Creates an encoder who encode a bunch of Fix messages
     */
    private FixEncode() throws Exception
    {
        String dictionaryFilePath = "etc/FDMFixFieldDictionary";
        DataDictionaryManager dictionaryManager = new FileBasedDataDictionaryManager(dictionaryFilePath, "etc/FDMenumtypes.def");
        fixToFixMessage = new FixToFixMessage(dictionaryManager);
        fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(dictionaryManager);
        fieldListFixMessageDecoder = new FieldListFixMessageDecoder(dictionaryManager);

        // test with a ioi message
        String ioi_msg = "8=FIX.4.2\u00019=0\u000135=6\u000149=BRKR\u000156=AUTEX\u000134=1\u000152=20240102-14:30:00.000\u000123=IOI-0001\u000128=N\u000155=IBM\u000154=1\u000127=5000\u000144=185.25\u000115=USD\u0001115=BRKR\u0001116=DESK1\u000160=20240102-14:30:00.000\u000110=000\u0001";
        encodeRepeatedly(ioi_msg);
    }

    /***
     * Entry point.
     */
    public static void main(String[] args)
    {
        try
        {
            new FixEncode();
        }
        catch (Exception e)
        {
            System.err.println("Exiting on exception " + e.getMessage());
        }
    }

    /***
     * Repeatedly encodes and decodes a fix string and logs the average time per round.
     * @param theMessage - message to encode
     */
    private void encodeRepeatedly(String theMessage) throws Exception
    {
        Stopwatch watch = Stopwatch.createUnstarted();
        while(true) {
            watch.start();
            for(int i =0 ; i < 2000 ; i++) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(512);
                msg.clear();
                buffer.clear();
                buffer.data(byteBuffer);


                encodeIterator.clear();
                encodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());

                fixMessageToFieldListEncoder.encode(new StubStreamProperties(5, FixDomainTypes.PIXL_QUERY_DOMAIN),
                        "XML Print", theMessage, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);

                DecodeIterator diter = CodecFactory.createDecodeIterator();
                diter.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());

                msg.decode(diter);
                fieldListFixMessageDecoder.decode(new StubStreamProperties(5, FixDomainTypes.PIXL_QUERY_DOMAIN), msg, diter);
            }
            watch.stop();
            logger.info("Average time for encoding  {} microsec" , watch.elapsed(TimeUnit.MICROSECONDS) / 2000);
            watch.reset();
            Thread.sleep(10000);
        }
    }




    /**
     * This is a stub stream properties class. Fulfill only what we need to fill in the current Fix message.
     *
     */
    private static class StubStreamProperties extends StreamInfo
    {
        private int streamId;

        StubStreamProperties(int streamId, int domain)
        {
            super("", StreamState.CLOSED, streamId, domain);
            this.streamId = streamId;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#getService()
         */
        @Override
        public FrameworkServiceInfo getService()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#getServiceId()
         */
        @Override
        public int getServiceId()
        {
            return 71;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#getSourceName()
         */
        @Override
        public String getSourceName()
        {
            return "StubSource";
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#getUserName()
         */
        @Override
        public String getUserName()
        {
            return "StubUser";
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#getStreamId()
         */
        @Override
        public int getStreamId()
        {
            return streamId;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dortevan.upa.framework.events.StreamInfo#setStreamId(int)
         */
        @Override
        public void setStreamId(int streamId)
        {
            this.streamId = streamId;
        }

    }
}

package com.dortevan.upa.framework.examples;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;

import java.nio.ByteBuffer;

/***
 * Dump a few Fix messages as XML
 *
 */
public class FIXXMLPrint
{
    private FixToFixMessage fixToFixMessage;

    private FixMessageToFieldListEncoder fixMessageToFieldListEncoder;

    /** Our parsed XML message */
    private final Msg xmlMsg = CodecFactory.createMsg();

    /** Used to decode into an xmlMsg */
    private final DecodeIterator xmlIter = CodecFactory.createDecodeIterator();

    /** Buffer holding the encoded field list */
    private final Buffer buffer = CodecFactory.createBuffer();

    /** Encode iterator */
    private final EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();

    /*
     * Loads the dictionary and prints the sample messages.
     */
    private FIXXMLPrint() throws Exception
    {
        String dictionaryFilePath = "etc/FDMFixFieldDictionary";

        DataDictionaryManager dictionaryManager
                = new FileBasedDataDictionaryManager(dictionaryFilePath, "");

        fixToFixMessage = new FixToFixMessage(dictionaryManager);
        fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(dictionaryManager);

        // test with a ioi message
         String ioi_msg = "";

        printAFixmessage(ioi_msg);

        // test with a at message
        String at_msg = ""
                ;

        printAFixmessage(at_msg);

        String the_fill = "";

        printAFixmessage(the_fill);


        String bad_fix = "";

        printAFixmessage(bad_fix);

    }

    /***
     * Entry point.
     */
    public static void main(String[] args)
    {
        try
        {
            new FIXXMLPrint();
        }
        catch (Exception e)
        {
            System.err.println("Exiting on exception " + e.getMessage());
        }
    }

    /***
     * Parses a fix string and dumps it to XML
     * @param theMessage - message to parse
     */
    private void printAFixmessage(String theMessage) throws Exception
    {
        // convert fix string to FixMessage
        //
        FixMessage fixMessage = fixToFixMessage.encode(theMessage, '\u0001');

        // Allocate a buffer for field list
        ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
        buffer.data(byteBuffer);

        // setup encoder
        //
        encodeIterator.clear();
        encodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());

        fixMessageToFieldListEncoder.encode(new StubStreamProperties(5, 128),
                "XML Print", fixMessage, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);

        xmlIter.clear();
        xmlIter.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        xmlMsg.clear();

        String newMessage = theMessage.replace("", "");

        // decode into XML
        System.err.println(newMessage + "\n\n" + xmlMsg.decodeToXml(xmlIter));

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

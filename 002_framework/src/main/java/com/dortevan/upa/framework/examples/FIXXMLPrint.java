package com.dortevan.upa.framework.examples;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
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
                = new FileBasedDataDictionaryManager(dictionaryFilePath, "etc/FDMenumtypes.def");

        fixToFixMessage = new FixToFixMessage(dictionaryManager);
        fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(dictionaryManager);

        // test with a ioi message
         String ioi_msg = "8=FIX.4.2\u00019=0\u000135=6\u000149=BRKR\u000156=AUTEX\u000134=1\u000152=20240102-14:30:00.000\u000123=IOI-0001\u000128=N\u000155=IBM\u000154=1\u000127=5000\u000144=185.25\u000115=USD\u0001115=BRKR\u0001116=DESK1\u000160=20240102-14:30:00.000\u000110=000\u0001";

        printAFixmessage(ioi_msg);

        // test with a at message
        String at_msg = "8=FIX.4.2\u000135=7\u00012=ADV-0001\u00015=N\u00014=B\u000153=5000\u000155=MSFT\u000144=402.10\u0001115=BRKR\u000160=20240102-14:31:00.000\u000110=000\u0001"
                ;

        printAFixmessage(at_msg);

        String the_fill = "8=FIX.4.2\u000135=8\u000137=ORD-1\u000117=EXEC-1\u000120=0\u0001150=2\u000139=2\u000155=AAPL\u000154=1\u000138=100\u000132=100\u000131=190.50\u0001151=0\u000114=100\u00016=190.50\u0001115=BRKR\u0001116=DESK1\u000160=20240102-14:32:00.000\u000110=000\u0001";

        printAFixmessage(the_fill);


        String bad_fix = "35=D\u000111=CL-2\u000155=IBM\u000154=2\u000138=50\u0001FOO=bar\u0001junk\u000140=1\u0001";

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

        fixMessageToFieldListEncoder.encode(new StubStreamProperties(5, FixDomainTypes.PIXL_QUERY_DOMAIN),
                "XML Print", fixMessage, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);

        xmlIter.clear();
        xmlIter.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        xmlMsg.clear();

        String newMessage = theMessage.replace("\u0001", "|");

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

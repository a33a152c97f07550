package com.dortevan.upa.framework.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * FIXXMLPrint prints its samples with their XML (J-X7); FixEncode's FIX string to field list and back (J-X6).
 */
class FixExamplesTest
{
    @Test
    void fixXmlPrintPrintsEachSampleAndItsXml()
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try
        {
            FIXXMLPrint.main(new String[0]);
        }
        finally
        {
            System.setErr(err);
        }
        String text = printed.toString();
        assertFalse(text.contains("Exiting on exception"), text);
        assertEquals(4, text.split("<GENERIC domainType=\"128\"", -1).length - 1, text);
        for (String sample : new String[] {"35=6|", "35=7|", "35=8|", "35=D|"})
        {
            assertTrue(text.contains(sample), sample);
        }
        assertTrue(text.contains("<fieldEntry fieldId=\"23\" dataType=\"11\" data=\"IOI-0001\"/>"), text);
    }

    @Test
    void fixEncodeTurnsAFixStringIntoAFieldListAndBack() throws Exception
    {
        DataDictionaryManager dictionary = new FileBasedDataDictionaryManager("etc/FDMFixFieldDictionary", "etc/FDMenumtypes.def");
        StreamInfo stream = new StreamInfo("", StreamInfo.StreamState.CLOSED, 5, 128)
        {
            @Override
            public FrameworkServiceInfo getService()
            {
                return null;
            }
        };
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(ByteBuffer.allocate(512));
        EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
        encodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        new FixMessageToFieldListEncoder(dictionary).encode(stream, "XML Print",
                "8=FIX.4.2\u000135=6\u000123=IOI-0001\u000155=IBM\u000127=5000\u000144=185.25\u000160=20240102-14:30:00.000\u0001",
                FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);

        DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
        decodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        Msg msg = CodecFactory.createMsg();
        msg.decode(decodeIterator);
        FixMessage fix = (FixMessage) new FieldListFixMessageDecoder(dictionary).decode(stream, msg, decodeIterator);
        assertEquals("6", fix.getMessageType());
        assertEquals("IOI-0001", fix.tagAsString(23));
        assertEquals(185.25, fix.tagAsDouble(44));
        assertEquals("XML Print", fix.getName());
    }
}

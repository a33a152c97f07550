package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.RoutableEquityMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * Routable and equity messages in an element list, through serialization and on several threads (J-F5).
 */
class RoutableFixMessageDecoderTest
{
    /** A routable message class of the application's own, registered under its element-list number. */
    public static class TradeReport extends RoutableFixMessage
    {
        /**
         * The test uses this constructor, then fills the message with beginFixMessage and closes
         * it with commitFixMessage.
         */
        public TradeReport()
        {
        }

        public TradeReport(UPAStreamProperties streamProperties)
        {
            super(streamProperties);
        }
    }

    @Test
    void equityMessageGoesToAnElementListAndBackAndThroughSerialization() throws Exception
    {
        DataDictionaryManager dictionary = Fixtures.dictionary();
        // The dictionary is static and is shared by every routable message in the run, so it is
        // set before this message is built.
        RoutableFixMessage.setDataDictionary(dictionary);
        RoutableEquityMessage sent = new RoutableEquityMessage(fix("35=6|115=BRKR|116=DESK1"
                + "|52=20240102-14:30:00.000|55=IBM|44=185.25"), SOH);
        // Tag 27 is added before commitEquityMessage, and assertSameEquity later finds it among
        // the committed fields.
        sent.putTag(27, "5000");
        sent.commitEquityMessage();
        // The security id is added after the commit and is read back under the same key, 4.
        sent.addSecurityId(4, "US4592001014");

        DecodeIterator it = CodecFactory.createDecodeIterator();
        Msg msg = Fixtures.wire(new RoutableFixMessageEncoder(), sent, it);
        // The routable encoder writes an element list, not a field list, and both decoders below
        // read that container.
        assertEquals(DataTypes.ELEMENT_LIST, msg.containerType());
        RoutableEquityMessage received = assertInstanceOf(RoutableEquityMessage.class,
                new RoutableFixMessageDecoder(dictionary).decode(STREAM, msg, it));
        assertSameEquity(sent, received);

        // A second encoding of the same message, read by the generic element-list decoder, still
        // gives the type, the name and tag 27.
        FixMessage fields = new ElementListFixMessageDecoder(dictionary).decode(STREAM, Fixtures.wire(
                new RoutableFixMessageEncoder(), sent, it), it);
        assertEquals("6", fields.getMessageType());
        assertEquals("IBM", fields.getName());
        assertEquals("5000", fields.tagAsString(27));

        // The serialized copy must keep the committed fields, the security id and the timestamp,
        // because the same helper checks it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(sent);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            assertSameEquity(sent, (RoutableEquityMessage) in.readObject());
        }
    }

    @Test
    void theMessageClassFollowsTheElementListNumber() throws Exception
    {
        DataDictionaryManager dictionary = Fixtures.dictionary();
        RoutableFixMessage.setDataDictionary(dictionary);
        // The registration must happen before decoding. After it, the decoder builds a TradeReport
        // for messages that carry element-list number 100.
        RoutableFixMessageFactory.addMessageClass(100, TradeReport.class);
        TradeReport report = new TradeReport();
        report.beginFixMessage(fix("35=8|115=BRKR|17=EXEC-1"), SOH);
        report.commitFixMessage();

        DecodeIterator it = CodecFactory.createDecodeIterator();
        RoutableFixMessageDecoder decoder = new RoutableFixMessageDecoder(dictionary);
        assertInstanceOf(TradeReport.class, decoder.decode(STREAM, Fixtures.wire(new RoutableFixMessageEncoder(), report, it), it));
        RoutableEquityMessage equity = new RoutableEquityMessage(fix("35=6|55=IBM"), SOH);
        equity.commitEquityMessage();
        // The symbol set after the commit replaces the one parsed from tag 55, and the decoded
        // copy must carry the new value.
        equity.setSymbol("IBM.N");
        assertEquals("IBM.N", assertInstanceOf(RoutableEquityMessage.class, decoder.decode(STREAM,
                Fixtures.wire(new RoutableFixMessageEncoder(), equity, it), it)).getSymbol());

        // the first entry (the time stamp) announces more bytes than the list holds
        Msg broken = Fixtures.wire(new RoutableFixMessageEncoder(), equity, it);
        Buffer body = broken.encodedDataBody();
        // 1 << 20 is 1,048,576, far more bytes than the encoded list holds, and the decoder must
        // report this as FixDomainException.
        body.data().putInt(body.position() + 20, 1 << 20);
        assertThrows(FixDomainException.class, () -> decoder.decode(STREAM, broken, it));
    }

    private static void assertSameEquity(RoutableEquityMessage sent, RoutableEquityMessage received)
    {
        assertEquals("BRKR", received.getSenderCompID());
        assertEquals("DESK1", received.getSenderSubID());
        // This is tag 52 of the sent text converted to epoch milliseconds, read as UTC.
        assertEquals(1704205800000L, received.getTimeStamp());
        assertEquals(sent.getMessageType(), received.getMessageType());
        assertEquals("IBM", received.getName());
        assertEquals("US4592001014", received.getSecurityId(4).get());
        FixMessage fields = received.getMessage().get();
        assertEquals("6", fields.getMessageType());
        assertEquals(185.25, fields.tagAsDouble(44));
        assertEquals("5000", fields.tagAsString(27));
    }

    @Test
    void messagesBuiltOnSeveralThreadsDecodeTheirOwnFields() throws Exception
    {
        RoutableFixMessage.setDataDictionary(Fixtures.dictionary());
        // There are four tasks, one per symbol, and each builds 2000 messages. A message whose
        // symbol or tag 23 differs from its own input adds one to the task's count, so any parsing
        // state shared between threads gives a nonzero result.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Integer>> wrong = new ArrayList<>();
        for (String symbol : List.of("IBM", "MSFT", "AAPL", "ORCL"))
        {
            wrong.add(threads.submit(() ->
            {
                int n = 0;
                for (int i = 0; i < 2000; i++)
                {
                    RoutableEquityMessage message = new RoutableEquityMessage(fix("35=6|115=BRKR|55=" + symbol
                            + "|44=1.5|27=100"), SOH);
                    message.putTag(23, "IOI-" + symbol);
                    message.commitEquityMessage();
                    FixMessage fields = message.getMessage().orElse(null);
                    n += fields != null && symbol.equals(message.getSymbol())
                            && ("IOI-" + symbol).equals(fields.tagAsString(23)) ? 0 : 1;
                }
                return n;
            }));
        }
        // shutdown only stops new tasks from being accepted. Each f.get() below waits for its task
        // and rethrows, wrapped, any exception the task raised.
        threads.shutdown();
        for (Future<Integer> f : wrong)
        {
            assertEquals(0, f.get());
        }
    }
}

/*
 * Round-trips PostMessages through PostMessageEncoder and PostMessageDecoder on a small dictionary
 * that is rebuilt for each test. The second constructor argument, 60 in most cases, names the tag
 * that carries the message timestamp, and the second test moves it to a date field and then a time
 * field. It also checks that decoding a later post leaves the values of an already decoded
 * PostMessage unchanged.
 */
package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.PostMessageEncoder;
import com.dortevan.upa.fdm.messages.PostMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Post messages to a PostMsg and back (J-F6).
 */
class PostMessageDecoderTest
{
    private DataDictionaryManager dictionary;

    /** A post dictionary with a date, a time and a date-time field. */
    @BeforeEach
    void postDictionary(@TempDir Path dir) throws Exception
    {
        // Tags 75, 273 and 60 are declared DATE, TIME and DATETIME in the last type column. The
        // trailing empty string ends the file with a newline.
        Path fields = Files.writeString(dir.resolve("fields"), String.join("\n",
                "MsgType \"MSG TYPE\" 35 NULL ENUMERATED 3 ENUM 1",
                "Price \"PRICE\" 44 NULL PRICE 17 REAL 7",
                "OrderQty \"ORDER QTY\" 38 NULL INTEGER 9 UINT 4",
                "TradeDate \"TRADE DATE\" 75 NULL DATE 8 DATE 4",
                "TradeTime \"TRADE TIME\" 273 NULL TIME 12 TIME 7",
                "TransactTime \"TRANSACT TIME\" 60 NULL TIME 21 DATETIME 11", ""));
        // MsgType gets one enum entry, with the text D, so that tag 35 can travel as an enum.
        Path enums = Files.writeString(dir.resolve("enums"), "MsgType 35\n0 \"D\" NewOrderSingle\n");
        dictionary = new FileBasedDataDictionaryManager(fields.toString(), enums.toString());
    }

    @Test
    void postMessageGoesToAPostMsgAndBack() throws Exception
    {
        PostMessageEncoder encoder = new PostMessageEncoder(dictionary, 60);
        PostMessage sent = new FixToFixMessage(dictionary).encodeToPostMessage(fix("RIC=IBM.N|35=D|55=IBM|44=185.25"
                + "|38=100|75=20240102|273=14:33:00.250|60=20240102-14:33:00.500"), SOH);
        // These post header values are set after parsing and are checked one by one after the
        // trip.
        sent.setPostId(42);
        sent.setSequenceNumber(7);
        sent.setUserId(1001);
        sent.setWantsAck(true);

        DecodeIterator it = CodecFactory.createDecodeIterator();
        Msg msg = Fixtures.wire(encoder, sent, it);
        assertEquals(MsgClasses.POST, msg.msgClass());
        PostMessage received = (PostMessage) new PostMessageDecoder(dictionary, 60).decode(STREAM, msg, it);

        assertEquals("IBM.N", received.getName());
        assertEquals(42, received.getPostId());
        assertEquals(7, received.getSequenceNumber());
        assertEquals(1001, received.getUserId());
        assertTrue(received.wantsAck());
        // The expected timestamp is the epoch milliseconds of tag 60's text as DateTimeParser
        // reads it, with the .500 fraction included.
        assertEquals(1704205980500L, received.getTimeStamp());
        assertEquals("20240102", received.tagAsString(75));
        // Date and time fields come back in their own text forms, and tag 273 keeps its .250
        // milliseconds.
        assertEquals("14:33:00.250", received.tagAsString(273));
        assertEquals(185.25, received.tagAsDouble(44));
        assertEquals("100", received.tagAsString(38));
        assertEquals("IBM", received.tagAsString(55));
        assertEquals("D", received.getTag(35).get().getTagValue());
    }

    @Test
    void timestampOnADateOrTimeFieldAndDatesOfEarlierPostsKeepTheirValues() throws Exception
    {
        String text = fix("RIC=IBM.N|35=D|75=20240102|273=14:33:00.250|60=20240102-14:33:00.500");
        DecodeIterator it = CodecFactory.createDecodeIterator();
        for (int timestampTag : new int[] {75, 273})
        {
            PostMessageEncoder encoder = new PostMessageEncoder(dictionary, timestampTag);
            PostMessage sent = new FixToFixMessage(dictionary).encodeToPostMessage(text, SOH);
            PostMessage received = (PostMessage) new PostMessageDecoder(dictionary, timestampTag)
                    .decode(STREAM, Fixtures.wire(encoder, sent, it), it);
            // The timestamp overwrites the chosen field. Tag 273 comes back with tag 60's time of
            // day, .500, instead of its own .250, while tag 75's date is the same as tag 60's in
            // this text.
            assertEquals(timestampTag == 75 ? "20240102" : "14:33:00.500", received.tagAsString(timestampTag));
        }

        PostMessageEncoder encoder = new PostMessageEncoder(dictionary, 60);
        PostMessageDecoder decoder = new PostMessageDecoder(dictionary, 60);
        FixToFixMessage parser = new FixToFixMessage(dictionary);
        PostMessage first = (PostMessage) decoder.decode(STREAM, Fixtures.wire(encoder, parser.encodeToPostMessage(text, SOH), it), it);
        // The second post carries a different date and a time with minutes only. Its result is
        // dropped, because only its effect on first is checked.
        decoder.decode(STREAM, Fixtures.wire(encoder, parser.encodeToPostMessage(fix("RIC=X|35=D|75=20250303|273=09:00"), SOH), it), it);
        assertEquals("20240102", first.tagAsString(75));
        assertEquals("14:33:00.250", first.tagAsString(273));
    }
}

package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * FixMessage to a field list in a GenericMsg and back (J-F2, J-F3, J-F4).
 */
class FieldListFixMessageDecoderTest
{
    @Test
    void fixMessageGoesToAFieldListAndBack() throws Exception
    {
        // One dictionary serves the parser, the encoder and the decoder, so field types match on
        // both sides.
        DataDictionaryManager dictionary = Fixtures.dictionary();
        // strings, the MsgType enum, reals, an integer, date-times and a repeating group
        FixMessage sent = new FixToFixMessage(dictionary).encode(fix("RIC=IBM.N|35=D|11=CL-1|55=IBM|44=185.25|34=7"
                + "|52=20240102-14:30:00.000|60=20240102-14:33:00.500|453=2|448=BRKR|447=D|452=1|448=CLNT|447=D|452=3"
                + "|54=1"), SOH);

        // The decoder must get this same iterator, because after wire it sits at the payload, past
        // the header.
        DecodeIterator it = CodecFactory.createDecodeIterator();
        Msg msg = Fixtures.wire(new FixMessageToFieldListEncoder(dictionary), sent, it);
        assertEquals(MsgClasses.GENERIC, msg.msgClass());
        assertEquals(DataTypes.FIELD_LIST, msg.containerType());

        FixMessage received = new FieldListFixMessageDecoder(dictionary).decode(STREAM, msg, it);
        assertEquals(sent.getMessageType(), received.getMessageType());
        // The name comes from the leading RIC entry of the text, and wire encodes the message
        // under that name.
        assertEquals("IBM.N", received.getName());
        // Tags are compared as tag=value text through values(), so the order of top-level tags
        // does not matter, but their values and the contents of groups do.
        assertEquals(values(sent.getTags()), values(received.getTags()));
        assertEquals(sent.getTimeStamp(), received.getTimeStamp());
        assertEquals(5, received.getStreamId());

        // a message with large groups fits the buffer size it asks for
        StringBuilder parties = new StringBuilder("35=D|453=8");
        for (int i = 0; i < 8; i++)
        {
            // Each party ID is 32 characters long, e.g. PARTY-0-ABCDEFGHIJKLMNOPQRSTUVWX, so eight
            // entries make a group large enough to test the size estimate.
            parties.append("|448=PARTY-").append(i).append("-ABCDEFGHIJKLMNOPQRSTUVWX|447=D|452=").append(i);
        }
        FixMessage large = new FixToFixMessage(dictionary).encode(fix(parties.toString()), SOH);
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(ByteBuffer.allocate(large.getBufferSize()));
        // No assertion follows, so this case fails only if encoding into the exactly sized buffer
        // throws.
        new FixMessageToFieldListEncoder(dictionary).encode(STREAM, large.getName(), large,
                FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, Fixtures.encodeIterator(buffer));
    }

    /** Tag=value texts, the top level by tag id, the members of a group in their order. */
    private static List<String> values(Collection<FixTag> tags)
    {
        // The sort works on this copy and leaves the message's own collection untouched.
        List<FixTag> sorted = new ArrayList<>(tags);
        sorted.sort(Comparator.comparingInt(FixTag::getTagID));
        List<String> out = new ArrayList<>();
        for (FixTag tag : sorted)
        {
            out.add(tag.getTagID() + "=" + tag.getTagValue());
            // Group members follow their count tag and keep their decoded order. The leading space
            // keeps them from matching a top-level entry with the same tag id.
            if (tag instanceof FixRepeatingGroupTag)
            {
                ((FixRepeatingGroupTag) tag).getTags().forEach(t -> out.add(" " + t.getTagID() + "=" + t.getTagValue()));
            }
        }
        return out;
    }
}

package com.dortevan.upa.fdm.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * FIX message tag editing and message attributes (J-F11).
 */
class FixMessageTest
{
    @Test
    void tagsAreEditedInPlace()
    {
        FixMessage m = new FixMessage("6");
        m.addTag(55, "ibm.n");
        m.addTag(44, "185.2");
        m.addTag(58, "  Ask for more  ");
        m.addTag(23, "IOI-0001");
        m.setTag(115, "BRKR");
        m.copyTag(115, 49);
        m.moveTag(23, 26);
        m.swapTags(49, 55);
        m.toUpperCase(49);
        // After the swap and the upper-casing, tag 49 holds IBM.N. Splitting on the dot leaves IBM
        // in 55, and 49 no longer appears in the result.
        m.splitTag(49, ".", 55, 100, true);
        m.trimTag(58);
        // Tag 58 is trimmed to "Ask for more" and then cut to its first 7 characters, "Ask for".
        m.truncateTag(58, 7);
        m.prependToTag(26, "X-");
        m.appendToTag(26, "-A");
        m.trimFromTagStart(26, "X-IOI");
        // Tag 26 goes from IOI-0001 to X-IOI-0001, then X-IOI-0001-A, then -0001-A and finally
        // -0001 after the two trims.
        m.trimFromTagEnd(26, "-A");
        m.toLowerCase(115);
        m.addTag(21, "");
        // 185.2 times 2.0 gives 370.40. The division by 0.0 that follows leaves the value as it
        // was, and the %.1f format then gives 370.4.
        m.calculateTag(44, FixTagContainer.Multiplication, 2.0, "%.2f");
        m.calculateTag(44, FixTagContainer.Division, 0.0, "%.2f");
        m.formatDouble(List.of(44), "%.1f");
        m.deleteTag(100);

        assertEquals("[21=, 26=-0001, 44=370.4, 55=IBM, 58=Ask for, 115=brkr]", values(m));
        assertEquals(370.4, m.tagAsDouble(44));
        // Tag 55 holds IBM, which is not a number, so the integer read gives -1 and the boolean
        // read gives false.
        assertEquals(-1, m.tagAsInteger(55));
        assertFalse(m.tagAsBoolean(55));
        // Tag 21, added with an empty value, counts as present but not as set.
        assertTrue(m.isTagPresent(21) && !m.isTagSet(21) && !m.isTagPresent(49));
    }

    @Test
    void repeatingGroupsAreReadSetAndCopiedAsTags() throws Exception
    {
        FixMessage m = new FixToFixMessage(Fixtures.dictionary()).encode(Fixtures.fix("35=D|453=2|448=BRKR|447=D|452=1"
                + "|448=CLNT|452=3"), Fixtures.SOH);
        assertEquals("2", m.tagAsString(453));
        assertEquals(2, m.tagAsInteger(453));
        FixRepeatingGroupTag parties = (FixRepeatingGroupTag) m.getTag(453).get();
        assertEquals(parties.getTagLength(), parties.copy().getTagLength());
        // setTag applies to every group. The first group's 447 is replaced where it stands; the
        // second group had none and gets 447 at its end.
        parties.setTag(447, "C");
        assertEquals("[[448=BRKR, 447=C, 452=1], [448=CLNT, 452=3, 447=C]]", parties.getTheGroups().stream()
                .map(g -> g.stream().map(t -> t.getTagID() + "=" + t.getTagValue()).toList()).toList().toString());
    }

    @Test
    void timeTagsKeepTheirOwnValueWhenCopiedOrReset()
    {
        FixMessage m = new FixMessage("D");
        DateTime sendingTime = CodecFactory.createDateTime();
        sendingTime.value("20240102-14:30:00.000250");
        m.add(new ETADateTimeTag(52, sendingTime));
        m.add(new ETADateTag(75, "20240102"));
        m.add(new ETATimeTag(273, "14:33:00.250"));
        m.add(new MillisTimestampTag(42, "20240102-14:33:00", 1704205980000L));
        // Each time tag is copied to its own id plus 1000. Three of the copies are then given new
        // text while the originals stay unchanged.
        for (int tag : List.of(52, 75, 273, 42))
        {
            m.copyTag(tag, tag + 1000);
        }
        m.setTag(1052, "20240103-09:00:00.000100");
        m.setTag(1075, "20240103");
        m.setTag(1273, "09:00:00");
        assertEquals("[42=20240102-14:33:00, 52=20240102-14:30:00.000250, 75=20240102, 273=14:33:00.250, "
                + "1042=20240102-14:33:00, 1052=20240103-09:00:00.000100, 1075=20240103, 1273=09:00:00]", values(m));

        // Setting a timestamp rewrites the text at millisecond precision, so tag 52 loses its
        // microseconds. 1704272400500 gives 09:00:00.500 in UTC.
        for (int tag : List.of(52, 42))
        {
            ((TimestampTag) m.getTag(tag).get()).setTimestamp(1704272400500L);
            assertEquals("20240103-09:00:00.500", m.tagAsString(tag));
        }
    }

    @Test
    void messageAttributesOfEachKindComeBackFromTheirEncoding()
    {
        FixMessage m = new FixMessage("6");
        m.addStringMessageAttribute("desk", "DESK1");
        m.addLongMessageAttribute("seq", 42);
        Buffer bytes = CodecFactory.createBuffer();
        bytes.data("raw");
        m.addBufferMessageAttribute("blob", bytes);
        // the base of 256, then each name and value: desk DESK1, seq and 8 bytes, blob raw
        assertEquals(256 + 9 + 11 + 7, m.getMessageAttributes().get().getLength());

        Buffer encoded = Fixtures.buffer();
        m.getMessageAttributes().get().encode(Fixtures.encodeIterator(encoded));
        MessageAttributeContainer decoded = new MessageAttributeContainer();
        // The decoder rebuilds each attribute by name and kind from the encoded buffer alone.
        decoded.decode(encoded);

        assertEquals("DESK1", ((MessageStringAttribute) decoded.getAttribute("desk").get()).getValue());
        assertEquals(42, ((MessageLongAttribute) decoded.getAttribute("seq").get()).getValue());
        assertEquals("raw", ((MessageBufferAttribute) decoded.getAttribute("blob").get()).getValue().toString());
        assertTrue(m.getMessageAttribute("none").isEmpty());
    }

    private static String values(FixMessage m)
    {
        // Sorting by tag id makes the expected strings independent of the order in which tags were
        // added.
        return m.getTags().stream().sorted(java.util.Comparator.comparingInt(FixTag::getTagID))
                .map(t -> t.getTagID() + "=" + t.getTagValue()).toList().toString();
    }
}

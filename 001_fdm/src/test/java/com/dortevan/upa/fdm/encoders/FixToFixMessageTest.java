package com.dortevan.upa.fdm.encoders;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldListDescription;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.PostMessage;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * FIX text to FixMessage and PostMessage (J-F1).
 */
class FixToFixMessageTest
{
    @Test
    void fixTextBecomesFixMessageAndPostMessage() throws Exception
    {
        FixToFixMessage parser = new FixToFixMessage(Fixtures.dictionary());

        // The 60 value is read as UTC: 14:30:00.000 on that day is 1704205800000 ms since the
        // epoch, which is what getTimeStamp returns.
        FixMessage ioi = parser.encode(fix("8=FIX.4.2|35=6|23=IOI-0001|55=IBM|27=5000|44=185.25|115=BRKR"
                + "|60=20240102-14:30:00.000|10=000|"), SOH);
        assertEquals("6", ioi.getMessageType());
        assertEquals("IBM", ioi.tagAsString(55));
        assertEquals(185.25, ioi.tagAsDouble(44));
        assertEquals(1704205800000L, ioi.getTimeStamp());

        // The RIC token names the PostMessage rather than becoming a tag. 453=2 opens two groups,
        // each starting at 448.
        PostMessage order = parser.encodeToPostMessage(fix("RIC=IBM.N|35=D|11=CL-1|453=2|448=BRKR|447=D|452=1"
                + "|448=CLNT|447=D|452=3|54=1|"), SOH);
        assertEquals("D", order.getMessageType());
        assertEquals("IBM.N", order.getName());
        assertEquals("1", order.tagAsString(54));
        FixRepeatingGroupTag parties = (FixRepeatingGroupTag) order.getTag(453).get();
        assertEquals("2", parties.getTagValue());
        assertEquals("CLNT", parties.getTheGroups().get(1).get(0).getTagValue());
        // Members keep their input order, so index 2 of the second group is 452.
        assertEquals("3", parties.getTheGroups().get(1).get(2).getTagValue());

        // a group still open at the end of one message takes no tag of the next
        parser.encode(fix("35=D|453=1|448=BRKR"), SOH);
        // The earlier message ends with 453 still expecting members. The leading 448 here must
        // still land as a plain tag.
        assertEquals("CLNT", parser.encode(fix("448=CLNT|35=8"), SOH).tagAsString(448));
    }

    @Test
    void malformedFieldsAreLeftOut() throws Exception
    {
        // a token without '=', a non-numeric tag, a group count that is not a number, a timestamp that does not parse
        FixToFixMessage parser = new FixToFixMessage(Fixtures.dictionary());
        FixMessage message = parser.encode(fix("35=D|junk|X=1|453=x|448=A|60=yesterday|55=IBM"), SOH);

        // 453=x opens no group, so the 448 after it is kept as a plain tag. An unparsable 60 is
        // kept as text.
        assertEquals(new TreeSet<>(java.util.List.of(35, 55, 60, 448)), tags(message));
        assertEquals("yesterday", message.tagAsString(60));
        assertFalse(message.isTagPresent(453));
        // a list tag whose members the dictionary does not list is kept as a plain tag
        FixToFixMessage noGroups = new FixToFixMessage(new FileBasedDataDictionaryManager(
                FileBasedDataDictionaryManager.DEFAULT_FIELD_DICTIONARY_FILE_NAME, FileBasedDataDictionaryManager.DEFAULT_ENUM_TABLE_FILE_NAME)
        {
            // Returning null gives 453 no member list, so its count stays a plain value.
            @Override
            public FixFieldListDescription getListDescription(Integer fid)
            {
                return null;
            }
        });
        assertEquals("2", noGroups.encode(fix("35=D|453=2"), SOH).tagAsString(453));

        // an empty or short token before 35, or no 35 at all
        assertEquals("D", parser.encode(fix("|8|35=D"), SOH).getMessageType());
        // With no 35 at all, the message type is the empty string.
        assertEquals("", parser.encodeToPostMessage(fix("55=IBM|"), SOH).getMessageType());
    }

    private static TreeSet<Integer> tags(FixMessage message)
    {
        TreeSet<Integer> ids = new TreeSet<>();
        message.getTags().forEach(t -> ids.add(t.getTagID()));
        return ids;
    }
}

/*
 * Applies JSONRuleProcessor rule sets to FIX messages, once inside a pooled field-list encoder and
 * once inside a decoder, and checks edits, pass-through and rejection. The first test's rules edit
 * messages of type 6 or 7 that lack tag 12010, and they reject type D. Its serial number is kept
 * in a file under a temporary directory and continues across processor instances. The second test
 * wraps single conditions and actions in small rule sets. It also checks that each malformed rule
 * text makes the constructor throw FixDomainException.
 */
package com.dortevan.upa.fdm.transform;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderMap;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderPool;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.exceptions.FixDropMessageException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rule JSON applied to messages through a coder pool, conditions, action results and bad rules (J-T1..J-T6).
 */
class JSONRuleProcessorTest
{
    @Test
    void ruleSetEditsMatchedMessagesPassesOthersAndRejectsOrders(@TempDir Path dir) throws Exception
    {
        // Rule one runs only for 35=6 or 35=7 without tag 12010 and ends with COMPLETED, so those
        // messages never reach rule two. Rule two tests NOTEQUALS D with REJECT as its
        // notMatchActions, so it rejects exactly the messages whose type is D.
        String rules = """
                {"messageRules": [
                  {"conditionList": {"conditions": [
                      {"type": "OR", "conditions": [{"type": "EQUALS", "tag": 35, "value": "6"},
                                                    {"type": "EQUALS", "tag": 35, "value": "7"}]},
                      {"type": "NOT", "condition": {"type": "PRESENT", "tag": 12010}}]},
                   "matchActions": {"actions": [
                      {"actionType": "SET", "destTag": 115, "tagValue": "BRKR"},
                      {"actionType": "MOVE", "srcTag": 116, "destTag": 50},
                      {"actionType": "DELETE", "destTag": 10},
                      {"actionType": "ITEMNAME", "destTag": 55, "tagValue": ".", "splitTag": true},
                      {"actionType": "SERIALNUMBER", "destTag": 23, "prefixValue": "IOI-", "seedNumber": 1000,
                       "pathName": "DIR", "name": "ioi.seq"},
                      {"actionType": "REPEATINGROUP", "destTag": 453, "actionList": {"actions": [
                          {"actionType": "COPY", "srcTag": 115, "destTag": 448},
                          {"actionType": "SET", "destTag": 452, "tagValue": "1"}]}},
                      {"actionType": "COMPLETED"}]}},
                  {"conditionList": {"conditions": [{"type": "NOTEQUALS", "tag": 35, "value": "D"}]},
                   "notMatchActions": {"actions": [{"actionType": "REJECT"}]}}]}
                """.replace("DIR", dir.toString().replace("\\", "/"));
        DataDictionaryManager dictionary = Fixtures.dictionary();
        FrameworkMessageEncoderMap map = new FrameworkMessageEncoderMap();
        // The rule processor is attached to the encoder, so the rules run while encoding and the
        // plain decoder below sees the edited fields.
        map.addEncoder(132, List.of(new FixMessageToFieldListEncoder(dictionary, new JSONRuleProcessor(rules))));
        FrameworkMessageEncoder encoder = new FrameworkMessageEncoderPool(dictionary, map).getEncoder(132).get();
        FieldListFixMessageDecoder decoder = new FieldListFixMessageDecoder(dictionary);
        FixToFixMessage parser = new FixToFixMessage(dictionary);
        DecodeIterator it = CodecFactory.createDecodeIterator();

        // The RIC prefix carries the item name. ITEMNAME with a dot and splitTag turns IBM.N into
        // IBM in tag 55, replacing the X given in the text.
        FixMessage ioi = decoder.decode(STREAM, Fixtures.wire(encoder,
                parser.encode(fix("RIC=IBM.N|35=6|55=X|116=DESK1|10=000"), SOH), it), it);
        assertEquals("BRKR", ioi.tagAsString(115));
        assertEquals("DESK1", ioi.tagAsString(50));
        assertFalse(ioi.isTagPresent(116) || ioi.isTagPresent(10));
        assertEquals("IBM", ioi.tagAsString(55));
        // Starting from seed 1000, the first message gets IOI-1001, and the file then holds 1001
        // as a long.
        assertEquals("IOI-1001", ioi.tagAsString(23));
        FixRepeatingGroupTag parties = (FixRepeatingGroupTag) ioi.getTag(453).get();
        assertEquals("[448=BRKR, 452=1]", parties.getTags().stream().map(t -> t.getTagID() + "=" + t.getTagValue()).toList().toString());
        try (DataInputStream in = new DataInputStream(Files.newInputStream(dir.resolve("ioi.seq"))))
        {
            assertEquals(1001, in.readLong());
        }

        // Type 8 fails rule one's condition and passes rule two, so it leaves with no edits: 116
        // is still there, and 115 and 23 are absent.
        FixMessage fill = decoder.decode(STREAM, Fixtures.wire(encoder,
                parser.encode(fix("RIC=AAPL.O|35=8|55=AAPL|116=DESK1"), SOH), it), it);
        assertEquals("AAPL", fill.tagAsString(55));
        assertEquals("DESK1", fill.tagAsString(116));
        assertFalse(fill.isTagPresent(115) || fill.isTagPresent(23));

        FixMessage order = parser.encode(fix("RIC=IBM.N|35=D|55=IBM"), SOH);
        // On the encoder side a REJECT comes out of the encode as FixDropMessageException.
        assertThrows(FixDropMessageException.class, () -> Fixtures.wire(encoder, order, it));
        // On the decoder side, with the same rules added, the rejection shows up as a
        // FixDomainException with a parse-failure message.
        decoder.addRuleProcessor(new JSONRuleProcessor(rules));
        FixDomainException dropped = assertThrows(FixDomainException.class, () -> decoder.decode(STREAM,
                Fixtures.wire(new FixMessageToFieldListEncoder(dictionary), order, it), it));
        assertEquals("Failed to parse FixMessage", dropped.getMessage());

        // the serial number goes on from its file
        FixMessage next = parser.encode(fix("RIC=IBM.N|35=7|55=X"), SOH);
        // A new processor built from the same rules continues from the 1001 stored in the file and
        // hands out 1002.
        new JSONRuleProcessor(rules).processMessage(next);
        assertEquals("IOI-1002", next.tagAsString(23));
    }

    @Test
    void conditionsActionResultsAndBadRulesBehaveAsWritten() throws Exception
    {
        FixMessage ioi = new FixToFixMessage(Fixtures.dictionary()).encode(fix("35=6|55=IBM|44=1.5"), SOH);
        Map<String, Boolean> matches = new LinkedHashMap<>();
        matches.put("{'type':'EQUALS','tag':35,'value':'6'}", true);
        matches.put("{'type':'EQUALS','tag':55,'value':'IBM'}", true);
        matches.put("{'type':'EQUALS','tag':55,'value':'MSFT'}", false);
        matches.put("{'type':'NOTEQUALS','tag':55,'value':'MSFT'}", true);
        matches.put("{'type':'NOTEQUALS','tag':35,'value':'6'}", false);
        matches.put("{'type':'PRESENT','tag':44}", true);
        matches.put("{'type':'NOT','condition':{'type':'PRESENT','tag':12010}}", true);
        matches.put("{'type':'AND','conditions':[{'type':'PRESENT','tag':55},{'type':'PRESENT','tag':12010}]}", false);
        matches.put("{'type':'OR','conditions':[{'type':'PRESENT','tag':12010},{'type':'PRESENT','tag':55}]}", true);
        // An AND with no conditions holds; an OR with no conditions does not.
        matches.put("{'type':'AND','conditions':[]}", true);
        matches.put("{'type':'OR','conditions':[]}", false);
        for (Map.Entry<String, Boolean> c : matches.entrySet())
        {
            // Each wrapped rule has only a REJECT in its notMatchActions, so processMessage
            // returns true exactly when the condition holds, and that result is compared with the
            // expected value.
            assertEquals(c.getValue(), rules("{'conditionList':{'conditions':[" + c.getKey() + "]},"
                    + "'notMatchActions':{'actions':[{'actionType':'REJECT'}]}}").processMessage(ioi), c.getKey());
        }

        // ADD fails on a tag that is there; COMPLETED ends the rule list before the reject
        assertFalse(rules("{'conditionList':{'conditions':[]},'matchActions':{'actions':[{'actionType':'ADD',"
                + "'destTag':55,'tagValue':'X'}]}}").processMessage(ioi));
        JSONRuleProcessor completed = rules("{'conditionList':{'conditions':[]},'matchActions':{'actions':[{'actionType':"
                + "'COMPLETED'}]}},{'conditionList':{'conditions':[]},'matchActions':{'actions':[{'actionType':'REJECT'}]}}");
        assertTrue(completed.processMessage(ioi));
        // The same two rules, applied to a repeating-group container made from tag 453 and this
        // message, are expected to return false.
        assertFalse(completed.processMessage(new FixRepeatingGroupTag(453, ioi)));

        // Each text must fail at construction: empty text, unclosed JSON, an unknown condition
        // type, EQUALS without a value, NOT without its condition, SETTIMESTAMP with no other
        // fields, and SERIALNUMBER with a directory that does not exist.
        for (String bad : List.of("", "{",
                "{'messageRules':[{'conditionList':{'conditions':[{'type':'BOGUS'}]}}]}",
                "{'messageRules':[{'conditionList':{'conditions':[{'type':'EQUALS','tag':55}]}}]}",
                "{'messageRules':[{'conditionList':{'conditions':[{'type':'NOT'}]}}]}",
                "{'messageRules':[{'conditionList':{'conditions':[]},'matchActions':{'actions':[{'actionType':'SETTIMESTAMP'}]}}]}",
                "{'messageRules':[{'conditionList':{'conditions':[]},'matchActions':{'actions':[{'actionType':'SERIALNUMBER',"
                        + "'destTag':23,'pathName':'no/such/dir','name':'x.seq'}]}}]}"))
        {
            // Single quotes become the double quotes that JSON requires, and the text is passed as
            // the failure message.
            assertThrows(FixDomainException.class, () -> new JSONRuleProcessor(bad.replace('\'', '"')), bad);
        }
    }

    private static JSONRuleProcessor rules(String rules) throws FixDomainException
    {
        // Wraps the given rule objects in a messageRules array and turns single quotes into double
        // quotes before parsing.
        return new JSONRuleProcessor(("{'messageRules':[" + rules + "]}").replace('\'', '"'));
    }
}

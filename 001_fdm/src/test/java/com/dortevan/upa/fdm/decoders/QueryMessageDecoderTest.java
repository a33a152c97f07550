package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.EnumTag;
import com.dortevan.upa.fdm.messages.FixMessageFactory;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.QueryMessage;
import com.dortevan.upa.fdm.messages.QueryStatus;

import org.junit.jupiter.api.Test;

/**
 * Query messages and query status through QueryMessageDecoder (J-F7).
 */
class QueryMessageDecoderTest
{
    @Test
    void queryMessageAndQueryStatusComeBackAsTheirClasses() throws Exception
    {
        DataDictionaryManager dictionary = Fixtures.dictionary();
        // the registrations the Consumer makes
        FixMessageFactory.addMessageClass(dictionary.getEnumValue(35, "UT"), QueryStatus.class);
        // The registrations go into a static factory, so they stay in force for every later test
        // in the same run.
        FixMessageFactory.addMessageClass(dictionary.getEnumValue(35, "US"), QueryMessage.class);
        FixMessageToFieldListEncoder encoder = new FixMessageToFieldListEncoder(dictionary);
        QueryMessageDecoder decoder = new QueryMessageDecoder(dictionary);
        DecodeIterator it = CodecFactory.createDecodeIterator();

        QueryMessage query = assertInstanceOf(QueryMessage.class, decoder.decode(STREAM,
                Fixtures.wire(encoder, new QueryMessage(1, QueryMessage.COMPID_INDEXTYPE, "BRKR"), it), it));
        assertEquals("US", query.getMessageType());
        assertEquals("COMPID", query.getIndexType());
        assertEquals("BRKR", query.getCriteria());
        // The criteria of a COMPID query is also expected back as the symbol.
        assertEquals("BRKR", query.getSymbol());

        QueryStatus status = assertInstanceOf(QueryStatus.class, decoder.decode(STREAM,
                Fixtures.wire(encoder, new QueryStatus(4, "Unknown symbol"), it), it));
        assertEquals("Unknown symbol", status.getText());
        // The reject code is given to the constructor as the number 4 and read back as the string
        // "4".
        assertEquals("4", status.getRejectCode());

        // a decoder made with a rule processor gives the enum tags their dictionary too
        EnumTag.setDataDictionaryManager(null);
        // The rule processor here returns true for every message, so the status passes through
        // untouched and only the dictionary hand-over is being tested.
        assertEquals("UT", new QueryMessageDecoder(dictionary, tags -> true).decode(STREAM,
                Fixtures.wire(encoder, status, it), it).tagAsString(35));

        // an element list is no query, even after one that decoded
        assertThrows(FixDomainException.class, () -> decoder.decode(STREAM, Fixtures.wire(new NodeStatusMessageEncoder(),
                new NodeStatusMessage("Q.IN", NodeStatusMessage.NodeState.Up), it), it));
    }
}

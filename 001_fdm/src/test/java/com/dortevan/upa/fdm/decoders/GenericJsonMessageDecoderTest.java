/*
 * Checks that GenericJsonMessageEncoder and GenericJsonMessageDecoder carry a JSON message's name
 * and text unchanged, and that each of them refuses a node status message. The decoders get a null
 * dictionary, which the JSON path works without.
 */
package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.encoders.GenericJsonMessageEncoder;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;

import org.junit.jupiter.api.Test;

/**
 * Generic JSON messages (J-F9).
 */
class GenericJsonMessageDecoderTest
{
    @Test
    void jsonMessageComesBackWithItsNameAndText() throws Exception
    {
        GenericJsonMessage sent = new GenericJsonMessage("foobar", "{ \"key\": \"value\" }");
        // Fixtures.decode resets the iterator to the new buffer on every wire call, so one
        // iterator serves every round trip.
        DecodeIterator it = CodecFactory.createDecodeIterator();

        GenericJsonMessage received = new GenericJsonMessageDecoder(null).decode(STREAM,
                Fixtures.wire(new GenericJsonMessageEncoder(), sent, it), it);

        assertEquals("foobar", received.getName());
        assertEquals("{ \"key\": \"value\" }", received.getJSONString());
    }

    @Test
    void otherMessagesAreRefused()
    {
        DecodeIterator it = CodecFactory.createDecodeIterator();
        GenericJsonMessageDecoder decoder = new GenericJsonMessageDecoder(null);
        // The decoder throws when it is handed the Msg of a node status message.
        assertThrows(FixDomainException.class, () -> decoder.decode(STREAM, Fixtures.wire(new NodeStatusMessageEncoder(),
                new NodeStatusMessage("Q.IN", NodeStatusMessage.NodeState.Up), it), it));
        // The encoder refuses the node status message itself, before any Msg exists.
        assertThrows(FixDomainException.class, () -> Fixtures.wire(new GenericJsonMessageEncoder(),
                new NodeStatusMessage("Q.IN", NodeStatusMessage.NodeState.Up), it));
    }
}

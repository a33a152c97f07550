/*
 * Round-trips node status messages for every NodeState, and a status request with two interests,
 * through their encoders and NodeStatusMessageDecoder, comparing the results with equals. It also
 * checks that the wrong kinds of message, and a state entry whose announced length is corrupted,
 * end in FixDomainException.
 */
package com.dortevan.upa.fdm.decoders;

import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoder;
import com.dortevan.upa.fdm.encoders.NodeStatusRequestMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.NodeStatusRequestMessage;

import org.junit.jupiter.api.Test;

/**
 * Node status and node status request messages (J-F8).
 */
class NodeStatusMessageDecoderTest
{
    @Test
    void nodeStatusAndNodeStatusRequestComeBack() throws Exception
    {
        // One decoder instance decodes all the messages in this test.
        NodeStatusMessageDecoder decoder = new NodeStatusMessageDecoder(Fixtures.dictionary());
        DecodeIterator it = CodecFactory.createDecodeIterator();

        for (NodeStatusMessage.NodeState state : NodeStatusMessage.NodeState.values())
        {
            NodeStatusMessage status = new NodeStatusMessage("Q.IN", state);
            assertEquals(status, decoder.decode(STREAM, Fixtures.wire(new NodeStatusMessageEncoder(), status, it), it));
        }

        NodeStatusRequestMessage request = new NodeStatusRequestMessage("Q.IN");
        request.addInterest("Q.OUT");
        request.addInterest("Q.ERR");
        // A request goes through the same decoder and comes back as its NodeStatusRequestMessage
        // subclass. assertInstanceOf casts it, so the equals check also covers both interests.
        NodeStatusMessage received = decoder.decode(STREAM,
                Fixtures.wire(new NodeStatusRequestMessageEncoder(), request, it), it);
        assertEquals(request, assertInstanceOf(NodeStatusRequestMessage.class, received));
    }

    @Test
    void otherMessagesAreRefused() throws Exception
    {
        DecodeIterator it = CodecFactory.createDecodeIterator();
        // NodeStatusRequestMessageEncoder refuses a plain NodeStatusMessage while encoding.
        assertThrows(FixDomainException.class, () -> Fixtures.wire(new NodeStatusRequestMessageEncoder(),
                new NodeStatusMessage("Q.IN", NodeStatusMessage.NodeState.Up), it));
        FixMessage fix = new FixMessage("6");
        fix.setItemName("IBM");
        // The node status decoder refuses a FIX field-list message, even without a dictionary.
        assertThrows(FixDomainException.class, () -> new NodeStatusMessageDecoder(null).decode(STREAM,
                Fixtures.wire(new FixMessageToFieldListEncoder(Fixtures.dictionary()), fix, it), it));

        // the state entry announces more bytes than the list holds
        Msg up = Fixtures.wire(new NodeStatusMessageEncoder(), new NodeStatusMessage("Q.IN", NodeStatusMessage.NodeState.Up), it);
        Buffer body = up.encodedDataBody();
        // The absolute putInt writes the int 9 at a fixed offset back from the end of the encoded
        // body and does not move the buffer position. The same Msg is then decoded again.
        body.data().putInt(body.position() + body.length() - 12, 9);
        assertThrows(FixDomainException.class, () -> new NodeStatusMessageDecoder(null).decode(STREAM, up, it));
    }
}

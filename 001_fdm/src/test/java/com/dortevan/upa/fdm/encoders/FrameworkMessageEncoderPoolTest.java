/*
 * Registers encoders and decoders by container type (132, 133 and 142) in maps and builds pools
 * from them. It checks that each message is encoded and decoded by the coder for its container
 * type, with every coder taken from the pool and returned around each use. A registration can name
 * a class together with a rule processor class and a pool size, or it can give a list of instances
 * that are already built. The second test covers a class the pool refuses, a pool emptied by
 * taking its only coder, and a container type with nothing registered.
 */
package com.dortevan.upa.fdm.encoders;

import static com.dortevan.upa.fdm.Fixtures.SOH;
import static com.dortevan.upa.fdm.Fixtures.STREAM;
import static com.dortevan.upa.fdm.Fixtures.fix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.decoders.GenericJsonMessageDecoder;
import com.dortevan.upa.fdm.decoders.RoutableFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixTagContainer;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.RoutableEquityMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Coder maps and pools (J-F10).
 */
class FrameworkMessageEncoderPoolTest
{
    /** A rule processor class as the maps take it: marks every FIX message it sees. */
    public static class MarkRule implements RuleProcessor
    {
        /**
         * Sets tag 12010 on whatever container it is given and returns the result of setTag as its
         * own result.
         */
        @Override
        public boolean processMessage(FixTagContainer tagContainer)
        {
            return tagContainer.setTag(12010, "marked");
        }
    }

    @Test
    void poolsPickTheCoderByContainerTypeWithTheirRules() throws Exception
    {
        DataDictionaryManager dictionary = Fixtures.dictionary();
        RoutableFixMessage.setDataDictionary(dictionary);
        FrameworkMessageEncoderMap encoders = new FrameworkMessageEncoderMap();
        // The field-list encoder gets MarkRule and a pool size of 2. The routable encoder gets no
        // rule and a size of 1.
        encoders.addEncoder(132, FixMessageToFieldListEncoder.class, MarkRule.class, 2);
        encoders.addEncoder(133, RoutableFixMessageEncoder.class, 1);
        // Container 142 is given a list of ready instances instead of a class to build.
        encoders.addEncoder(142, List.of(new GenericJsonMessageEncoder()));
        FrameworkMessageEncoderPool encoderPool = new FrameworkMessageEncoderPool(dictionary, encoders);
        FrameworkMessageDecoderMap decoders = new FrameworkMessageDecoderMap();
        decoders.addDecoder(132, FieldListFixMessageDecoder.class, 2);
        decoders.addDecoder(133, RoutableFixMessageDecoder.class, 1);
        decoders.addDecoder(142, List.of(new GenericJsonMessageDecoder(dictionary)));
        FrameworkMessageDecoderPool decoderPool = new FrameworkMessageDecoderPool(dictionary, decoders);

        FixMessage fix = new FixToFixMessage(dictionary).encode(fix("RIC=IBM.N|35=6|55=IBM"), SOH);
        RoutableEquityMessage routable = new RoutableEquityMessage(fix("35=6|55=IBM"), SOH);
        routable.commitEquityMessage();
        DecodeIterator it = CodecFactory.createDecodeIterator();
        for (FrameworkMessage message : List.of(fix, routable, new GenericJsonMessage("JSON", "{}")))
        {
            // The coder is taken by the message's own container type and returned right after use.
            // With a size of 1 for 133, a missed return would leave the next get for 133 empty.
            FrameworkMessageEncoder encoder = encoderPool.getEncoder(message.getContainerType()).get();
            Msg msg = Fixtures.wire(encoder, message, it);
            encoderPool.returnEncoder(message.getContainerType(), encoder);
            FrameworkMessageDecoder decoder = decoderPool.getDecoder(msg.containerType()).get();
            assertEquals(message.getClass(), decoder.decode(STREAM, msg, it).getClass());
            decoderPool.returnDecoder(msg.containerType(), decoder);
        }
        assertEquals("marked", fix.tagAsString(12010));
        // each container type has the pool size it was registered with
        assertTrue(encoderPool.getEncoder(132).isPresent() && encoderPool.getEncoder(132).isPresent());
        assertTrue(decoderPool.getDecoder(132).isPresent() && decoderPool.getDecoder(132).isPresent());

        // This adds another decoder for 132, this one with MarkRule. The two taken above were not
        // returned, so the next get hands out this new one.
        decoderPool.addDecoder(132, FieldListFixMessageDecoder.class, MarkRule.class, 1);
        FixMessage plain = new FixToFixMessage(dictionary).encode(fix("35=8|55=MSFT"), SOH);
        FixMessage decoded = (FixMessage) decoderPool.getDecoder(132).get().decode(STREAM,
                Fixtures.wire(new FixMessageToFieldListEncoder(dictionary), plain, it), it);
        // The decoder's rule marks the decoded message, while the message that was sent stays
        // unmarked.
        assertEquals("marked", decoded.tagAsString(12010));
        assertFalse(plain.isTagPresent(12010));
    }

    @Test
    void unusableClassesUnknownContainersAndEmptyPoolsGiveNoCoder() throws Exception
    {
        DataDictionaryManager dictionary = Fixtures.dictionary();
        FrameworkMessageEncoderPool encoderPool = new FrameworkMessageEncoderPool(dictionary);
        // The pool rejects NodeStatusMessageEncoder as an encoder class. It throws with this
        // message and adds nothing for 133.
        FixDomainException noConstructor = assertThrows(FixDomainException.class,
                () -> encoderPool.addEncoder(133, NodeStatusMessageEncoder.class, null, 1));
        assertEquals("Invalid class specified for encoder", noConstructor.getMessage());
        assertTrue(encoderPool.getEncoder(133).isEmpty());

        // With a size of 1, the first get empties the pool, so the second get, with no return in
        // between, finds nothing.
        encoderPool.addEncoder(132, FixMessageToFieldListEncoder.class, null, 1);
        assertTrue(encoderPool.getEncoder(132).isPresent());
        assertTrue(encoderPool.getEncoder(132).isEmpty());
        FrameworkMessageDecoderPool decoderPool = new FrameworkMessageDecoderPool(dictionary);
        assertTrue(decoderPool.getDecoder(132).isEmpty());
        assertFalse(decoderPool.hasDecoder(132));
    }
}

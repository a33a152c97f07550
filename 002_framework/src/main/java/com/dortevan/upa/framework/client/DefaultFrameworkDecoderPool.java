/*
 * Builds the decoder pool for incoming messages, choosing one decoder type per wire data type:
 * field lists as FIX messages, element lists as routable FIX messages, and opaque payloads as
 * generic JSON. The second factory differs only for field lists, where it fills the pool with
 * decoders that each carry rule processing built from the supplied rules text.
 */
package com.dortevan.upa.framework.client;

import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.decoders.GenericJsonMessageDecoder;
import com.dortevan.upa.fdm.decoders.RoutableFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.transform.JSONRuleProcessor;

class DefaultFrameworkDecoderPool
{
    /** Instantiates a new default framework decoder pool */
    static FrameworkMessageDecoderPool
    getDefaultFrameworkDecoderPool(DataDictionaryManager dataDictionaryManager) throws FixDomainException
    {
        final FrameworkMessageDecoderPool frameworkMessageDecoderPool = new FrameworkMessageDecoderPool(dataDictionaryManager);

        // Each registration passes the decoder class with a null argument and the same count of 3
        // used for every data type here.
        frameworkMessageDecoderPool.addDecoder(DataTypes.FIELD_LIST, FieldListFixMessageDecoder.class,
                null, 3);

        frameworkMessageDecoderPool.addDecoder(DataTypes.ELEMENT_LIST, RoutableFixMessageDecoder.class,
                null, 3);

        frameworkMessageDecoderPool.addDecoder(DataTypes.OPAQUE, GenericJsonMessageDecoder.class,
                null, 3);

        return frameworkMessageDecoderPool;
    }

    static FrameworkMessageDecoderPool
    getDefaultFrameworkDecoderPool(final String decoderRules, DataDictionaryManager dataDictionaryManager) throws FixDomainException
    {
        final FrameworkMessageDecoderPool frameworkMessageDecoderPool = new FrameworkMessageDecoderPool(dataDictionaryManager);

        // Three decoders, matching the count given for the other data types; each gets its own
        // JSONRuleProcessor parsed from the same rules string, so no two queued decoders share
        // one.
        for (int i = 0; i < 3; ++i) {
            final JSONRuleProcessor ruleProcessor = new JSONRuleProcessor(decoderRules);
            final FieldListFixMessageDecoder decoder = new FieldListFixMessageDecoder(dataDictionaryManager);
            decoder.addRuleProcessor(ruleProcessor);
            frameworkMessageDecoderPool.addDecoderToQueue(DataTypes.FIELD_LIST, decoder);
        }

        frameworkMessageDecoderPool.addDecoder(DataTypes.ELEMENT_LIST, RoutableFixMessageDecoder.class,
                null, 3);

        frameworkMessageDecoderPool.addDecoder(DataTypes.OPAQUE, GenericJsonMessageDecoder.class,
                null, 3);

        return frameworkMessageDecoderPool;
    }
}

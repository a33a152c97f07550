/*
 * Builds the encoder pool for outgoing messages with one encoder type per wire data type: FIX
 * messages to field lists, routable FIX messages to element lists, and generic JSON to opaque
 * payloads. The second factory replaces the field-list entry with encoders that each apply rule
 * processing built from the supplied rules text.
 */
package com.dortevan.upa.framework.client;

import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderPool;
import com.dortevan.upa.fdm.encoders.GenericJsonMessageEncoder;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.transform.JSONRuleProcessor;

class DefaultFrameworkEncoderPool
{
    /** Instantiates a new default framework encoder pool */
    static FrameworkMessageEncoderPool
    getDefaultFrameworkEncoderPool(DataDictionaryManager dataDictionaryManager) throws FixDomainException
    {
        FrameworkMessageEncoderPool frameworkMessageEncoderPool = new FrameworkMessageEncoderPool(dataDictionaryManager);

        // Five per data type here, against three in the decoder pool.
        frameworkMessageEncoderPool.addEncoder(DataTypes.FIELD_LIST,
                FixMessageToFieldListEncoder.class, null,
                5);
        frameworkMessageEncoderPool.addEncoder(DataTypes.ELEMENT_LIST,
                RoutableFixMessageEncoder.class, null,
                5);
        frameworkMessageEncoderPool.addEncoder(DataTypes.OPAQUE,
            GenericJsonMessageEncoder.class, null,
            5);

        return frameworkMessageEncoderPool;
    }

    static FrameworkMessageEncoderPool
    getDefaultFrameworkEncoderPool(final String encoderRules,
                                   final DataDictionaryManager dataDictionaryManager) throws FixDomainException
    {
        final FrameworkMessageEncoderPool frameworkMessageEncoderPool = new FrameworkMessageEncoderPool(dataDictionaryManager);

        // Five field-list encoders, matching the count used for element-list and opaque encoders;
        // each is given its own JSONRuleProcessor from the same rules string rather than sharing
        // one.
        for (int i = 0; i < 5; ++i) {
            final JSONRuleProcessor ruleProcessor = new JSONRuleProcessor(encoderRules);
            final FixMessageToFieldListEncoder
                    encoder = new FixMessageToFieldListEncoder(dataDictionaryManager);
            encoder.addRuleProcessor(ruleProcessor);
            // Instances built here are queued directly, so each encoder has its rule processor
            // attached before the pool holds it.
            frameworkMessageEncoderPool.addEncoderToQueue(DataTypes.FIELD_LIST, encoder);
        }

        frameworkMessageEncoderPool.addEncoder(DataTypes.ELEMENT_LIST,
                RoutableFixMessageEncoder.class, null,
                5);
        frameworkMessageEncoderPool.addEncoder(DataTypes.OPAQUE,
                GenericJsonMessageEncoder.class, null,
                5);

        return frameworkMessageEncoderPool;
    }
}

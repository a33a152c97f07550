package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

/**
 * Framework Message Encoder for {@link FrameworkMessage} into
 * GenericMsg containers.
 *
 * Note that you must generally implement a specific message encoder to interface into user-provided data.
 */
public interface FrameworkMessageEncoder
{
    /**
     * Encoding destination type.
     *
     * Specifies whether to encode for queue messaging or a normal destination.
     */
    enum DestinationType
    {
        STANDARD_DESTINATION,
        QUEUE_DESTINATION
    };

    /**
     * Clear this message.  May be used prior to an encode operation.
     */
    void clear();

    /**
     * Add rule.
     *
     * @param ruleProcessor the rule processor
     */
    void addRuleProcessor(RuleProcessor ruleProcessor);

    /**
     * Encodes a message from the internal message template into an encode
     * iterator.
     *
     * @param streamProperties stream related properties
     * @param itemName the item name
     * @param message the message
     * @param destinationType the destination type
     * @param encodeIterator the encode iterator
     * @throws FixDomainException thrown if exceptions occur during the encoding process.
     */
    void encode(UPAStreamProperties streamProperties, String itemName, FrameworkMessage message,
                             DestinationType destinationType, EncodeIterator encodeIterator)
                        throws FixDomainException;
}

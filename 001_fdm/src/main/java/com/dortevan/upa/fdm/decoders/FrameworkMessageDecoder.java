package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface FrameworkMessageDecoder {
    Logger logger = LoggerFactory.getLogger(FrameworkMessageDecoder.class);

    /**
     * This method should be used by a concrete implementation of parser to parse the network conveyed message
     * into a FrameworkMessage.
     * @param msg Network incoming message
     * @param decodeIterator An iterator to use for decoding
     * @param streamProperties properties associated the stream the message came from
     * @return An instance of FrameworkMessage
     * @throws FixDomainException Thrown if there is a problem parsing the message content
     */
    FrameworkMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException;

    /**
     * This method is to be implemented in each concrete decoder to reset the state it holds between decodes
     */
    void clear();

    void addRuleProcessor(RuleProcessor ruleProcessor);
}

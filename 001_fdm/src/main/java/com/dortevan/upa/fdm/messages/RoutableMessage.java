package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

/**
 * A message that can flow across a REP/REQ Interface.
 * 
 */
public interface RoutableMessage
{
    /**
     * Gives the stream ID for the message.
     * @return the stream ID for the message.
     */

    int getStreamId();

    /**
     * Gives the message domain associated with this stream
     * @return the message domain associated with this stream
     */

    int getMessageDomain();

    /**
     * Shows the timestamp for the message.
     * @return the timestamp for the message.
     */
    long getTimeStamp();
    
    /**
     * Sets the timestamp for the message.
     * @param timeStamp the timestamp value for the message.
     */
    void setTimeStamp( long timeStamp );

    /**
     * Shows the message type for the message.
     * @return the message type for the message.
     */
    int getMessageType();
    
    /**
     * Sets the message type for the message.
     * @param messageType the message type value for the message.
     */
    void setMessageType( int messageType );

    /**
     * Accessor for onBehalfOfCompID which refers to tag 115 in the message header
     * 
     * @return onBehalfOfCompID
     */
    String getSenderCompID();
    
    /**
     * To set the sender comp id  
     * @param senderCompID the sender comp id
     */
    void setSenderCompID(String senderCompID);

    /**
     * Accessor for onBehalfOfSubID which refers to tag 116 in the message header
     * 
     * @return onBehalfOfSubID
     */
    String getSenderSubID();
    /**
     * To set the sender sub id  
     * @param senderSubID the sender sub id
     */
    void setSenderSubID(String senderSubID);

	/**
     * Handles additional fields in the message
     * @param encoder the encoder for this class
     * @throws FixDomainException if encoding error was generated
     */
    public  void encodeAdditionalFields( RoutableFixMessageEncoder encoder ) throws FixDomainException;

    void setNamedValue(String name, long value);

    void setNamedValue(String name, Buffer value);

    Buffer getEncodedFixFields();

    void setEncodedFixFields(Buffer encodedFixFields);
}

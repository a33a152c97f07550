/*
 * Decodes node-status element lists into NodeStatusMessage or NodeStatusRequestMessage objects.
 * decode stores the message and iterator in fields, startDecode reads the list header and chooses
 * the message class from the element list number, and decodeStandardFields then reads each entry
 * into that message. Because those fields link the two private steps, startDecode must run before
 * decodeStandardFields on the same iterator. An unknown list number or a non-element-list
 * container makes decode throw.
 */
package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoderBase;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.NodeStatusRequestMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatusMessageDecoder implements FrameworkMessageDecoder {

    /**
     * Element list number that marks a plain node status message.
     */
    public static final int NODE_STATUS_MESSAGE = 1024;
    /**
     * Element list number that marks a node status request, which also carries a list of node
     * interests.
     */
    public static final int NODE_STATUS_REQUEST_MESSAGE = 1025;

    private static final Logger logger = LoggerFactory.getLogger(NodeStatusMessageDecoder.class);

    private final Int intDecoder = CodecFactory.createInt();
    private final Buffer bufferDecoder = CodecFactory.createBuffer();
    private final ElementList elementList = CodecFactory.createElementList();
    private final ElementEntry elementEntry = CodecFactory.createElementEntry();

    /**
     * Overwritten at the start of every decode call and read by both private steps; an instance is
     * not meant for concurrent decodes.
     */
    private DecodeIterator decodeIterator;
    private Msg msg;

    public NodeStatusMessageDecoder(DataDictionaryManager dictionaryManager) {

    }

    @Override
    public void clear() {

    }

    @Override
    public NodeStatusMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        this.decodeIterator = decodeIterator;
        this.msg = msg;

        // startDecode returns null both for a container that is not an element list and for an
        // unrecognised list number, and both cases end in the exception below.
        NodeStatusMessage message = startDecode();
        if( message != null ) {
            decodeStandardFields(message);
        } else {
            throw new FixDomainException("Unable to process node status.");
        }

        return message;
    }

    @Override
    public void addRuleProcessor(RuleProcessor ruleProcessor) {
        // Nothing
    }

    private NodeStatusMessage startDecode() throws FixDomainException {
        switch (msg.containerType()) {
            case DataTypes.ELEMENT_LIST:
                elementList.clear();
                int ret = elementList.decode(decodeIterator, null);
                if (ret < CodecReturnCodes.SUCCESS) {
                    throw new FixDomainException("NodeStatusMessageEncoder: Failed to initialize list decoder : " + CodecReturnCodes.toString(ret));
                }

                final NodeStatusMessage message;
                // For example, a list number of 1025 yields a NodeStatusRequestMessage, while 1026
                // returns null.
                if( elementList.elementListNum() == NODE_STATUS_MESSAGE) {

                    message = new NodeStatusMessage();
                } else if( elementList.elementListNum() == NODE_STATUS_REQUEST_MESSAGE ) {
                    message = new NodeStatusRequestMessage();
                } else {
                    return null;
                }

                return message;

            default:
                logger.error("Unexpected container type.");
                break;
        }

        return null;
    }


    private void decodeStandardFields(NodeStatusMessage message) throws FixDomainException {
        int ret;
        // Each pass decodes one entry header and then its value, until END_OF_CONTAINER; a
        // negative code throws.
        while ((ret = elementEntry.decode(decodeIterator)) != CodecReturnCodes.END_OF_CONTAINER) {
            if (ret < CodecReturnCodes.SUCCESS) {
                throw new FixDomainException("NodeStatusMessageDecoder: Failed to decode entry : " + CodecReturnCodes.toString(ret));
            }
            // INT values go into intDecoder and every other type into bufferDecoder, so the name
            // switch below reads whichever holder matches the field it expects.
            switch (elementEntry.dataType()) {

                case DataTypes.INT:
                    intDecoder.clear();
                    ret = intDecoder.decode(decodeIterator);
                    break;

                default:
                    bufferDecoder.clear();
                    ret = bufferDecoder.decode(decodeIterator);
                    break;
            }
            // One check covers the value decode from either branch above.
            if (ret < CodecReturnCodes.SUCCESS) {
                throw new FixDomainException("NodeStatusMessageDecoder: Failed to decode value : " + CodecReturnCodes.toString(ret));
            }

            // Entries are matched by name after the value is decoded, so unknown names still
            // consume their value and keep the iterator aligned.
            switch (elementEntry.name().toString()) {
                case NodeStatusMessageEncoderBase.NodeName:
                    message.setName(bufferDecoder.toString());
                    break;

                case NodeStatusMessageEncoderBase.NodeStateEntry:
                    // Only the value 99 means Up; any other value, such as 0 or 1, sets Down.
                    if( intDecoder.toLong() == 99) {
                        message.setState(NodeStatusMessage.NodeState.Up);
                    } else {
                        message.setState(NodeStatusMessage.NodeState.Down);
                    }
                    break;

                case NodeStatusMessageEncoderBase.NodeListEntry:
                    // Interest entries are applied only to request messages; on a plain status
                    // message they are read and dropped, and each repeated entry adds one more
                    // interest.
                    if( message instanceof NodeStatusRequestMessage ) {
                        ((NodeStatusRequestMessage) message).addInterest(bufferDecoder.toString());
                    }
                    break;

                default:
                    // Unrecognised names are only traced and do not stop decoding.
                    logger.trace("Unexpected node name {}", elementEntry.name().toString());
            }

        }
    }
}

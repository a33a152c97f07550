/*
 * Turns a post message whose payload is a field list into a PostMessage. decode checks the
 * container type. decodeBody then walks each field entry, looks up the field's wire type in the
 * data dictionary, and has decodeField read the value into a tag. decode then copies header
 * details (item name, post id, sequence number, ack flag, user info) and the stream properties,
 * and can hand the result to a rule processor that may drop it. The scratch codec objects are
 * fields reused on every call, so one instance must not decode two messages at the same time.
 */
package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.Date;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.DictionaryEntry;
import com.dortevan.upa.codec.FieldEntry;
import com.dortevan.upa.codec.FieldList;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.PostMsg;
import com.dortevan.upa.codec.PostUserInfo;
import com.dortevan.upa.codec.Real;
import com.dortevan.upa.codec.Time;
import com.dortevan.upa.codec.UInt;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.ETADateTag;
import com.dortevan.upa.fdm.messages.ETATimeTag;
import com.dortevan.upa.fdm.messages.EnumTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.MillisTimestampTag;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.fdm.messages.StandardTag;
import com.dortevan.upa.fdm.messages.TimestampTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for decoding Post messages into a PostMessage
 */
public class PostMessageDecoder implements FrameworkMessageDecoder {

    private final Logger logger = LoggerFactory.getLogger(PostMessageDecoder.class);

    // Data Dictionary for looking up missing field data
    private final DataDictionaryManager dataDictionaryManager;

    private final DecodeIterator innerDecoder = CodecFactory.createDecodeIterator();
    /**
     * Field id whose decoded timestamp value becomes the message's own timestamp in decodeBody.
     */
    private final int timeStampField;
    /**
     * Scratch codec objects reused for every message and field; each is cleared before use so that
     * values from the previous field cannot leak into the next.
     */
    private final FieldList fieldList = CodecFactory.createFieldList();
    private final FieldEntry fieldEntry = CodecFactory.createFieldEntry();
    private final Buffer tempBuffer = CodecFactory.createBuffer();
    private final Real tempReal = CodecFactory.createReal();
    private final com.dortevan.upa.codec.Float tempFloat = CodecFactory.createFloat();
    private final UInt tempUInt = CodecFactory.createUInt();
    private final DateTime tempDateTime = CodecFactory.createDateTime();
    private final com.dortevan.upa.codec.Enum tempEnum = CodecFactory.createEnum();

    /**
     * When null, decode returns every decoded message without filtering.
     */
    private RuleProcessor ruleProcessor;

    /**
     * Create a new PostMessageDecoder
     * @param dataDictionaryManager The data dictionary to use for decoding
     * @param timeStampTag The tag to use as the time stamp for the message
     */
    public PostMessageDecoder(final DataDictionaryManager dataDictionaryManager, final int timeStampTag) {
        this.dataDictionaryManager = dataDictionaryManager;
        this.timeStampField = timeStampTag;
        // These setters are called on the classes rather than on this instance, so they are
        // class-level settings shared by every decoder and message.
        PostMessage.setTimestampTag(timeStampTag);
        EnumTag.setDataDictionaryManager(dataDictionaryManager);
        ruleProcessor = null;
    }

    /**
     * Create a new PostMessageDecoder
     * @param dataDictionaryManager The data dictionary to use for decoding
     * @param timeStampTag The tag to use as the time stamp for the message
     * @param rules A rule processor to run against the resulting decoded messages
     */
    public PostMessageDecoder(final DataDictionaryManager dataDictionaryManager, final int timeStampTag,
                              RuleProcessor rules) {
        this.dataDictionaryManager = dataDictionaryManager;
        this.timeStampField = timeStampTag;
        PostMessage.setTimestampTag(timeStampTag);
        EnumTag.setDataDictionaryManager(dataDictionaryManager);
        ruleProcessor = rules;
    }

    /**
     * Sets the rule processor for this instance to run against the resulting messages
     * @param processor A rule processor to run on the decoded messages
     */
    @Override
    public void addRuleProcessor(RuleProcessor processor) {
        // Replaces any processor given to the constructor; passing null turns filtering off.
        ruleProcessor = processor;
    }

    /**
     * No internal state to clear
     */
    @Override
    public void clear() {}

    /**
     * Decodes a post message into a PostMessage structure
     * @param streamProperties properties of specific stream
     * @param msg The UPA message to be decoded
     * @param decodeIterator The decode iterator to use for decoding
     * @return A PostMessage, or null if the rule processor rejected it
     * @throws FixDomainException Thrown if the message cannot be decoded
     */
    @Override
    public FrameworkMessage decode(UPAStreamProperties streamProperties, Msg msg, DecodeIterator decodeIterator) throws FixDomainException {
        // Rejected before any body decoding, because decodeBody can only read a field list.
        if (msg.containerType() != DataTypes.FIELD_LIST) {
            logger.error("Unexpected container type for POST: {}", msg.containerType()); //$NON-NLS-1$
            throw new FixDomainException("Unexpected container type for POST");
        }
        // The body is decoded before the cast below, so the message must really be a PostMsg or
        // the cast fails after the payload has been consumed.
        PostMessage postMessage = decodeBody(streamProperties, decodeIterator);

        PostMsg postMsg = (PostMsg) msg;
        // The item name is set only when there is both a key and a name; otherwise the name is
        // left as the PostMessage constructor set it.
        if (postMsg.checkHasMsgKey()) {
            if (postMsg.msgKey().checkHasName()) {
		logger.debug("Post name: {}", postMsg.msgKey().name().toString());
                postMessage.setItemName(postMsg.msgKey().name().toString());
            } else {
		logger.debug("No post name");
	    }
        }

        if (postMsg.checkHasPostId()) {
            postMessage.setPostId(postMsg.postId());
        }

        if (postMsg.checkHasSeqNum()) {
            postMessage.setSequenceNumber(postMsg.seqNum());
        }

        // Only a set flag is copied, so wantsAck is never explicitly set to false here.
        if (postMsg.checkAck()) {
            postMessage.setWantsAck(true);
        }

        // User address and id are copied on every message, with no presence check.
        PostUserInfo postUserInfo = postMsg.postUserInfo();
        postMessage.setUserAddress(postUserInfo.userAddr());
        postMessage.setUserId(postUserInfo.userId());

        // Set source properties
        postMessage.setStreamProperties(streamProperties);

        if (ruleProcessor != null) {
            logger.debug("Calling rules with {}", postMessage);
            // A false result drops the message: decode returns null, and the caller must treat
            // null as "skip" rather than as an error.
            if (!ruleProcessor.processMessage(postMessage)) {
                // Return null to tell the caller not to process further
                return null;
            }
            logger.debug("Back from rules with {}", postMessage);
        }
        return postMessage;
    }

    private PostMessage decodeBody(UPAStreamProperties streamProperties, DecodeIterator decodeIter) throws FixDomainException {
        // Clears state left over from the previous message, because these objects are shared
        // fields.
        fieldList.clear();
        fieldEntry.clear();

        PostMessage postMessage = new PostMessage(streamProperties);

        // Passing null means no local set definitions are supplied, so the field list is read with
        // only the data dictionary to interpret its entries.
        int ret = fieldList.decode(decodeIter, null);
        if (ret != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("RWFToFixEncoder.decodeBody() failed with return code: " + CodecReturnCodes.toString(ret));
        }
        // Reads entries until END_OF_CONTAINER; any other failing code aborts the whole message,
        // while a failure inside a single value is handled in decodeField instead.
        while ((ret = fieldEntry.decode(decodeIter)) != CodecReturnCodes.END_OF_CONTAINER) {
            if (ret != CodecReturnCodes.SUCCESS) {
                throw new FixDomainException("RWFToFixEncoder.decodeBody() failed with return code: " + CodecReturnCodes.toString(ret));
            }

            DictionaryEntry de = dataDictionaryManager.getDictionaryEntry(fieldEntry.fieldId());

            // Field ids missing from the dictionary default to ASCII_STRING, so decodeField reads
            // them through its buffer branch as text.
            int datatype = DataTypes.ASCII_STRING;
            if (de != null) {
                datatype = de.rwfType();
            }

            FixTag tag = decodeField(fieldEntry.fieldId(), datatype, decodeIter);

            // The timestamp is taken only when this is the configured field and its tag is a
            // TimestampTag; the tag is still added to the message below either way.
            if (fieldEntry.fieldId() == timeStampField && tag instanceof TimestampTag) {
                TimestampTag timestampTag = (TimestampTag) tag;
                postMessage.setTimeStamp(timestampTag.getTimestamp());
            }

            if (tag == null) {
                tag = new StandardTag(fieldEntry.fieldId(), "Unable to process tag");
            }

            postMessage.add(tag);
        }
        return postMessage;
    }

    /**
     * Picks a decoder by the dictionary wire type and wraps the value in a matching tag. A value
     * that fails to decode breaks out of the switch into the error tag at the end, so one bad
     * field yields a placeholder instead of an exception.
     */
    private FixTag decodeField(int fieldId, int datatype, DecodeIterator decodeIter) {
        switch (datatype) {
            case DataTypes.UINT:
                tempUInt.clear();
                if (tempUInt.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    long longval = tempUInt.toLong();
                    return new StandardTag(fieldId, longval);
                }
                break;
            case DataTypes.FLOAT:
            // FLOAT and FLOAT_4 share one branch and both produce a float value.
            case DataTypes.FLOAT_4: {
                tempFloat.clear();
                if (tempFloat.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    float floatVal = tempFloat.toFloat();
                    return new StandardTag(fieldId, floatVal);
                }
                break;
            }
            case DataTypes.REAL: {
                tempReal.clear();
                if (tempReal.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    // The Real is converted to a double for the tag, so the tag holds the double
                    // rather than the Real's mantissa and hint.
                    double dblval = tempReal.toDouble();
                    return new StandardTag(fieldId, dblval);
                }
                break;
            }
            case DataTypes.DATE:
                // A new Date is created for each field rather than reused, because the object
                // itself is handed to the tag; a shared one would be overwritten by later fields.
                Date tempDate = CodecFactory.createDate();
                if (tempDate.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    return new ETADateTag(fieldId, tempDate);
                }
                break;
            case DataTypes.TIME:
                // A new Time is created for each field for the same reason as the Date branch.
                Time tempTime = CodecFactory.createTime();
                if (tempTime.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    return new ETATimeTag(fieldId, tempTime);
                }
                break;
            case DataTypes.DATETIME: {
                tempDateTime.clear();
                if (tempDateTime.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    // Stored as milliseconds since the epoch, so any sub-millisecond part of the
                    // DateTime is not carried into the tag.
                    return new MillisTimestampTag(fieldId, tempDateTime.millisSinceEpoch());
                }
                break;
            }
            case DataTypes.ENUM: {
                tempEnum.clear();
                if (tempEnum.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    // Only the enum's integer value is stored; EnumTag relies on the dictionary
                    // that the constructor set through its static setter.
                    return new EnumTag(fieldId, tempEnum.toInt());
                }
                break;
            }
            // Covers ASCII strings, unknown fields and every type without its own branch, taking
            // the buffer's text as the value.
            default: {
                tempBuffer.clear();
                if (tempBuffer.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    return new StandardTag(fieldId, tempBuffer.toString());
                }
                break;
            }
        }
        // Reached only after a value decode fails in one of the branches above; any successful
        // decode returns inside its branch.
        return new StandardTag(fieldId, "Error processing encoded fix field.");
    }

}

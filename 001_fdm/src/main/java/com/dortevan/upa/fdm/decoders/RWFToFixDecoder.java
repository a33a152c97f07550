/*
 * Converts an RWF field list into a FIX message object, building one tag per field entry according
 * to the type the data dictionary gives that field id. decode walks the outer list and chooses the
 * message class once the message-type field appears; before that it buffers the tags it has
 * already decoded. decodeField turns one entry into a tag and calls itself for nested field lists,
 * which become repeating groups. The codec objects are scratch state reused on every call, so one
 * instance should run one decode at a time.
 */
package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.DictionaryEntry;
import com.dortevan.upa.codec.FieldEntry;
import com.dortevan.upa.codec.FieldList;
import com.dortevan.upa.codec.Real;
import com.dortevan.upa.codec.UInt;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.dictionary.FixFieldListDescription;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.ETADateTimeTag;
import com.dortevan.upa.fdm.messages.EnumTag;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixMessageFactory;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.MillisTimestampTag;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.fdm.messages.StandardTag;

import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to convert FieldLists into FixMessages
 */
public class RWFToFixDecoder {

    private final DataDictionaryManager dictionary;

    /**
     * Scratch codec objects kept for the life of the decoder and cleared before each use rather
     * than allocated per field.
     */
    private final FieldList fieldList = CodecFactory.createFieldList();
    private final FieldEntry fieldEntry = CodecFactory.createFieldEntry();
    private final Buffer tempBuffer = CodecFactory.createBuffer();
    private final Real tempReal = CodecFactory.createReal();
    private final UInt tempUInt = CodecFactory.createUInt();
    private final DateTime tempDateTime = CodecFactory.createDateTime();
    private final com.dortevan.upa.codec.Enum tempEnum = CodecFactory.createEnum();
    private final Logger logger = LoggerFactory.getLogger(RWFToFixDecoder.class);
    /**
     * Optional; when null, every decoded message is returned without filtering.
     */
    private RuleProcessor ruleProcessor;

    /**
     * Create an instance of this class to decode a FieldList into a FixMessage
     * @param dictionary A data dictionary to use for decoding
     */
    public RWFToFixDecoder(DataDictionaryManager dictionary) {
        this.dictionary = dictionary;
        // The manager is handed to EnumTag through a static call, so it affects every EnumTag, not
        // only those built by this decoder.
        EnumTag.setDataDictionaryManager(dictionary);
        ruleProcessor = null;
    }

    /**
     * Create an instance of this class to decode a FieldList into a FixMessage
     * @param dictionary A data dictionary to use for decoding
     * @param ruleProcessor A rule processor to run on the decoded messages
     */
    public RWFToFixDecoder(DataDictionaryManager dictionary, RuleProcessor ruleProcessor) {
        this.dictionary = dictionary;
        EnumTag.setDataDictionaryManager(dictionary);
        this.ruleProcessor = ruleProcessor;
    }

    /**
     * Set the rule processor to run on the decoded messages
     * @param ruleProcessor A rule processor to run on the decoded messages
     */
    public void setRuleProcessor(RuleProcessor ruleProcessor) {
        this.ruleProcessor = ruleProcessor;
    }

    /**
     * Clears internal state
     */
    public void clear() {
        fieldList.clear();
        fieldEntry.clear();
        tempBuffer.clear();
        tempReal.clear();
        tempUInt.clear();
        tempDateTime.clear();
        tempEnum.clear();
        // Beyond wiping the scratch codec objects, this also resets the dictionaries held by the
        // shared manager.
        dictionary.resetDictionaries();
    }

    /**
     * Decode a UPA Field List into a FixMessage
     * @param streamProperties properties of specific stream
     * @param decodeIter A decode iterator to use for decoding
     * @return A FixMessage object created from the decoded UPA Field List, or empty if the rule processor rejected it
     * @throws FixDomainException Thrown if the FieldList cannot be decoded
     */
    public Optional<FixMessage> decode(UPAStreamProperties streamProperties, DecodeIterator decodeIter) throws FixDomainException {
        // Only the outer list and entry are cleared here; scalar scratch objects are cleared in
        // decodeField just before each use.
        fieldList.clear();
        fieldEntry.clear();
        FixMessage fixMessage = null;
        ArrayList<FixTag> tags = new ArrayList<FixTag>();

        int ret = fieldList.decode(decodeIter, null);
        if (ret != CodecReturnCodes.SUCCESS) {
            throw new FixDomainException("RWFToFixEncoder.decodeBody() failed with return code: " + CodecReturnCodes.toString(ret));
        }
        // Any return code other than SUCCESS or END_OF_CONTAINER aborts the whole message with an
        // exception. By contrast, a field whose value fails to decode only yields an error tag.
        while ((ret = fieldEntry.decode(decodeIter)) != CodecReturnCodes.END_OF_CONTAINER) {
            if (ret != CodecReturnCodes.SUCCESS) {
                throw new FixDomainException("RWFToFixEncoder.decodeBody() failed with return code: " + CodecReturnCodes.toString(ret));
            }

            DictionaryEntry de = dictionary.getDictionaryEntry(fieldEntry.fieldId());

            // Field ids absent from the dictionary are read as plain strings through the default
            // branch of decodeField.
            int datatype = DataTypes.ASCII_STRING;
            if (de != null) {
                datatype = de.rwfType();
            }

            FixTag tag = decodeField(fieldEntry.fieldId(), datatype, decodeIter, fixMessage);

            if (tag == null) {
                tag = new StandardTag(fieldEntry.fieldId(), "Unable to process tag");
            }

            if (fixMessage == null) {
                // FIX tag 35 is the message type
                if (tag.getTagID() == FixFieldDictionary.MessageType && tag instanceof EnumTag && streamProperties != null) {
                    EnumTag enumTag = (EnumTag) tag;
                    fixMessage = FixMessageFactory
                        .getFixMessage(enumTag.getEnumValue(), streamProperties)
                        .orElseThrow(() -> new FixDomainException("Unable to create new FixMessage"));

                    // add this tag first, then the tags retrieved previously
                    fixMessage.add(tag);
                    for (FixTag aTag : tags) {
                        fixMessage.add(aTag);
                    }
                } else {
                    tags.add(tag);
                }
            } else {
                fixMessage.add(tag);
            }
        }

        // if we still don't have a FixMessage, collect the tags into a PostMessage
        if (fixMessage == null) {
            // Reached when no MessageType enum tag was found or streamProperties is null. The
            // buffered tags, which may be empty, then go into a generic PostMessage.
            fixMessage = new PostMessage(streamProperties);
            for (FixTag aTag : tags) {
                fixMessage.add(aTag);
            }
        }

        // A false result from the rule processor drops the message; the caller sees an empty
        // Optional instead of an exception.
        if (ruleProcessor != null && !ruleProcessor.processMessage(fixMessage)) {
            return Optional.empty();
        } else {
            return Optional.of(fixMessage);
        }
    }

    private FixTag decodeField(int fieldId, int datatype, DecodeIterator decodeIter, FixMessage fixMessage) {
        switch (datatype) {
            case DataTypes.UINT:
                tempUInt.clear();
                if (tempUInt.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    long longval = tempUInt.toLong();
                    return new StandardTag(fieldId, longval);
                }
                break;
            case DataTypes.REAL: {
                tempReal.clear();
                if (tempReal.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    double dblval = tempReal.toDouble();
                    return new StandardTag(fieldId, dblval);
                }
                break;
            }
            case DataTypes.DATETIME: {
                tempDateTime.clear();
                if (tempDateTime.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    // When microsecond is neither 2047 nor 0 the full date and time are kept.
                    // Otherwise the value is reduced to milliseconds since the epoch.
                    if (tempDateTime.microsecond() != 2047 && tempDateTime.microsecond() != 0) {
                        return new ETADateTimeTag(fieldId, tempDateTime.date(), tempDateTime.time());
                    } else {
                        return new MillisTimestampTag(fieldId, tempDateTime.millisSinceEpoch());
                    }
                }
                break;
            }
            case DataTypes.ENUM: {
                tempEnum.clear();
                if (tempEnum.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    return new EnumTag(fieldId, tempEnum.toInt());
                }
                break;
            }
            case DataTypes.FIELD_LIST: {

                // A nested field list is only turned into a repeating group when the dictionary
                // has a description for this field id. Otherwise the error is logged and the
                // method falls through to the generic error tag.
                FixFieldListDescription fixFieldListDescription = dictionary.getListDescription(fieldId);

                if (fixFieldListDescription != null) {
                    // Local FieldList and FieldEntry instances shadow the members, so decoding the
                    // group does not disturb the outer loop's entry in decode. decode still reads
                    // fieldEntry.fieldId() after this call returns.
                    FieldList fieldList = CodecFactory.createFieldList();
                    FieldEntry fieldEntry = CodecFactory.createFieldEntry();
                    fieldList.clear();
                    fieldEntry.clear();

                    int ret = fieldList.decode(decodeIter, null);

                    if (ret != CodecReturnCodes.SUCCESS) {
                        return new StandardTag(fieldId, "Unable to process field list");
                    }

                    // The group is keyed by the nested list's fieldListNum rather than the outer
                    // field id.
                    FixRepeatingGroupTag repeatingGroup = new FixRepeatingGroupTag(fieldList.fieldListNum(), fixFieldListDescription, fixMessage);

                    while ((ret = fieldEntry.decode(decodeIter)) != CodecReturnCodes.END_OF_CONTAINER) {
                        // Negative codes stop reading the group and return what was collected so
                        // far. Non-negative codes other than SUCCESS are decoded like ordinary
                        // entries.
                        if (ret < CodecReturnCodes.SUCCESS) {
                            break;
                        } else {
                            DictionaryEntry dictentry = dictionary.getDictionaryEntry(fieldEntry.fieldId());
                            int dtype = DataTypes.ASCII_STRING;
                            if (dictentry != null) {
                                dtype = dictentry.rwfType();
                            }

                            // The recursive call lets a group contain further nested groups; each
                            // entry's type is again looked up in the dictionary, defaulting to
                            // string.
                            repeatingGroup.add(decodeField(fieldEntry.fieldId(), dtype, decodeIter, fixMessage));
                            fieldEntry.clear();
                        }
                    }

                    return repeatingGroup;
                } else {
                    logger.error("No field list description for {}", fieldId);
                }
                break;
            }
            default: {
                tempBuffer.clear();
                if (tempBuffer.decode(decodeIter) == CodecReturnCodes.SUCCESS) {
                    return new StandardTag(fieldId, tempBuffer.toString());
                }
                break;
            }
        }
        // Reached after any failed scalar decode or a field list with no description.
        return new StandardTag(fieldId, "Error processing encoded fix field.");
    }

}

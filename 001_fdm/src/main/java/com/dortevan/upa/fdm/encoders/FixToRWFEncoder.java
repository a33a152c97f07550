package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.FieldEntry;
import com.dortevan.upa.codec.FieldList;
import com.dortevan.upa.codec.FieldListFlags;
import com.dortevan.upa.codec.Real;
import com.dortevan.upa.codec.UInt;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.dictionary.FixFieldListDescription;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.ETADateTimeTag;
import com.dortevan.upa.fdm.messages.EnumTag;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.MillisTimestampTag;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fix To RWF Encoder takes a FIX String and translates it into a RWF Fieldlist and
 * encodes it in the encode iterator.
 */
public class FixToRWFEncoder
{
    /**
     * Scratch codec objects below are reused for every field, so one instance serves one message
     * encode at a time.
     */
    private static final Logger logger = LoggerFactory.getLogger(FixToRWFEncoder.class);
    private FixEncodeReceiver receiver = null;
    private EncodeIterator encodeIterator = null;

    private final DataDictionaryManager dictionary;
    private final FieldList fieldList = CodecFactory.createFieldList();
    private final FieldEntry fieldEntry = CodecFactory.createFieldEntry();
    private final Buffer tempBuffer = CodecFactory.createBuffer();
    private final Real tempReal = CodecFactory.createReal();
    private final UInt tempUInt = CodecFactory.createUInt();
    private final DateTime tempDateTime = CodecFactory.createDateTime();
    private final com.dortevan.upa.codec.Enum tempEnum = CodecFactory.createEnum();
    /**
     * Open repeating groups, each a nested field list; the top of the stack is the innermost
     * group. A group is popped and completed when a tag outside its description arrives, or in
     * finishEncode.
     */
    private final Stack<GroupInfo> groupInfos = new Stack<>();
    private RuleProcessor ruleProcessor = null;
    private final FixToFixMessage fixToFixMessage;

    /**
     * Instantiates a new fix to rwf encoder.
     *
     * @param dictionary the dictionary
     */
    public FixToRWFEncoder(DataDictionaryManager dictionary)
    {
        this.dictionary = dictionary;
        this.fixToFixMessage = new FixToFixMessage(dictionary);
        // This setter is called on the class, so its effect is shared across all EnumTag use
        // rather than tied to this encoder instance.
        EnumTag.setDataDictionaryManager(dictionary);
    }

    /**
     * Instantiates a new fix to rwf encoder.
     *
     * @param dictionary the dictionary
     * @param ruleProcessor a rule processor
     */
    public FixToRWFEncoder(DataDictionaryManager dictionary, RuleProcessor ruleProcessor)
    {
        this.ruleProcessor = ruleProcessor;
        this.dictionary = dictionary;
        this.fixToFixMessage = new FixToFixMessage(dictionary);
    }

    /**
     * Adds a RuleProcessor that is to be used for the encoding process.
     *
     * @param ruleProcessor a rule processor
     */
    public void setRuleProcessor(RuleProcessor ruleProcessor)
    {
        this.ruleProcessor = ruleProcessor;
    }

    /**
     * Start encode.
     *
     * @param fixString the fix string
     * @param separator string separator
     * @param encodeIterator the encode iterator
     * @param receiver if not null, it will receive fix tag values just
     *            before they are encoded. Is allowed to drop messages.
     * @return true if a message was encoded, false otherwise
     * @throws FixDomainException thrown if any encoding errors occur.
     */
    public boolean startEncode(String fixString, char separator,
                               EncodeIterator encodeIterator,
                               FixEncodeReceiver receiver) throws FixDomainException
    {
        FixMessage message = fixToFixMessage.encode(fixString, separator);
        return startEncode(message, encodeIterator, receiver);
    }

    /**
     * Starts encoding of a Fix Message.
     *
     * @param fields {@link FixMessage}
     * @param encodeIterator the encode iterator
     * @param receiver if not null, it will receive fix tag values just
     *            before they are encoded. Is allowed to drop messages.
     * @return true if a message was encoded, false otherwise
     * @throws FixDomainException thrown if any encoding errors occur.
     */
    public boolean startEncode(FixMessage fields, EncodeIterator encodeIterator,
                               FixEncodeReceiver receiver) throws FixDomainException
    {
        // Receiver and iterator stay stored so the per-field helpers can reach them; they remain
        // set until the next startEncode.
        this.receiver = receiver;

        this.encodeIterator = encodeIterator;

        // A rule processor can veto the whole message; on false nothing is written to the iterator
        // and no field list is opened.
        if (ruleProcessor != null)
            if (!ruleProcessor.processMessage(fields))
                return false;

        // Tag 35 is the FIX MsgType
        int fieldListNumber = dictionary.getEnumValue(FixFieldDictionary.MessageType, fields.getMessageType());

        // The top-level list number is the dictionary enum value of the message type. The list
        // stays open after this method returns, so every true result must be followed by
        // finishEncode.
        prepareFieldList(fieldList, fieldListNumber);

        // Tags are encoded in message order; closing of groups relies on that order.
        for (FixTag fixTag : fields.getTags())
        {
            encodeField(fixTag);
        }

        return true;
    }

    /**
     * Finish encoding of a Fix Message and close any open field lists.
     *
     * @throws FixDomainException thrown if there is an encoding error
     */
    public void finishEncode() throws FixDomainException
    {
        // Groups are closed innermost first, and the top-level list last, because nested
        // containers must complete in reverse of the order they were opened.
        while (!groupInfos.empty())
        {
            GroupInfo groupInfo = groupInfos.pop();

            completeFieldList(groupInfo.fieldList, groupInfo.fieldEntry);
        }

        completeFieldList(fieldList, null);
    }

    /**
     * Prepares a field list for encoding given a specific type.
     *
     * @param newFieldList FieldList
     * @param fieldListNumber the field list num
     * @throws FixDomainException thrown if there failure occurs during the {@link FieldList} encoding process.
     */
    private void prepareFieldList(FieldList newFieldList, int fieldListNumber) throws FixDomainException
    {
        // The list object is reused across messages, so earlier settings must be cleared.
        newFieldList.clear();

        // Field list info is flagged so the dictionary id and list number set below are written.
        newFieldList.flags(FieldListFlags.HAS_STANDARD_DATA |
                           FieldListFlags.HAS_FIELD_LIST_INFO);

        newFieldList.dictionaryId(dictionary.getDictionaryId());

        newFieldList.fieldListNum(fieldListNumber);

        // No local set definitions and set id 0, since only standard data is encoded.
        int ret = newFieldList.encodeInit(encodeIterator, null, 0);

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to initialize fieldlist encoder : " +
                                          CodecReturnCodes.toString(ret));
    }

    /**
     * Encodes a field into Rwf field format from a name/value string pair.
     *
     * @param tagId int
     * @param value flyweight value
     * @throws FixDomainException thrown if an encoding error occurs
     */
    public void encodeField(int tagId, String value) throws FixDomainException
    {
        // Tags 215, 216 and 217 are not encoded
        if (tagId == FixFieldDictionary.NoRoutingIDs
            || tagId == FixFieldDictionary.RoutingType
            || tagId == FixFieldDictionary.RoutingID)
            return;

        // The receiver can drop a single field by returning false. The drop happens before group
        // closing, so a dropped tag never closes an open group.
        if (receiver != null)
            if (!receiver.processFixField(tagId, value))
                return;

        // Close each open group whose description does not list this tag, innermost first,
        // stopping at the first group that does. A tag outside every group unwinds back to the
        // top-level list.
        while (!groupInfos.empty())
        {
            GroupInfo groupInfo = groupInfos.peek();

            if (groupInfo.description.fieldNotInList(tagId))
            {
                groupInfo = groupInfos.pop();

                completeFieldList(groupInfo.fieldList, groupInfo.fieldEntry);
            }

            else
                break;
        }

        int dataType = dictionary.getDataType(tagId);

        if (dataType != DataTypes.FIELD_LIST)
            encodeField(tagId, dataType, value);

        else
        {
            // For a FIELD_LIST tag the value is the group entry count. A non-numeric value throws
            // NumberFormatException out of this method unwrapped.
            int count = Integer.parseInt(value);

            FixFieldListDescription listDescription = dictionary.getListDescription(tagId);

            if (listDescription != null)
            {
                FieldList groupFieldList;
                FieldEntry groupFieldEntry;

                // New objects per group, since each open group must keep its own encoding state
                // while the shared top-level ones stay in use.
                groupFieldList = CodecFactory.createFieldList();
                groupFieldEntry = CodecFactory.createFieldEntry();

                groupFieldEntry.clear();
                groupFieldEntry.dataType(DataTypes.FIELD_LIST);
                groupFieldEntry.fieldId(tagId);

                // The group is a FIELD_LIST entry whose content is a nested list; the entry opens
                // before the list and completes after it.
                groupFieldEntry.encodeInit(encodeIterator, 0);

                // The count becomes the nested list number, e.g. a value of "3" opens a nested
                // list numbered 3.
                prepareFieldList(groupFieldList, count);

                groupInfos.push(new GroupInfo(groupFieldList, listDescription, groupFieldEntry));
            }
            else
                encodeField(tagId, Long.parseLong(value));
        }
    }

    /**
     * Encodes an entire field, given a specific type.
     *
     * @param fixTag {@link FixTag}
     * @throws FixDomainException thrown if an encoding error occurs
     */
    private void encodeField(FixTag fixTag) throws FixDomainException
    {
        // A timestamp of -1 means no millisecond value is held, so the raw text goes through the
        // dictionary-typed path.
        if (fixTag instanceof MillisTimestampTag)
        {
            MillisTimestampTag timestampTag = (MillisTimestampTag) fixTag;

            if (timestampTag.getTimestamp() != -1)
                encodeMillisTimestampField(timestampTag.getTagID(), timestampTag.getTimestamp());
            else
                encodeField(fixTag.getTagID(),fixTag.getTagValue());
        }
        else if (fixTag instanceof ETADateTimeTag)
        {
            ETADateTimeTag timestampTag = (ETADateTimeTag) fixTag;
            encodeDateTimeField(timestampTag);
        }
        else
        {
            // The group count tag goes first because it opens the nested list that the inner tags
            // below are written into.
            encodeField(fixTag.getTagID(), fixTag.getTagValue());

            if (fixTag instanceof FixRepeatingGroupTag)
            {
                FixRepeatingGroupTag repeatingGroupTag = (FixRepeatingGroupTag) fixTag;

                for (FixTag innerTag : repeatingGroupTag.getTags())
                {
                    // Recursion handles groups nested inside groups.
                    encodeField(innerTag);
                }
            }
        }
    }

    /**
     * Encodes an entire field, given a specific type.
     *
     * @param tagId the tag id
     * @param dataType the data type
     * @param value flyweight value
     * @throws FixDomainException thrown if an encoding error occurs
     */
    private void encodeField(int tagId, int dataType, String value) throws FixDomainException
    {
        // The shared entry is cleared so no state from the previous field carries over.
        fieldEntry.clear();

        fieldEntry.fieldId(tagId);
        fieldEntry.dataType(dataType);

        int ret;


        try
        {
            switch (dataType)
            {
            case DataTypes.REAL:

                tempReal.clear();
                // Every REAL field is written with the same fixed hint of 10.
                tempReal.value(Double.parseDouble(value), 10);
                ret = fieldEntry.encode(encodeIterator, tempReal);
                break;

            case DataTypes.UINT:
                tempUInt.clear();
                tempUInt.value(Long.parseLong(value));
                ret = fieldEntry.encode(encodeIterator, tempUInt);
                break;

            case DataTypes.ENUM:
                tempEnum.clear();
                // ENUM text is looked up in the dictionary, not parsed as a number.
                tempEnum.value(dictionary.getEnumValue(tagId, value));
                ret = fieldEntry.encode(encodeIterator, tempEnum);
                break;

            case DataTypes.DATETIME:
                tempDateTime.clear();
                tempDateTime.value(DateTimeParser.getMillisSinceEpoch( value ));
                ret = fieldEntry.encode(encodeIterator, tempDateTime);
                break;

            // All other types, strings included, are written as a buffer holding the raw text.
            default:
                tempBuffer.clear();
                tempBuffer.data(value);
                ret = fieldEntry.encode(encodeIterator, tempBuffer);
                break;
            }
        }

        catch (IllegalArgumentException nfe)
        {
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode field : " + tagId +
                                          " : " + value + " : " + dataType + " : " + nfe.getMessage());
        }

        // The codec signals failure through negative return codes.
        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode field : " + tagId +
                                          " : " + value + " : " + dataType + " : " + CodecReturnCodes.toString(ret));
    }

    /**
     * Takes a fid and a numeric type and encodes a new field onto the buffer.
     *
     * @param fid Fid number
     * @param value long
     * @throws FixDomainException thrown if an encoding error occurs
     */
    public void encodeField(int fid, long value) throws FixDomainException
    {
        // Always written as UINT whatever the dictionary type of the fid.
        fieldEntry.clear();

        fieldEntry.fieldId(fid);
        fieldEntry.dataType(DataTypes.UINT);

        tempUInt.clear();
        tempUInt.value(value);

        int ret = fieldEntry.encode(encodeIterator, tempUInt);

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode integer : " +
                                          CodecReturnCodes.toString(ret));
    }

    /**
     * Encodes a long to a named field as a timestamp number of milliseconds since
     * start of time.
     *
     * @param fid Fid number
     * @param value long
     * @throws FixDomainException thrown if an encoding error occurs
     */
    public void encodeMillisTimestampField(int fid, long value) throws FixDomainException
    {
        // The value is milliseconds and the field is always typed DATETIME.
        fieldEntry.clear();

        fieldEntry.fieldId(fid);
        fieldEntry.dataType(DataTypes.DATETIME);

        tempDateTime.clear();
        tempDateTime.value(value);

        int ret = fieldEntry.encode(encodeIterator, tempDateTime);

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode integer : " +
                                          CodecReturnCodes.toString(ret));
    }

    /**
     * Encodes a DateTime tag to a named fid field.
     *
     * @param dateTimeTag {@link ETADateTimeTag}
     * @throws FixDomainException thrown if an encoding error occurs
     */
    public void encodeDateTimeField(ETADateTimeTag dateTimeTag) throws FixDomainException
    {
        // The tag already holds a codec DateTime, so no text parsing happens here.
        fieldEntry.clear();

        fieldEntry.fieldId(dateTimeTag.getTagID());
        fieldEntry.dataType(DataTypes.DATETIME);

        int ret = fieldEntry.encode(encodeIterator, dateTimeTag.getDateTime());

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode integer : " +
                                          CodecReturnCodes.toString(ret));
    }


    /**
     * Takes a fid and a numeric type and encodes a new field onto the buffer.
     *
     * @param fid Fid number
     * @param value double
     * @throws FixDomainException thrown if an encoding error occurs
     */
    public void encodeField(int fid, double value) throws FixDomainException
    {
        // Uses the same fixed hint of 10 as the text path.
        fieldEntry.clear();

        fieldEntry.fieldId(fid);
        fieldEntry.dataType(DataTypes.REAL);

        tempReal.clear();
        tempReal.value(value, 10);

        int ret = fieldEntry.encode(encodeIterator, tempReal);

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode double : " +
                                          CodecReturnCodes.toString(ret));
    }

    /**
     * Completes the encoding of a fieldlist given a field list and field entry. This is used to encode the start and end of
     * containers.
     *
     * @param finishedFieldList FieldList
     * @param fieldEntry FieldEntry (container)
     * @throws FixDomainException thrown if any encoding errors occur.
     */
    private void completeFieldList(FieldList finishedFieldList, FieldEntry fieldEntry) throws FixDomainException
    {
        // Passing true keeps the written content. A nested list must be completed before its
        // enclosing entry.
        int ret = finishedFieldList.encodeComplete(encodeIterator, true);

        if (ret < CodecReturnCodes.SUCCESS)
            throw new FixDomainException("FixToRWFEncoder.encode(): Failed to complete encode : " +
                                          CodecReturnCodes.toString(ret));

        // Null for the top-level list, which is not wrapped in a field entry.
        if (fieldEntry != null)
            fieldEntry.encodeComplete(encodeIterator, true);
    }

    /**
     * The Class GroupInfo is used during the encoding of RWF messages.
     */
    private class GroupInfo
    {
        /**
         * Instantiates a new group info.
         *
         * @param fieldList a field list
         * @param description a fix field descriptor
         * @param fieldEntry a field entry
         */
        GroupInfo(FieldList fieldList, FixFieldListDescription description, FieldEntry fieldEntry)
        {
            // Holds one open group: its nested list, the entry wrapping it, and the description
            // used to tell which tags belong to it.
            this.fieldList = fieldList;
            this.description = description;
            this.fieldEntry = fieldEntry;
        }

        final FixFieldListDescription description;
        final FieldList fieldList;
        final FieldEntry fieldEntry;
    }
}

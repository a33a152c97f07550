/*
 * Converts a PostMessage into a post message that carries a field list. Each tag becomes a field
 * entry whose wire type is looked up in the data dictionary, and the tag's string value is parsed
 * into that type. encode opens the post message, opens and fills the field list, commits the list
 * and finally commits the post message, all on the caller's iterator. Timestamp tags take separate
 * paths that write a millisecond or date/time value and narrow it to the dictionary's date or time
 * type when needed. The codec objects are fields reused on every call, so one instance handles one
 * encode at a time.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.Date;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.FieldEntry;
import com.dortevan.upa.codec.FieldList;
import com.dortevan.upa.codec.FieldListFlags;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.PostMsg;
import com.dortevan.upa.codec.Real;
import com.dortevan.upa.codec.Time;
import com.dortevan.upa.codec.UInt;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.ETADateTimeTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.MillisTimestampTag;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for turning {@link PostMessage} objects into RWF form.
 *
 */
public class PostMessageEncoder implements FrameworkMessageEncoder
{
	private final Logger logger = LoggerFactory.getLogger(PostMessageEncoder.class);
	
	
	/**
	 * Reused message, key buffer, field list and entry; each is cleared at the start of the step
	 * that uses it.
	 */
	private final PostMsg postMsg = (PostMsg)CodecFactory.createMsg();
	private final Buffer itemNameBuffer = CodecFactory.createBuffer();
	private final FieldList fieldList = CodecFactory.createFieldList();
	private final FieldEntry fieldEntry = CodecFactory.createFieldEntry();
	
	/**
	 * One scratch value per supported wire type, cleared before each use in encodeField.
	 */
	private final Buffer tempBuffer = CodecFactory.createBuffer();
	private final Real tempReal = CodecFactory.createReal();
	private final UInt tempUInt = CodecFactory.createUInt();
	private final DateTime tempDateTime = CodecFactory.createDateTime();
	private final Date tempDate = CodecFactory.createDate();
	private final Time tempTime = CodecFactory.createTime();
	private final com.dortevan.upa.codec.Enum tempEnum = CodecFactory.createEnum();
	/**
	 * Supplies the field list dictionary id, the data type of each field id, and enum value
	 * lookups.
	 */
	private final DataDictionaryManager dictionary;
	
	/**
	 * Instantiate an encoder with the specified data dictionary. This dictionary needs to be compatible
	 * with the one used to encode the messages, naturally.
	 * @param dataDictionaryManager The attached data dictionary.
	 * @param timeStampTag the tag to be replaced by a timestamp when converting to millis.
	 */
	public PostMessageEncoder(DataDictionaryManager dataDictionaryManager, int timeStampTag)
	{
		dictionary = dataDictionaryManager;
		PostMessage.setTimestampTag(timeStampTag);
	}
	
	public void clear()
	{
		// no state, so not needed
	}
	
	public void addRuleProcessor(RuleProcessor ruleProcessor)
	{
		// we don't use rule processors to build the packet
	}
	
	public void encode(UPAStreamProperties streamProperties, String itemname, FrameworkMessage message,
			DestinationType destinationType, EncodeIterator encodeIterator) throws FixDomainException
	{
		if (message == null || !(message instanceof PostMessage))
			throw new FixDomainException("Message is not a PostMessage.");
		PostMessage postMessage = (PostMessage)message;
		// The order matters: the message must be opened before the field list, and the list must
		// be committed in finishEncode before the message is committed below.
		preparePostMsg(streamProperties, postMessage, encodeIterator);
		encode(postMessage, encodeIterator);
		finishEncode(encodeIterator);
		int ret;
		// Return codes below SUCCESS fail; the error is logged and then rethrown as a
		// FixDomainException.
		if((ret = postMsg.encodeComplete(encodeIterator, true)) < CodecReturnCodes.SUCCESS)
		{
			logger.error("Error encoding message: {}", CodecReturnCodes.toString(ret));
			throw new FixDomainException("Error encoding field list: " + CodecReturnCodes.toString(ret));
		}
	}
	
	/**
	 * Keys the post by the stream's service id and by the message's own name with the RIC name
	 * type, rather than by the itemname argument. It also sets the post id, user id and sequence
	 * number, and asks for an acknowledgement only when the message wants one.
	 */
	private void preparePostMsg(UPAStreamProperties streamProperties, PostMessage message,
			EncodeIterator encodeIterator) throws FixDomainException
	{
		postMsg.clear();
		postMsg.msgClass(MsgClasses.POST);
		postMsg.streamId(streamProperties.getStreamId());
		postMsg.applyHasMsgKey();
		postMsg.msgKey().applyHasServiceId();
		postMsg.msgKey().serviceId(streamProperties.getServiceId());
		postMsg.msgKey().applyHasName();
		itemNameBuffer.clear();
		logger.debug("Encoding post item name: {}", message.getName());
		itemNameBuffer.data(message.getName());
		postMsg.msgKey().nameType(InstrumentNameTypes.RIC);
		postMsg.msgKey().applyHasNameType();
		postMsg.msgKey().name(itemNameBuffer);
		
		postMsg.applyHasPostId();
		postMsg.postId(message.getPostId());
		postMsg.postUserInfo().userId(message.getUserId());
		postMsg.applyHasSeqNum();
		postMsg.seqNum(message.getSequenceNumber());
		if(message.wantsAck())
		    postMsg.applyAck();
		postMsg.domainType(streamProperties.getMessageDomain());
		postMsg.containerType(DataTypes.FIELD_LIST);
		
		int ret;
		if ((ret = postMsg.encodeInit(encodeIterator, 0)) < CodecReturnCodes.SUCCESS)
		{
			throw new FixDomainException("RoutableToFieldListEncoder.encode(): Failed to initialize msg encoder : "
					+ CodecReturnCodes.toString(ret));
		}
	}
	
	/**
	 * Opens the field list with standard data and the dictionary's id, then writes one entry per
	 * tag in the order getTags returns them. The list is left open here for finishEncode to
	 * commit.
	 */
	private void encode(PostMessage fields, EncodeIterator encodeIterator) throws FixDomainException
	{
		fieldList.clear();
		fieldList.flags(FieldListFlags.HAS_STANDARD_DATA);
		fieldList.dictionaryId(dictionary.getDictionaryId());
		
		int ret = fieldList.encodeInit(encodeIterator, null, 0);
		if (ret < CodecReturnCodes.SUCCESS)
			throw new FixDomainException("FixToRWFEncoder.encode(): Failed to initialize fieldlist encoder : "
					+ CodecReturnCodes.toString(ret));
			
		for (FixTag fixTag : fields.getTags())
		{
			encodeField(fixTag, encodeIterator);
		}
	}
	
	private void finishEncode(EncodeIterator encodeIterator) throws FixDomainException
	{
		int ret = fieldList.encodeComplete(encodeIterator, true);
		if (ret < CodecReturnCodes.SUCCESS)
			throw new FixDomainException("FixToRWFEncoder.encode(): Failed to complete encode : "
					+ CodecReturnCodes.toString(ret));
			
	}
	
	/**
	 * For a MillisTimestampTag, a timestamp of -1 means no value, so the tag's string value goes
	 * through the ordinary path instead. ETADateTimeTag always takes the date/time path; every
	 * other tag takes the string path.
	 */
	private void encodeField(FixTag fixTag, EncodeIterator encodeIterator) throws FixDomainException
	{
		if(fixTag instanceof MillisTimestampTag)
		{
			MillisTimestampTag timestampTag = (MillisTimestampTag)fixTag;
			if(timestampTag.getTimestamp() != -1)
				encodeMillisTimestampField(timestampTag.getTagID(), timestampTag.getTimestamp(), encodeIterator);
			else
				encodeField(fixTag.getTagID(),fixTag.getTagValue(),encodeIterator);
		}
		else if(fixTag instanceof ETADateTimeTag)
		{
			ETADateTimeTag timestampTag = (ETADateTimeTag)fixTag;
			encodeDateTimeField(timestampTag, encodeIterator);
		}
		else 
			encodeField(fixTag.getTagID(),fixTag.getTagValue(),encodeIterator);
	}
	/**
	 * The dictionary type decides how much of the millisecond value is written: DATETIME writes it
	 * whole, while DATE and TIME load it into the DateTime and write only that part. For any other
	 * type an error is logged and no entry is encoded, with no exception thrown.
	 */
	private void encodeMillisTimestampField(int fid, long value, EncodeIterator encodeIterator)
			throws FixDomainException
	{
		int dataType = dictionary.getDataType(fid);
		prepareFieldEntry(fid, dataType);
		switch (dataType)
		{
			case DataTypes.DATETIME:
				tempDateTime.clear();
				tempDateTime.value(value);
				int ret = fieldEntry.encode(encodeIterator, tempDateTime);
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode date/time : "
							+ CodecReturnCodes.toString(ret));
				break;
			case DataTypes.DATE:
			{
				tempDateTime.value(value);
				ret = fieldEntry.encode(encodeIterator, tempDateTime.date());
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode date : "
							+ CodecReturnCodes.toString(ret));
				  break;			
			}
			case DataTypes.TIME:
			{
				tempDateTime.value(value);
				ret = fieldEntry.encode(encodeIterator, tempDateTime.time());
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode time : "
							+ CodecReturnCodes.toString(ret));
				break;
			}
			default:
				logger.error("Warning: unable to encode timestamp!");
				break;
		}
	}
	
	
	/**
	 * Applies the same narrowing as encodeMillisTimestampField, but starts from the tag's DateTime
	 * object instead of a millisecond count. For a type other than DATETIME, DATE or TIME, it only
	 * logs and writes nothing.
	 */
	public void encodeDateTimeField(ETADateTimeTag dateTimeTag, EncodeIterator encodeIterator)
			throws FixDomainException
	{
		fieldEntry.clear();
		fieldEntry.fieldId(dateTimeTag.getTagID());
		fieldEntry.dataType(DataTypes.DATETIME);		
		int dataType = dictionary.getDataType(dateTimeTag.getTagID());
	
		prepareFieldEntry(dateTimeTag.getTagID(), dataType);
		int ret = CodecReturnCodes.FAILURE; 
		
		switch (dataType)
		{
			case DataTypes.DATETIME:
				ret = fieldEntry.encode(encodeIterator, dateTimeTag.getDateTime());
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode date/time : "
							+ CodecReturnCodes.toString(ret));
				break;
			case DataTypes.DATE:
			{
				ret = fieldEntry.encode(encodeIterator, dateTimeTag.getDateTime().date());
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode date : "
							+ CodecReturnCodes.toString(ret));
				  break;			
			}
			case DataTypes.TIME:
			{
				ret = fieldEntry.encode(encodeIterator, dateTimeTag.getDateTime().time());
				if (ret < CodecReturnCodes.SUCCESS)
					throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode time : "
							+ CodecReturnCodes.toString(ret));
				break;
			}
			default:
				logger.error("Warning: unable to encode timestamp!");
				break;
		}
	}
	
	
	/**
	 * Parses the string value into the type the dictionary gives for tagId and writes one entry.
	 * REAL goes through Double.parseDouble, DATETIME through DateTimeParser, DATE and TIME through
	 * the codec's own string parsing, ENUM through the dictionary's lookup, and UINT through
	 * Long.parseLong. Any other type is written as the raw string in a buffer.
	 */
	private void encodeField(int tagId, String value, EncodeIterator encodeIterator) throws FixDomainException
	{
		int dataType = dictionary.getDataType(tagId);
		prepareFieldEntry(tagId, dataType);
		int ret;
		try
		{
			switch (dataType)
			{
				case DataTypes.REAL:
					tempReal.clear();
					tempReal.value(Double.parseDouble(value), 10);
					ret = fieldEntry.encode(encodeIterator, tempReal);
					break;
				case DataTypes.DATETIME:
					tempDateTime.clear();
					tempDateTime.value(DateTimeParser.getMillisSinceEpoch(value));
					ret = fieldEntry.encode(encodeIterator, tempDateTime);
					break;
				case DataTypes.DATE:
				{
					tempDate.clear();
					logger.debug("Attempting to encode {} as date",value);
					int dateret = tempDate.value(value);
					logger.debug("Encode returned {}",CodecReturnCodes.toString(dateret));
					// If the parse fails, its code stays in ret and the check below throws; the
					// entry is not encoded. The TIME case below works the same way.
					ret = dateret < CodecReturnCodes.SUCCESS ? dateret : fieldEntry.encode(encodeIterator, tempDate);
					break;			
				}
				case DataTypes.TIME:
				{
					tempTime.clear();
					logger.debug("Attempting to encode {} as date",value);
					int timeret = tempTime.value(value);
					logger.debug("Encode returned {}",CodecReturnCodes.toString(timeret));
					ret = timeret < CodecReturnCodes.SUCCESS ? timeret : fieldEntry.encode(encodeIterator, tempTime);
					break;			
				}				
				case DataTypes.ENUM:
					tempEnum.clear();
					tempEnum.value(dictionary.getEnumValue(tagId, value));
					ret = fieldEntry.encode(encodeIterator, tempEnum);
					break;
				case DataTypes.UINT:
					tempUInt.clear();
					tempUInt.value(Long.parseLong(value));
					ret = fieldEntry.encode(encodeIterator, tempUInt);
					break;
				default:
					tempBuffer.clear();
					tempBuffer.data(value);
					ret = fieldEntry.encode(encodeIterator, tempBuffer);
					break;
			}
		}
		catch (IllegalArgumentException ile)
		{
			throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode field : "
					+ tagId + " : " + value + " : " + dataType+" : "+ile.getMessage());
		}
		if (ret < CodecReturnCodes.SUCCESS)
		{
			throw new FixDomainException("FixToRWFEncoder.encode(): Failed to encode field : "
					+ tagId + " : " + value + " : " + dataType +" : "+ CodecReturnCodes.toString(ret));
		}
	}
	
	/**
	 * Resets the shared entry and sets its id and type; every write path calls this before it
	 * encodes.
	 */
	private void prepareFieldEntry(int tagId, int dataType)
	{
		fieldEntry.clear();
		fieldEntry.fieldId(tagId);
		fieldEntry.dataType(dataType);
	}
	
}

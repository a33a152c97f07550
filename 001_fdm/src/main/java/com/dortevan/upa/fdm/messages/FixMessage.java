/*
 * Holds a FIX-style message as a map from integer tag id to tag object, plus a running length used
 * to size encoding buffers. Tags enter through add, addTag or setTag, and add also copies tag 35
 * into messageType and tag 60 into timeStamp. The editing methods (prepend, append, trim, case,
 * format, calculate, split) change the StringBuilder inside a StandardTag in place or swap in a
 * new one. Most of them cast the stored tag straight to StandardTag, so the tag at that id must be
 * a StandardTag. length grows only as tags are added; deleting or editing a tag leaves it
 * unchanged.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.collect.Maps;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.encoders.DateTimeParser;
import com.dortevan.upa.fdm.utils.SafeCast;

import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixMessage extends FrameworkMessage implements FixTagContainer {
	
	/**
	 * One tag per id: adding a second tag with the same id replaces the first in the map, yet its
	 * length is still added again.
	 */
	final Map<Integer, FixTag> tagMap;
	protected String messageType = "";
	protected String itemName = "";
	protected long timeStamp;
	/**
	 * Running sum of the lengths of added tags, plus fixed amounts for tags 35 and 60; read only
	 * by getBufferSize.
	 */
	protected int length = 0;
	
	private static final Logger logger = LoggerFactory.getLogger(FixMessage.class);

	public FixMessage() {
		tagMap = Maps.newHashMap();
	}
	
	public FixMessage (UPAStreamProperties streamProperties) {
		super (streamProperties);

		tagMap = Maps.newHashMap();
	}
	
	public FixMessage (UPAStreamProperties streamProperties, String messageType) {
		super(streamProperties);
		
		this.messageType = messageType;

		tagMap = Maps.newHashMap();
	}
	
	public FixMessage (String messageType) {
		this.messageType = messageType;
		
		tagMap = Maps.newHashMap();
	}
	
	@Override
	public int getBufferSize() {
		// Adds 256 spare bytes to the counted content. For example, length 40, type "D", name
		// "IBM" and no attributes give 40 + 256 + 1 + 3 = 300.
		return (length + 256 + messageType.length() + itemName.length() + (hasMessageAttributes() ?
				this.messageAttributeContainer.getLength() : 0));
	}
	
	@Override
	public int getStreamId() {
		// Is -1 for instances built without stream properties, such as the no-arg and
		// messageType-only constructors.
		if (streamProperties != null) {
			return streamProperties.getStreamId();
		}
		return -1;
	}
	
	@Override
	public String getMessageName() {
		return getName();
	}

	@Override
	public Collection<FixTag> getTags() {
		// Returns the map's live values view in HashMap order, not insertion order.
		return tagMap.values();
	}
	
	@Override
	public String getName() {
		return itemName;
	}
	
	public void setItemName (String itemName) {
		this.itemName = itemName;
	}

	@Override
	public void addTag(int tagId, String value) {
		add(new StandardTag(tagId, value));
	}

	@Override
	public boolean add(FixTag fixTag) {
		switch(fixTag.getTagID()) {
			case 35:
				// setMessageType stores a fresh StandardTag for id 35, so the passed tag object is
				// not kept.
				setMessageType(fixTag.getTagValue());
				break;
			case 60:
				try {
					// A TimestampTag already carries epoch millis; any other tag's text is parsed.
					if (fixTag instanceof TimestampTag) {
						setTimeStamp(((TimestampTag) fixTag).getTimestamp());
					} else {
						setTimeStamp(DateTimeParser.getMillisSinceEpoch(fixTag.getTagValue()));
					}
				} catch (IllegalArgumentException ie) {
					// On a parse failure the tag is stored unchanged and timeStamp keeps its
					// previous value.
					logger.error("Unable to parse data/dateTime. Skipping {}", fixTag.getTagValue());
					tagMap.put(fixTag.getTagID(), fixTag);
					length += fixTag.getTagLength();
				}
				break;
			default:
				tagMap.put(fixTag.getTagID(), fixTag);
				length += fixTag.getTagLength();
		}
		return true;
	}

	@Override
	public boolean setTag(int tagId, String value) {

		// Only a new tag adds to length; an existing tag's value is overwritten in place. Either
		// way tags 35 and 60 skip the messageType and timeStamp updates that add performs.
		if (!isTagPresent(tagId)) {
			FixTag tag = new StandardTag(tagId, value);
			tagMap.put(tagId, tag);
			length += tag.getTagLength();
		} else {
			FixTag tag = tagMap.get(tagId);
			tag.setTagValue(value);
		}
		// The get() cannot be empty, because the tag was just stored or found above.
		logger.debug("{} value is now: {}", tagId,  getTag(tagId).get().getTagValue());
		return true;
	}

	@Override
	public void deleteTag (final int tagId) {
		tagMap.remove(tagId);
	}

	public Optional<FixTag> getField(int fieldId) {
		return Optional.ofNullable(tagMap.get(fieldId));
	}

	@Override
	public Optional<FixTag> getTag(int tagId) {
		return getField(tagId);
	}

	@Override
	public String tagAsString (final int tagId) {
		final FixTag tag = tagMap.get(tagId);
		if (tag != null) {
			return tag.getTagValue();
		}
		return "";
	}
	
	@Override
	public Integer tagAsInteger(int tagId) {
		final FixTag tag = tagMap.get(tagId);
		if (tag != null) {
			try {
				// A missing tag and a non-integer value both return -1, so a stored "-1" cannot be
				// told apart from them.
				return Integer.parseInt(tag.getTagValue());
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		return -1;
	}
	
	@Override
	public Double tagAsDouble(int tagId) {
		final FixTag tag = tagMap.get(tagId);
		if (tag != null) {
			try {
				return Double.parseDouble(tag.getTagValue());
			} catch (NumberFormatException nfe) {
				return 0.0d;
			}
		}
		return 0.0d;
	}
	
	@Override
	public boolean tagAsBoolean (final int tagId) {
		final FixTag tag = tagMap.get(tagId);
		// True only for "true" in any letter case; missing tags are false.
		return (tag != null && Boolean.parseBoolean(tag.getTagValue()));
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType (final String messageType) {
		this.messageType = messageType;
		// Each call adds 5 plus the type's length, even when an earlier tag 35 is replaced. For
		// example, type "D" adds 6 every time.
		tagMap.put(35, new StandardTag(35, messageType));
		length += 5 + messageType.length();
	}
	
	public void setTimeStamp (long aTime) {
		timeStamp = aTime;
		// The 16 is counted only when no tag 60 existed before; replacing one leaves length as is.
		if (tagMap.put(60, new MillisTimestampTag(60, aTime)) == null) {
			length += 16;
		}
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public boolean isTagSet(int tagId) {
		FixTag tag = tagMap.get(tagId);
		// Unlike isTagPresent, this also needs a non-empty value.
		return (tag != null && !tag.getTagValue().isEmpty());
	}

	@Override
	public boolean isTagPresent(int tagId) {
		return tagMap.containsKey(tagId);
	}

	@Override
	public void copyTag(int sourceId, int destinationId) {
		FixTag tag = tagMap.get(sourceId);

		if(tag != null) {
			// The copy takes the destination id and overwrites any tag already there; length is
			// not adjusted.
			FixTag copy = tag.copy();
			copy.tagID = destinationId;
			tagMap.put(destinationId, copy);
		}
	}

	@Override
	public void moveTag(int sourceId, int destinationId) {
		// Any tag already at the destination is overwritten and lost.
		FixTag tag = tagMap.remove(sourceId);
		if(tag != null) {
			tag.tagID = destinationId;
			tagMap.put(destinationId, tag);
		}
	}

	@Override
	public void swapTags(int leftTagId, int rightTagId) {
		FixTag leftTag = tagMap.get(leftTagId);
		FixTag rightTag = tagMap.get(rightTagId);
		// Nothing changes unless both ids are present.
		if((leftTag != null) && (rightTag != null)) {
			leftTag.tagID = rightTagId;
			tagMap.put(rightTagId, leftTag);
			
			rightTag.tagID = leftTagId;
			tagMap.put(leftTagId, rightTag);
		}
	}

	@Override
	public void prependToTag(int tagId, String value) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			// Prepends by reversing three times. For example, value "BC" with prefix "A" becomes
			// "CB", then "CBA" after appending the reversed prefix, then "ABC". Both reversals
			// keep surrogate pairs intact.
			standardTag.tagValue.reverse();
			char[] prepend = FixMessage.reverse(value);
			standardTag.tagValue.append(prepend);
			standardTag.tagValue.reverse();
		}
	}

	@Override
	public void appendToTag(int tagId, String value) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			standardTag.tagValue.append(value);
		}
	}

	@Override
	public void truncateTag(int tagId, int length) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			// Values already at or under the limit are left alone.
			if (standardTag.tagValue.length() > length)
				standardTag.tagValue.setLength(length);
		}
	}

	@Override
	public void trimTag(int tagId) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null && standardTag.tagValue.length() > 0) {
			// String.trim strips exactly the chars at or below a space, so trimming is skipped
			// when neither end has one.
			if (standardTag.tagValue.charAt(0) <=  ' ' || standardTag.tagValue.charAt(standardTag.tagValue.length()-1) <= ' ' ) {
				String trimmed = standardTag.tagValue.toString().trim();
				standardTag.tagValue = new StringBuilder(trimmed);
			} 
		} 
	}

	@Override
	public void trimFromTagStart(int tagId, String charToTrim) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			trimFromStart(charToTrim, standardTag);
		}
	}

	static void trimFromStart(String charToTrim, final StandardTag standardTag) {
		// Removes one exact leading occurrence of charToTrim, not repeated ones. For example,
		// "00123" with "0" becomes "0123", and "123" is left alone.
		if(standardTag.tagValue.length() < charToTrim.length())
			return;
		for(int j = 0; j < charToTrim.length(); j++) {
			if(standardTag.tagValue.charAt(j) != charToTrim.charAt(j))
				return;
		}
		
		standardTag.tagValue = new StringBuilder(standardTag.tagValue.substring(charToTrim.length(), standardTag.tagValue.length()));
	}

	@Override
	public void trimFromTagEnd(int tagId, String valueToTrim) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			// Cuts at the first occurrence wherever it lies and drops everything after it. For
			// example, "ABC.N.X" with "." becomes "ABC".
			int loc = standardTag.tagValue.indexOf(valueToTrim);
			
			if(loc != -1) {
				standardTag.tagValue = new StringBuilder(standardTag.tagValue.substring(0, loc));
			}
		}
	}

	@Override
	public void toUpperCase(int tagId) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			// Works char by char so the value keeps its length, which String.toUpperCase does not
			// promise.
			for(int j = 0; j < standardTag.tagValue.length(); j++) {
				standardTag.tagValue.setCharAt(j, Character.toUpperCase(standardTag.tagValue.charAt(j)));
			}
		}
	}

	@Override
	public void toLowerCase(int tagId) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			for(int j = 0; j < standardTag.tagValue.length(); j++) {
				standardTag.tagValue.setCharAt(j, Character.toLowerCase(standardTag.tagValue.charAt(j)));
			}
		}
	}

	@Override
	public void formatDouble(int tagId, String format) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		if (standardTag != null) {
			formatDoubleValue(format, standardTag);
		}
	}

	static void formatDoubleValue(String format, final StandardTag standardTag) {
		try {
			// For example, "3.14159" with "%.2f" becomes "3.14". A non-numeric value or a bad
			// format only logs and leaves the value as it was.
			Double dblValue = Double.parseDouble(standardTag.tagValue.toString());
			String formattedDouble = String.format(format, dblValue);

			standardTag.tagValue = new StringBuilder(formattedDouble);
		} catch(IllegalFormatException | NumberFormatException nfe) {
			logger.trace("Unable to format {} as a double:", nfe);
		}
	}

	@Override
	public void formatDouble(List<Integer> tags, String format) {
		for (int tag : tags) {
			formatDouble(tag, format);
		}
	}

	@Override
	public void calculateTag(int tagId, char operation, Double operand, String format) {
		FixTag tag = tagMap.get(tagId);
		
		final StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
		
		// The calculation runs only when SafeCast returns a non-null StandardTag; otherwise the
		// tag is left alone.
		if(standardTag != null) {
			calculateValue(operation, operand, format, standardTag);
		}
	}

	static void calculateValue(char operation, Double operand, String format, final StandardTag standardTag) {
		try {
			Double value = Double.parseDouble(standardTag.tagValue.toString());
			// Starts from the current text, so an unknown operator or a zero divisor writes the
			// same value back.
			String formattedDouble = standardTag.getTagValue();
			switch(operation) {
			case '+':
				value = value + operand;
				formattedDouble = String.format(format, value);
				break;
			case '-':
				value = value - operand;
				formattedDouble = String.format(format, value);
				break;
			case '/':
				// Division by zero is skipped rather than producing Infinity or NaN.
				if(operand != 0.0) {
					value = value / operand;
					// For example, "10" divided by 4.0 with "%.1f" becomes "2.5".
					formattedDouble = String.format(format, value);
				}
				break;
			case '*':
				value = value * operand;
				formattedDouble = String.format(format, value);
				break;
			default:
				break;
			}

			standardTag.tagValue = new StringBuilder(formattedDouble);
		} catch(IllegalFormatException | NumberFormatException ife) {
			logger.info("Unable to calculate tag with : {} {}", operation, operand);
		}
	}

	@Override
	public void splitTag(int tagId, String token, int targetTag1,
			int targetTag2, boolean deleteOriginal) {
		final StandardTag standardTag = (StandardTag) tagMap.get(tagId);
		
		if(standardTag != null) {
			// Splits at the first occurrence of token. For example, "EUR/USD" split on "/" gives
			// "EUR" to targetTag1 and "USD" to targetTag2. A target id of -1 skips that half. The
			// new tags go through add, so length grows and ids 35 and 60 get their special
			// handling.
			int loc = standardTag.tagValue.indexOf(token);
			
			
			if(loc != -1) {
				if(targetTag1 != -1) {
					addTag(targetTag1, standardTag.tagValue.substring(0, loc));
				}
				
				if(targetTag2 != -1) {
					addTag(targetTag2, standardTag.tagValue.substring(loc + token.length()));
				}
			}
			
			// Remove the source tag
			if(deleteOriginal) {
				deleteTag(tagId);
			}
		}
		
	}

	@Override
	public void setMessageTimeToLive(long timetoLive) {
		setTimeToLive(timetoLive);
	}

	@Override
	public long getMessageTimeToLive() {
		return getTimeToLive();
	}

	@Override
	public final boolean equals (final Object other) {
		// Compares item name, message type and tag map only; timeStamp, length and stream
		// properties are ignored.
		if (other != null && other instanceof FixMessage) {
			final FixMessage that = (FixMessage) other;
			
			return ((itemName == null) ? that.itemName == null : itemName.equals(that.itemName))
					&& ((messageType == null) ? that.messageType == null : messageType.equals(that.messageType))
					&& ((tagMap == null) ? that.tagMap == null : that.tagMap.equals(tagMap));
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		// Combines the same three fields that equals compares, keeping equal messages' hashes
		// equal.
		int hashcode = itemName.hashCode() + messageType.hashCode();
		if (tagMap != null) {
			return hashcode + tagMap.hashCode();
		}
		return hashcode;
	}
	
	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		
		out.append("[ MsgType=");
		out.append(messageType);
		out.append("|Name=");
		out.append(itemName);
		out.append(" ]");
		
		// Tags print in HashMap iteration order.
		for (final FixTag standardField : tagMap.values()) {
			out.append(standardField.toString());
			out.append(" ");
		}
		
		return out.toString();
	}

	/*
	 * Returns the characters of target in reverse order as a new char array;
	 * the string itself is left unchanged.
	 * 
	 * Characters are swapped pairwise from both ends. If any surrogate was
	 * seen, a second pass swaps each reversed low/high pair back so that
	 * non-BMP characters keep their integrity.
	 */
	static char[] reverse(final String target) {
		char[] value = target.toCharArray();
		
		boolean hasSurrogate = false;
		
		int n = value.length - 1;
		// Starting at (n-1)>>1 swaps each outer pair once. With 5 chars (n=4) it swaps 0↔4 and 1↔3
		// and leaves 2 in the middle. With 4 chars (n=3) it swaps 1↔2 and 0↔3. An empty string
		// gives j=-1, so the loop is skipped.
		for(int j = (n-1) >> 1; j >= 0; j--) {
			char temp = value[j];
			char temp2 = value[n - j];
			
			if(!hasSurrogate) {
				hasSurrogate = ((temp >= '\ud800') && (temp <= '\udfff')) || ((temp2 >= '\ud800') && (temp2 <= '\udfff'));
			}
			
			value[j] = temp2;
			value[n - j] = temp;
		}
		
		if(hasSurrogate) {
			for(int i = 0; i < value.length - 1; i++ ) {
				char c2 = value[i];
				
				// After reversal each pair shows up as low then high. The i++ swaps it back and
				// steps past the repaired pair so it is not checked again.
				if(Character.isLowSurrogate(c2)) {
					char c1 = value[i+1];
					if(Character.isHighSurrogate(c1)) {
						value[i++] = c1;
						value[i] = c2;
					}
				}
			}
		}
		return value;
	}
}

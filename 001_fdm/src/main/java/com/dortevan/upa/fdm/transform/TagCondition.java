package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixTag;

/**
 * Leaf condition on one tag: EQUALS (the tag is present with the given value), NOTEQUALS (the negation of EQUALS)
 * or PRESENT (the tag is present). EQUALS and NOTEQUALS compare MsgType (35) with the message type.
 */
public class TagCondition implements Condition {
	private final ConditionType type;
	private final int tag;
	private final String value;

	/**
	 * @param type EQUALS, NOTEQUALS or PRESENT
	 * @param tag the tag to test
	 * @param value the value compared by EQUALS and NOTEQUALS
	 */
	public TagCondition(ConditionType type, int tag, String value) {
		this.type = type;
		this.tag = tag;
		this.value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean evaluate(FixMessage message) {
		switch (type) {
			case EQUALS:
				return isEqual(message);
			case NOTEQUALS:
				return !isEqual(message);
			case PRESENT:
				return message.isTagPresent(tag);
			default:
				return false;
		}
	}

	private boolean isEqual(FixMessage message) {
		if (tag == FixFieldDictionary.MessageType) {
			return value.equals(message.getMessageType());
		}
		FixTag fixTag = message.getTag(tag).orElse(null);
		return fixTag != null && value.equals(fixTag.getTagValue());
	}
}

package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

public interface Condition {
	enum ConditionType {
		EQUALS,
		NOTEQUALS,
		PRESENT,
		AND,
		OR,
		NOT
	}
	boolean evaluate(FixMessage message);
}

package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

/** 
 * Evaluates to true if the internal condition evaluates to false.
 */
public class NOTCondition implements Condition, Operator {
	private Condition condition;
	private ConditionType type = ConditionType.NOT;

	@Override
	public void addCondition(Condition condition) {
		this.condition = condition;
	}

	@Override
	public boolean evaluate(FixMessage message) {
		return !condition.evaluate(message);
	}

}

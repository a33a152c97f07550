package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Arbitrarily nested arguments which evaluates to true if all conditions evaluate to true. 
 */
public class ANDCondition implements Condition, Operator {
	private List<Condition> conditions = new ArrayList<Condition>();
	private ConditionType type = ConditionType.AND;
	
	/**
	 * Add a new condition.
	 */
	@Override
	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	/**
	 * Returns true if all Conditions in the internal list return true. If the list is empty, it returns true.
	 */
	@Override
	public boolean evaluate(FixMessage message) {
		for(Condition condition : conditions) {
			if(!condition.evaluate(message))
				return false;
		}
		return true;
	}

}

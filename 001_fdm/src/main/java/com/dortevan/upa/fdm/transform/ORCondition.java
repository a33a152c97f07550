package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arbitrarily nested conditions which evaluates to true if any condition evaluates to true.
 */
public class ORCondition implements Condition, Operator {
	private static final Logger logger = LoggerFactory.getLogger(ORCondition.class); 
	private List<Condition> conditions = new ArrayList<Condition>();
	private ConditionType type = ConditionType.OR;

	/**
	 * Add a new condition.
	 */
	@Override
	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	/**
	 * Returns true at the first true evaluation. If no condition returns true, then this Condition evaluates to
	 * false.
	 */
	@Override
	public boolean evaluate(FixMessage message) {
		for(Condition condition : conditions) {
			if(condition.evaluate(message)) {
                logger.debug("Found a match. Returning.");
                return true;
			}
		}
        logger.debug("No matches.");
		return false;
	}
}

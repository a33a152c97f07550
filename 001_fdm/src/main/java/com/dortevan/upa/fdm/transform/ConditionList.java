package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * List of Conditions.
 */
public class ConditionList {
	private static final Logger logger = LoggerFactory.getLogger(ConditionList.class);
	List<Condition> conditions = new ArrayList<Condition>();
	
	/** 
	 * Add a new condition to the list.
	 * @param condition The condition to add.
	 */
	void addCondition(Condition condition)
	{
		conditions.add(condition);
	}
	
	
	/** 
	 * Execute every condition internally. Every condition must be true, or else false will be returned.
	 * Processing stops immediately after the first false condition is found.
	 * @param fixMessage The message to check.
	 * @return True if all conditions are true. False if at least one argument is false.
	 */
	boolean execute(FixMessage fixMessage)
	{
		for(Condition condition : conditions)
		{
			if(!condition.evaluate(fixMessage))
			{
				logger.debug("Found a false condition. Returning false.");
				return false;
			}
		}
		logger.debug("Everything is true.");
		return true;
	}
}

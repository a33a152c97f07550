package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The building block of transformation rules. A single rule contains a {@link ConditionList},
 * a {@link ActionList} for messages matching the ConditionList, and a third {@link ActionList}
 * to execute if the ConditionList reports failure. Each ActionList and ConditionList can be
 * empty.
 * </p>
 */
public class MessageRule
{
    /**
     * Result of the operation.
     */
    public enum Result
    {
        SUCCESSFUL,
        FAILURE, 
        FINISHED
    };
    
    private static final Logger logger = LoggerFactory.getLogger(MessageRule.class);
    private ConditionList conditionList;
    private ActionList matchActions;
    private ActionList notMatchActions;

    /**
     * Initialize a rule.
     * 
     * @param conditionList A {@link ConditionList}.
     * @param match The {@link ActionList} to be executed if the ConditionList evaluates to true.
     * @param notMatch The {@link ActionList} to be executed if the ConditionList evaluates to false. 
     */
    MessageRule(ConditionList conditionList, ActionList match, ActionList notMatch)
    {
        this.logger.debug("New message rule. {}", this);
        this.conditionList = conditionList;
        this.matchActions = match;
        this.notMatchActions = notMatch;
    }

    /**
     * Set the Condition list that controls which ActionList is executed.
     * @param conditionList The new ConditionList.
     */
    public void setConditionList(ConditionList conditionList)
    {
        this.conditionList = conditionList;
    }
    
    /**
     * Set the ActionList executed when the ConditionList evaluates to true.
     * @param matchActions The new match ActionList.
     */
    public void setMatchActions(ActionList matchActions)
    {
        this.matchActions = matchActions;
    }
    
    /**
     * Set the ActionList executed when the ConditionList evaluates to false.
     * @param notMatchActions The new not-match ActionList.
     */
    public void setNotMatchActions(ActionList notMatchActions)
    {
        this.notMatchActions = notMatchActions;
    }
    
    /**
     * <p>
     * Evaluates this MessageRule on a particular FIX Message. First, the internal ConditionList is
     * evaluated. If it evalutes to true, the internal match ActionList is executed. If false, the
     * internal not-match ActionList is executed. For each ActionList, the actions are executed
     * until the ActionList is finished, or until one returns a failure.
     * </p>
     * 
     * @param fixMessage The {@link FixMessage} to test these rules against.
     * @return The status of the evaluation. If all executed actions report success, SUCCESSFUL
     *         is returned. If any executed action reports failure, FAILURE is returned.
     */
	public Result evaluate(FixMessage fixMessage)
	{
		if(conditionList.execute(fixMessage))
		{
			logger.debug("Condition list returned true. Executing match actions.");
			if(matchActions != null)
				return matchActions.execute(fixMessage);
		}else{
			logger.debug("Condition list returned false. Executing notmatch actions.");
			
			if(notMatchActions != null)
			{
				Result result = notMatchActions.execute(fixMessage);
				logger.debug("Result is {}", result);
				return result;
			}
		}
		return MessageRule.Result.SUCCESSFUL;
	}
}

package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * List of Actions to take to transform a FIX Message.
 */
public class ActionList
{
	private static final Logger logger = LoggerFactory.getLogger(ActionList.class);
	List<Action> actions = new ArrayList<Action>();
	/**
	 * Add a new action to this list. 
	 * @param action The action to add.
	 */
	void addAction(Action action)
	{
		actions.add(action);
		
	}
	/**
	 * Execute the action list on the supplied message. 
	 * @param fixMessage The message to run actions on.
	 * @return The result of the actions.  If all actions are successful, successful is returned.  
	 * If at least one fails, failure is returned. If at least one indicates we are finished but none fail,
	 * finished is returned.
	 */
	MessageRule.Result execute(FixMessage fixMessage)
	{
	    boolean finished = false;
	    
		MessageRule.Result result = MessageRule.Result.SUCCESSFUL;
		for(Action action : actions)
		{
			result =  action.operate(fixMessage);
			if(result == MessageRule.Result.FAILURE)
			{
				logger.debug("Action failed.");
				return result;
			}else if(result == MessageRule.Result.FINISHED)
			    finished = true;
		}
		
		if(finished)
		    return MessageRule.Result.FINISHED;
		   
		return MessageRule.Result.SUCCESSFUL;
	}
	
	/**
     * Execute the action list on the supplied message. 
     * @param fixMessage The message to run actions on.
     * @return The result of the actions.  If all actions are successful, successful is returned.  
     * If at least one fails, failure is returned. If at least one indicates we are finished but none fail,
     * finished is returned.
     */
	MessageRule.Result execute(FixTagContainer fixMessage, FixRepeatingGroupTag groupTag)
    {
        boolean finished = false;
        MessageRule.Result result = MessageRule.Result.SUCCESSFUL;
        for(Action action : actions)
        {
            result =  action.operate(fixMessage, groupTag);
            if(result == MessageRule.Result.FAILURE)
                return result;
            else if(result == MessageRule.Result.FINISHED)
                finished = true;
        }
        
        if(finished)
            return MessageRule.Result.FINISHED;
           
        return MessageRule.Result.SUCCESSFUL;
    }
}

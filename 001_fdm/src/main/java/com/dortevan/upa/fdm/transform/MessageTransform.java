package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of rules to apply to a FIX Message.
 */
public class MessageTransform
{
    private static final Logger logger = LoggerFactory.getLogger(MessageTransform.class);
    /**
     * Order of addRule calls is the evaluation order.
     */
    private List<MessageRule> messageRules = new ArrayList<MessageRule>();
    
    /**
     * Create a new MessageTransform.
     */
	MessageTransform()
	{
		logger.debug("New MessageTransform {}", this);
	}

	/**
	 * Add a rule to the internal rule list. 
	 * @param rule The rule to add.
	 */
	void addRule(MessageRule rule)
	{
		logger.debug("Adding rule. {} {}", rule, this);
		messageRules.add(rule);	
	}

	/**
	 * Evaluate the current rule list. This method returns immediately if a
	 * failure is reported, or if a rule indicates completion.
	 * @param fixMessage The FixMessage to evaluate the rules set on against.
	 * @return MessageRule.Result
	 */
	public MessageRule.Result evaluate(FixMessage fixMessage)
	{       
		// Rules run in the order they were added. An empty list yields SUCCESSFUL.
		for(MessageRule rule : messageRules)
		{
			MessageRule.Result result = rule.evaluate(fixMessage);
			if(result == MessageRule.Result.FAILURE)
			{
				logger.debug("Rule failed.");
				return MessageRule.Result.FAILURE;
			}else if(result == MessageRule.Result.FINISHED)
			{
			    logger.debug("Rule indicated we are done. Ending.");
			    // FINISHED skips the remaining rules, but the caller still receives SUCCESSFUL,
			    // never FINISHED.
			    break;
			}
		}
		return MessageRule.Result.SUCCESSFUL;
	}
}

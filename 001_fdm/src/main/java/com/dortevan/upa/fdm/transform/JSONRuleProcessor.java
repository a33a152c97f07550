/*
 * Applies a JSON-configured MessageTransform to incoming tag containers. The transform is built
 * once in the constructor, which throws FixDomainException when the factory returns null, so
 * processMessage can use it without a null check.
 */
package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixTagContainer;
import com.dortevan.upa.fdm.messages.RuleProcessor;
import com.dortevan.upa.fdm.utils.SafeCast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONRuleProcessor implements RuleProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(JSONRuleProcessor.class);
    private MessageTransform messageTransform;
    
    public JSONRuleProcessor(String jsonString) throws FixDomainException
    {
        messageTransform = MessageTransformFactory.getMessageTransformFromJSON(jsonString);
        if(messageTransform == null)
        {
            throw new FixDomainException("Error processing transformation config.");
        }
    }
    
    @Override
    public boolean processMessage(FixTagContainer container)
    {
        FixMessage fixMessage = SafeCast.as(FixMessage.class, container);
        if(fixMessage != null)
        {  
           // Only a FAILURE result rejects the message; any other result counts as processed.
           if( messageTransform.evaluate(fixMessage) == MessageRule.Result.FAILURE)
           {
                return false;
           }
        }else
        {
            //The container can't be cast into a FixMessage, so it can't be processed.
            logger.error("Unable to process fix message. Not a FixMessage?");
            return false;
        }
        return true;
    }        
}

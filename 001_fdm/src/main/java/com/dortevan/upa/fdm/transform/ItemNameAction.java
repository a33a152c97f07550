/*
 * Copies a message's name into a destination tag, optionally cropping it at the first occurrence
 * of a marker string. One operate form writes the tag onto the message itself; the other reads the
 * container's name and adds the tag to a repeating group.
 */
package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemNameAction implements Action
{
	private static final Logger logger = LoggerFactory.getLogger(ItemNameAction.class);
	private int destTag = -1;
	private String tagValue = "";
	private boolean splitTag = false;
	private ActionType actionType = ActionType.ITEMNAME;  
	
	public ItemNameAction(int destTag, String tagValue, boolean splitTag)
	{
		this.destTag = destTag; 
		this.tagValue = tagValue;
		this.splitTag = splitTag;
	}
	
	@Override
	public MessageRule.Result operate(FixMessage message) 
	{
		String name = message.getName();
		logger.debug("Short Action Item name: {}", name);
		
		// An empty name writes nothing but still reports success, unlike the group form below.
		if(!name.isEmpty())
		{	
		    if(splitTag)
		    {
    			// With splitTag set, only the text before the first tagValue is kept; for example,
    			// name "ABC.N" with tagValue "." gives "ABC". If tagValue is not found, no tag is
    			// set.
    			int loc = name.indexOf(tagValue);
    			if(loc != -1)
    			{
    				String newName = name.substring(0, loc);
    				message.setTag(destTag, newName);
    			}
		    }else
		        message.setTag(destTag, name);
		}
		return MessageRule.Result.SUCCESSFUL;
	}
    
    @Override
    public MessageRule.Result operate(FixTagContainer message, FixRepeatingGroupTag groupTag) 
    {
        String name = message.getMessageName();
        logger.debug("Long Action Item name: {}", name);
        
        // Here an empty name returns FAILURE, while a name that lacks tagValue still succeeds
        // without adding a tag.
        if(!name.isEmpty())
        {   
            if(splitTag)
            {
                int loc = name.indexOf(tagValue);
                if(loc != -1)
                {
                    String newName = name.substring(0, loc);
                    logger.debug("Cropped name {}", newName);
                    groupTag.addTag(destTag, newName);
                }
            }else
                groupTag.addTag(destTag, name);
        }else
            return MessageRule.Result.FAILURE;
        
        return MessageRule.Result.SUCCESSFUL;
    }
}

package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * A RepeatingGroupAction allows a user to define an ActionList for each position
 * they wish to define.
 */
public class RepeatingGroupAction implements Action
{
	private static final Logger logger = LoggerFactory.getLogger(RepeatingGroupAction.class);
	private int destTag = -1;
	private ActionType actionType = ActionType.REPEATINGROUP;
	private ActionList actionList = new ActionList();
	
	/**
	 * Create a RepeatingGroupAction.
	 * @param destTag The tag to add to the new RepeatingGroup.
	 */
	public RepeatingGroupAction(int destTag)
	{
		this.destTag = destTag;
	}
	
	
	/**
	 * Add the specified Action to each individual item of the RepeatingGroup.
	 * 
	 * @param action The {@link Action} to add.
	 */
	public void addMember(Action action)
	{
		actionList.addAction(action);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public MessageRule.Result operate(FixMessage message) 
	{
		FixRepeatingGroupTag repeatingGroupTag = new FixRepeatingGroupTag(destTag, message);

		//The result of the nested actions is not checked.
		actionList.execute(message, repeatingGroupTag);
		message.add(repeatingGroupTag);
		
		return MessageRule.Result.SUCCESSFUL;
	}
    
    @Override
    public MessageRule.Result operate(FixTagContainer container, FixRepeatingGroupTag groupTag) 
    {
        FixRepeatingGroupTag repeatingGroupTag = new FixRepeatingGroupTag(destTag, container);

        //The result of the nested actions is not checked.
        actionList.execute(container, repeatingGroupTag);
        groupTag.add(repeatingGroupTag);
        
        return MessageRule.Result.SUCCESSFUL;
    }

}

package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restricted actions on a field. Valid Actions are Add, Delete, Set, Copy, Move, Reject, Completed.
 */
public class TagAction implements Action
{
	private static final Logger logger = LoggerFactory.getLogger(TagAction.class);
	private ActionType actionType;
	private int srcTag = -1;
	private int destTag = -1;
	private String tagValue = "";

	public TagAction()
	{};
	
	/**
	 * Initialize a source/destination tag action.
	 *
	 * @param actionType  Must be one of either COPY or MOVE.
	 * @param srcTag The source tag.
	 * @param destTag The destination tag.
	 * @throws FixDomainException If an invalid ActionType is passed in.
	 */
	public TagAction(ActionType actionType, int srcTag, int destTag) throws FixDomainException
	{
		verifyType(actionType);
		this.srcTag = srcTag;
		this.destTag = destTag;
	}

	/**
	 * Initialize a single tag action.
	 *
	 * @param actionType One of the following: DELETE, REJECT, COMPLETED
	 * @param destTag The destination tag.
	 * @throws FixDomainException If an invalid ActionType is passed in.
	 */
	public TagAction(ActionType actionType, int destTag) throws FixDomainException
	{
		verifyType(actionType);
		this.destTag = destTag;
	}

	/**
	 * Initialize an Action that needs a value.
	 * @param actionType Must be one of the following: ADD, SET
	 * @param destTag The destination tag.
	 * @param tagValue The value to use for the tag.
	 * @throws FixDomainException If an invalid ActionType is passed in.
	 */
	public TagAction(ActionType actionType, int destTag, String tagValue) throws FixDomainException
	{
	    verifyType(actionType);
		this.destTag = destTag;
		this.tagValue = tagValue;
	}

	/**
	 * Make sure this if valid ActionType.
	 * @param actionType The type to verify.
	 * @throws FixDomainException If an invalid ActionType us supplied.
	 */
	private void verifyType(ActionType actionType) throws FixDomainException
	{

		switch(actionType)
		{
		case ADD:
		case MOVE:
		case SET:
		case DELETE:
		case COPY:
		case REJECT:
		case COMPLETED:
			this.actionType = actionType;
			break;
		default:
			throw new FixDomainException("Invalid action specified.");
		}
	}

	/**
	 * Operate on the supplied FixMessage.
	 * @return {@link MessageRule.Result}
	 */
	@Override	
	public MessageRule.Result operate(FixMessage message)
	{
		switch(actionType)
		{
		case ADD:
			if(!message.isTagPresent(destTag))
				message.addTag(destTag, tagValue);
			else
				return MessageRule.Result.FAILURE;
			break;
		case MOVE:
			message.moveTag(srcTag, destTag);
			break;
		case SET:   
			message.setTag(destTag, tagValue);
			break;
		case DELETE:
			message.deleteTag(destTag);
			break;
		case COPY:
			message.copyTag(srcTag, destTag);
			break;
		case REJECT:
			return MessageRule.Result.FAILURE; 
		case COMPLETED:
			return MessageRule.Result.FINISHED; 
		default:
			break;
		}

		return MessageRule.Result.SUCCESSFUL;
	}
    
    /**
     * Operate on the supplied repeating group of a FixMessage.
     * @return {@link MessageRule.Result}
     */
    @Override   
    public MessageRule.Result operate(FixTagContainer message, FixRepeatingGroupTag groupTag)
    {
        switch(actionType)
        {
        case ADD:
            
            if(!groupTag.isTagPresent(destTag))
                groupTag.addTag(destTag, tagValue);
            else
                return MessageRule.Result.FAILURE;
            break;
        case MOVE:
           
           message.getTag(srcTag).ifPresent(tag -> {
              message.deleteTag(srcTag);
              tag.setTagID(destTag);
              groupTag.add(tag);
            });
            break;
        case SET:   
            logger.debug("Executing nested set action {} {}", destTag, tagValue);
            logger.debug("Before set: {}", groupTag);
            groupTag.setTag(destTag, tagValue);
            logger.debug("After set: {}", groupTag);
            break;
        case DELETE:
            message.deleteTag(destTag);
            break;
        case COPY:
            
            message.getTag(srcTag).ifPresent(tag -> {
                FixTag copy = tag.copy();
                copy.setTagID(destTag);
                groupTag.add(copy);
                });
            break;
        case REJECT:
            return MessageRule.Result.FAILURE; 
        case COMPLETED:
            return MessageRule.Result.FINISHED; 
        default:
            break;
        }

        return MessageRule.Result.SUCCESSFUL;
    }
}

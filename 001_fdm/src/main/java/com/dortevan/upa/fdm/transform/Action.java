package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

/** 
 * Action class. 
 */
public interface Action
{
	enum ActionType {
	    MOVE, 
	    ADD,
	    SET,
	    COPY,
	    DELETE,
	    REJECT,
	    ITEMNAME,
	    REPEATINGROUP,
	    SETTIMESTAMP,
	    COMPLETED,
	    SERIALNUMBER,
	    PREPEND,
	    APPEND,
	    SPLIT,
        TRIMFRONT,
        TRIMBACK
	}

	/** 
	 * Action operating on a message.
	 * @param fixMessage The message to operate on.
	 * @return The result of the operation.
	 */
	MessageRule.Result operate(FixMessage fixMessage);
    
    /** 
     * Action operating on a repeating group within a message.
     * @param fixMessage The message to operate on.
     * @param group The repeating group to operate on.
     * @return The result of the operation.
     */
   MessageRule.Result operate(FixTagContainer fixMessage, FixRepeatingGroupTag group);

}

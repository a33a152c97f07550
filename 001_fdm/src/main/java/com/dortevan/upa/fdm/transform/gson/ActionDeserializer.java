package com.dortevan.upa.fdm.transform.gson;

import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.transform.Action;
import com.dortevan.upa.fdm.transform.Action.ActionType;
import com.dortevan.upa.fdm.transform.ItemNameAction;
import com.dortevan.upa.fdm.transform.RepeatingGroupAction;
import com.dortevan.upa.fdm.transform.SerialNumberAction;
import com.dortevan.upa.fdm.transform.TagAction;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Builds an {@link Action} from rule JSON, chosen by the member {@code actionType}:
 * <ul>
 * <li>ADD, SET: {@code destTag}, {@code tagValue}; MOVE, COPY: {@code srcTag}, {@code destTag};
 * DELETE: {@code destTag}; REJECT, COMPLETED: nothing ({@link TagAction})</li>
 * <li>ITEMNAME: {@code destTag}, {@code tagValue}, {@code splitTag} ({@link ItemNameAction})</li>
 * <li>REPEATINGROUP: {@code destTag}, {@code actionList: {"actions": [...]}} ({@link RepeatingGroupAction})</li>
 * <li>SERIALNUMBER: {@code destTag}, {@code prefixValue}, {@code seedNumber}, {@code pathName}, {@code name}
 * ({@link SerialNumberAction})</li>
 * </ul>
 * Other action types have no implementation and are rejected.
 */
public class ActionDeserializer implements JsonDeserializer<Action>
{
    /**
     * The members an action may carry, with the defaults of the action classes.
     */
    private static final class ActionSpec
    {
        private ActionType actionType;
        private int srcTag = -1;
        private int destTag = -1;
        private String tagValue = "";
        private boolean splitTag = false;
        private ActionListSpec actionList;
        private String prefixValue = "";
        private long seedNumber = 0;
        private String pathName;
        private String name;
    }

    /**
     * Nested action list of a repeating group; its actions come back through this deserializer.
     */
    private static final class ActionListSpec
    {
        private List<Action> actions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        ActionSpec spec = context.deserialize(json, ActionSpec.class);
        if (spec.actionType == null)
        {
            throw new JsonSyntaxException("Missing or unknown action type: " + json);
        }
        try
        {
            switch (spec.actionType)
            {
                case ADD:
                case SET:
                    return new TagAction(spec.actionType, spec.destTag, spec.tagValue);
                case MOVE:
                case COPY:
                    return new TagAction(spec.actionType, spec.srcTag, spec.destTag);
                case DELETE:
                case REJECT:
                case COMPLETED:
                    return new TagAction(spec.actionType, spec.destTag);
                case ITEMNAME:
                    return new ItemNameAction(spec.destTag, spec.tagValue, spec.splitTag);
                case REPEATINGROUP:
                    RepeatingGroupAction group = new RepeatingGroupAction(spec.destTag);
                    if (spec.actionList != null && spec.actionList.actions != null)
                    {
                        for (Action action : spec.actionList.actions)
                        {
                            group.addMember(action);
                        }
                    }
                    return group;
                case SERIALNUMBER:
                    if (spec.pathName == null || spec.pathName.isEmpty() || spec.name == null)
                    {
                        throw new JsonSyntaxException("SERIALNUMBER needs a pathName and a name: " + json);
                    }
                    return new SerialNumberAction(spec.destTag, spec.prefixValue, spec.seedNumber, spec.pathName,
                            spec.name);
                default:
                    throw new JsonSyntaxException("Unsupported action type " + spec.actionType);
            }
        }
        catch (FixDomainException fde)
        {
            throw new JsonSyntaxException(fde.getMessage(), fde);
        }
    }
}

/*
 * Turns rule JSON into a Condition tree in two steps: Gson fills a flat spec with every member a
 * condition may carry, then the type picks the node to build. AND and OR attach each child in list
 * order, NOT takes exactly one child, and every other type becomes a TagCondition with its tag and
 * value.
 */
package com.dortevan.upa.fdm.transform.gson;

import com.dortevan.upa.fdm.transform.ANDCondition;
import com.dortevan.upa.fdm.transform.Condition;
import com.dortevan.upa.fdm.transform.Condition.ConditionType;
import com.dortevan.upa.fdm.transform.NOTCondition;
import com.dortevan.upa.fdm.transform.ORCondition;
import com.dortevan.upa.fdm.transform.Operator;
import com.dortevan.upa.fdm.transform.TagCondition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Condition} from rule JSON, chosen by the member {@code type}:
 * <ul>
 * <li>{@code {"type":"EQUALS","tag":35,"value":"D"}}, {@code {"type":"NOTEQUALS","tag":35,"value":"D"}},
 * {@code {"type":"PRESENT","tag":55}}</li>
 * <li>{@code {"type":"AND","conditions":[...]}}, {@code {"type":"OR","conditions":[...]}},
 * {@code {"type":"NOT","condition":{...}}}</li>
 * </ul>
 */
public class ConditionDeserializer implements JsonDeserializer<Condition>
{
    /**
     * The members a condition may carry; nested conditions come back through this deserializer.
     */
    private static final class ConditionSpec
    {
        /**
         * An absent type member leaves this null, and so does a type string that names no
         * ConditionType constant.
         */
        private ConditionType type;
        /**
         * Boxed so that a missing tag reads as null rather than 0, which lets the leaf check
         * reject it.
         */
        private Integer tag;
        private String value;
        /**
         * Starts empty, so an AND or OR without a conditions member builds a node with no
         * children; an explicit JSON null still replaces it.
         */
        private List<Condition> conditions = new ArrayList<>();
        private Condition condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Condition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        ConditionSpec spec = context.deserialize(json, ConditionSpec.class);
        if (spec.type == null)
        {
            throw new JsonSyntaxException("Missing or unknown condition type: " + json);
        }
        switch (spec.type)
        {
            case AND:
                ANDCondition and = new ANDCondition();
                addConditions(and, spec.conditions);
                return and;
            case OR:
                ORCondition or = new ORCondition();
                addConditions(or, spec.conditions);
                return or;
            case NOT:
                if (spec.condition == null)
                {
                    throw new JsonSyntaxException("NOT needs a condition: " + json);
                }
                NOTCondition not = new NOTCondition();
                not.addCondition(spec.condition);
                return not;
            default:
                // PRESENT needs only the tag, so {"type":"PRESENT","tag":55} passes, while
                // {"type":"EQUALS","tag":35} is rejected here for lacking a value.
                if (spec.tag == null || (spec.type != ConditionType.PRESENT && spec.value == null))
                {
                    throw new JsonSyntaxException(spec.type + " needs a tag and a value: " + json);
                }
                return new TagCondition(spec.type, spec.tag, spec.value);
        }
    }

    /**
     * Tolerates a null list, which Gson gives for "conditions": null, and then adds no children.
     */
    private static void addConditions(Operator operator, List<Condition> conditions)
    {
        if (conditions != null)
        {
            for (Condition condition : conditions)
            {
                operator.addCondition(condition);
            }
        }
    }
}

/*
 * Builds a MessageTransform from JSON text with a shared Gson instance whose registered
 * deserializers produce concrete objects for the Condition and Action interfaces.
 */
package com.dortevan.upa.fdm.transform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dortevan.upa.fdm.transform.gson.ActionDeserializer;
import com.dortevan.upa.fdm.transform.gson.ConditionDeserializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageTransformFactory
{
    private static final Logger logger = LoggerFactory.getLogger(MessageTransformFactory.class);
    /**
     * Created once and reused for every call; Gson instances are thread-safe once built.
     */
    private static final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(Condition.class, new ConditionDeserializer())
            .registerTypeAdapter(Action.class, new ActionDeserializer())
            .create();

    public static MessageTransform getMessageTransformFromJSON(String jsonString) 
    {
        try {
            return gson.fromJson(jsonString, MessageTransform.class);
        } catch (JsonSyntaxException jse) {
            logger.error("Error reading transform rules: ", jse);
            return null;
        }
    }
}

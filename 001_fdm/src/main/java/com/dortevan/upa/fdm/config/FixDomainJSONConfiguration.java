package com.dortevan.upa.fdm.config;

import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration held in a JSON object. A key is a dot-separated path of member names from the root object, e.g.
 * {@code UPAFramework.ProviderChannel.Port}. Numbers and booleans may be given as JSON values or as strings.
 */
public class FixDomainJSONConfiguration implements IFixDomainConfiguration
{
    private static final Logger logger = LoggerFactory.getLogger(FixDomainJSONConfiguration.class);
    private final JSONObject root;

    /**
     * @param root the whole configuration, e.g. {@code {"UPAFramework": {...}}}
     * @throws FixDomainException if there is no configuration object
     */
    public FixDomainJSONConfiguration(JSONObject root) throws FixDomainException
    {
        if (root == null)
        {
            throw new FixDomainException("No configuration supplied.");
        }
        this.root = root;
    }

    /**
     * Walks the dotted path; returns null when a segment is missing, not an object, or the value is JSON null.
     */
    private Object lookup(String key)
    {
        JSONObject node = root;
        String[] segments = key.split("\\.");
        for (int i = 0; i < segments.length - 1; i++)
        {
            node = node.optJSONObject(segments[i]);
            if (node == null)
            {
                return null;
            }
        }
        Object value = node.opt(segments[segments.length - 1]);
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * {@inheritDoc} Objects and arrays are returned as their JSON text.
     */
    @Override
    public Optional<String> getConfigurationString(String key)
    {
        return Optional.ofNullable(lookup(key)).map(Object::toString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfigurationString(String key, String defaultValue)
    {
        return getConfigurationString(key).orElse(defaultValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Integer> getConfigurationInteger(String key)
    {
        Object value = lookup(key);
        if (value instanceof Number)
        {
            return Optional.of(((Number) value).intValue());
        }
        if (value instanceof String)
        {
            try
            {
                return Optional.of(Integer.parseInt(((String) value).trim()));
            }
            catch (NumberFormatException nfe)
            {
                logger.warn("Configuration value {} = {} is not an integer.", key, value);
            }
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getConfigurationInteger(String key, Integer defaultValue)
    {
        return getConfigurationInteger(key).orElse(defaultValue);
    }

    /**
     * {@inheritDoc} Accepts JSON booleans and the strings "true"/"false" in any case.
     */
    @Override
    public Optional<Boolean> getConfigurationBoolean(String key)
    {
        Object value = lookup(key);
        if (value instanceof Boolean)
        {
            return Optional.of((Boolean) value);
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
            {
                return Optional.of(Boolean.parseBoolean(text));
            }
            logger.warn("Configuration value {} = {} is not a boolean.", key, value);
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc} A JSON array gives its elements as strings, leaving out null elements; a single string, number
     * or boolean gives a one-element list. Objects give empty.
     */
    @Override
    public Optional<List<String>> getConfigurationStringArray(String key)
    {
        Object value = lookup(key);
        if (value == null || value instanceof JSONObject)
        {
            return Optional.empty();
        }
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray)
        {
            for (Object element : (JSONArray) value)
            {
                if (element != null && !JSONObject.NULL.equals(element))
                {
                    list.add(element.toString());
                }
            }
        }
        else
        {
            list.add(value.toString());
        }
        return Optional.of(list);
    }

    /**
     * @return the configuration as JSON text, with the values of "Password" members masked.
     */
    @Override
    public String toString()
    {
        return root.toString().replaceAll("(\"Password\":)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"****\"");
    }
}

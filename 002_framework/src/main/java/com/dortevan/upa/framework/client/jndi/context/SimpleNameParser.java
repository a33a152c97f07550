package com.dortevan.upa.framework.client.jndi.context;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Default naming parser used for parsing the names of the context elements.
 * <p>
 * It is a wrapper for the {@link javax.naming.CompoundName} class. When created it uses the environment properties
 * of the parent context as the syntax for parsing names.
 */
class SimpleNameParser implements NameParser
{
    private final Properties properties;

    SimpleNameParser(final Context parentContext) throws NamingException
    {
        properties = new Properties();
        //noinspection unchecked
        properties.putAll(parentContext.getEnvironment());
    }

    /**
     * Parses a string name into a compound name using the parent context's environment properties.
     * A null name is treated as the empty name.
     *
     * @param name The string name to parse into structured form.
     * @return structured version of name. Never null.
     * @throws NamingException if failed to parse the string
     */
    public Name parse(String name) throws NamingException
    {
        String targetName;
        if (name == null) {
            targetName = "";
        } else {
            targetName = name;
        }

        return new CompoundName(targetName, properties);
    }
}

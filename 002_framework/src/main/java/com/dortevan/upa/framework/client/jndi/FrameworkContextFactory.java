/*
 * Answers JNDI initial-context requests by wrapping the caller's environment table in a
 * FrameworkContext.
 */
package com.dortevan.upa.framework.client.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Framework context factory for obtaining the JMS admin objects.
 */
public class FrameworkContextFactory
        implements InitialContextFactory
{
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment)
            throws NamingException
    {
        // Each call builds a new context, so contexts obtained here share no state held by this
        // factory.
        return new FrameworkContext(environment);
    }
}

package com.dortevan.upa.framework.client.jndi;

import com.dortevan.upa.framework.client.jndi.context.DelegatingContext;
import com.dortevan.upa.framework.client.jndi.context.MemoryContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * The framework's naming context, made by {@link FrameworkContextFactory}: delegates to an in-memory context whose
 * bindings (JMS connection factories, queues) are shared by every context in the JVM.
 */
public class FrameworkContext extends DelegatingContext
{
    /**
     * @param environment the JNDI environment
     * @throws NamingException never; declared for the context factory's contract
     */
    public FrameworkContext(Hashtable<?, ?> environment) throws NamingException
    {
        super(new MemoryContext(environment));
    }
}

package com.dortevan.upa.framework.client.jndi.context;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * In-memory naming context with one flat namespace shared by every instance in the JVM, so objects bound through
 * one context (e.g. by a test or a launcher) can be looked up through any other. Subcontexts are not supported.
 */
public class MemoryContext implements Context
{
    /** The namespace shared by all contexts. */
    private static final Hashtable<Object, Object> NAMESPACE = new Hashtable<>();

    @SuppressWarnings("unchecked")
    private final Hashtable<Object, Object> bindings = new SharedHashtable(NAMESPACE);
    private final Hashtable<Object, Object> environment = new Hashtable<>();

    /**
     * Creates a context over the shared namespace.
     *
     * @param environment the environment properties; may be null
     */
    public MemoryContext(Hashtable<?, ?> environment)
    {
        if (environment != null)
        {
            this.environment.putAll(environment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object lookup(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    /**
     * {@inheritDoc} The empty name returns this context.
     */
    @Override
    public Object lookup(String name) throws NamingException
    {
        if (name.isEmpty())
        {
            return this;
        }
        Object value = bindings.get(name);
        if (value == null)
        {
            throw new NameNotFoundException(name);
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(Name name, Object obj) throws NamingException
    {
        bind(name.toString(), obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(String name, Object obj) throws NamingException
    {
        synchronized (NAMESPACE)
        {
            if (bindings.containsKey(name))
            {
                throw new NameAlreadyBoundException(name);
            }
            bindings.put(name, obj);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebind(Name name, Object obj) throws NamingException
    {
        rebind(name.toString(), obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebind(String name, Object obj) throws NamingException
    {
        bindings.put(name, obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unbind(Name name) throws NamingException
    {
        unbind(name.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unbind(String name) throws NamingException
    {
        bindings.remove(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(Name oldName, Name newName) throws NamingException
    {
        rename(oldName.toString(), newName.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(String oldName, String newName) throws NamingException
    {
        synchronized (NAMESPACE)
        {
            if (bindings.containsKey(newName))
            {
                throw new NameAlreadyBoundException(newName);
            }
            bindings.put(newName, lookup(oldName));
            bindings.remove(oldName);
        }
    }

    /**
     * {@inheritDoc} Only the empty name (this context) can be listed.
     */
    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        return list(name.toString());
    }

    /**
     * {@inheritDoc} Only the empty name (this context) can be listed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
        return (NamingEnumeration<NameClassPair>) (NamingEnumeration<?>) listBindings(name);
    }

    /**
     * {@inheritDoc} Only the empty name (this context) can be listed.
     */
    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        return listBindings(name.toString());
    }

    /**
     * {@inheritDoc} Only the empty name (this context) can be listed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
        if (!name.isEmpty())
        {
            throw new NameNotFoundException(name + " is not a context");
        }
        return new ContextBindings(new HashMap<>(bindings));
    }

    /**
     * Not supported: the namespace is flat.
     */
    @Override
    public void destroySubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("Subcontexts are not supported.");
    }

    /**
     * Not supported: the namespace is flat.
     */
    @Override
    public void destroySubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException("Subcontexts are not supported.");
    }

    /**
     * Not supported: the namespace is flat.
     */
    @Override
    public Context createSubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("Subcontexts are not supported.");
    }

    /**
     * Not supported: the namespace is flat.
     */
    @Override
    public Context createSubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException("Subcontexts are not supported.");
    }

    /**
     * {@inheritDoc} There are no links, so this is {@link #lookup(Name)}.
     */
    @Override
    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    /**
     * {@inheritDoc} There are no links, so this is {@link #lookup(String)}.
     */
    @Override
    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NameParser getNameParser(Name name) throws NamingException
    {
        return new SimpleNameParser(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NameParser getNameParser(String name) throws NamingException
    {
        return new SimpleNameParser(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Name composeName(Name name, Name prefix) throws NamingException
    {
        return ((Name) prefix.clone()).addAll(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String composeName(String name, String prefix) throws NamingException
    {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        return environment.put(propName, propVal);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object removeFromEnvironment(String propName) throws NamingException
    {
        return environment.remove(propName);
    }

    /**
     * {@inheritDoc} Returns a copy.
     */
    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException
    {
        return new Hashtable<>(environment);
    }

    /**
     * {@inheritDoc} The shared bindings stay for the other contexts.
     */
    @Override
    public void close() throws NamingException
    {
        environment.clear();
    }

    /**
     * {@inheritDoc} The namespace is flat, so this is the empty name.
     */
    @Override
    public String getNameInNamespace() throws NamingException
    {
        return "";
    }
}

package com.dortevan.upa.framework.client.jndi.context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This is the internal abstract base class of a naming context that implements all methods of the naming context
 * interface by delegating them to a target context.
 */
public abstract class DelegatingContext
        implements Context
{
    /**
     * Every call except the two reserved String lookups and addClass reaches this context, so a
     * null ctxt surfaces as a NullPointerException on first use.
     */
    private final Context target;
    /**
     * Static, so these lists are shared by every instance of every subclass. Entries only
     * accumulate: nothing shown removes them, and a name registered twice appears twice.
     */
    private static final List<String> topicNames = new ArrayList<>();
    private static final List<String> queueNames = new ArrayList<>();

    /**
     * Constructor for creating a new DelegatingContext for the given context.
     *
     * @param ctxt The given context.
     */
    public DelegatingContext(final Context ctxt)
    {
        // Stored as given; this wrapper holds no bindings of its own.
        target = ctxt;
    }

    /**
     * Returns the named object.
     */
    public Object lookup(final Name name)
            throws NamingException
    {
        // The Name overload does not check the reserved names, so "xxTopicNames" passed as a Name
        // goes to the target like any other name.
        return target.lookup(name);
    }

    /**
     * Returns the named object. The reserved names "xxTopicNames" and "xxQueueNames" return the topic and queue
     * names registered through {@link #addClass(String, Class)}.
     */
    public Object lookup(final String name)
            throws NamingException
    {
        // A switch on a String throws NullPointerException for a null name before the target is
        // consulted.
        switch (name) {
            case "xxTopicNames":
                // The live static list itself is returned, not a copy, so the caller sees later
                // registrations and can change what every other caller sees.
                return topicNames;
            case "xxQueueNames":
                return queueNames;
            default:
                // The reserved names never reach the target, so a binding under either of them in
                // the target cannot be read through this String overload.
                return target.lookup(name);
        }
    }

    /**
     * Binds a name to an object. All intermediate contexts and the target context (that named by all but terminal atomic
     * component of the name) must already exist.
     */
    public void bind(final Name name, final Object value) throws NamingException
    {
        target.bind(name, value);
    }

    /**
     * Binds a name to an object. All intermediate contexts and the target context (that named by all but terminal atomic
     * component of the name) must already exist.
     */
    public void bind(final String name, final Object value)
            throws NamingException
    {
        target.bind(name, value);
    }

    /**
     * Binds a name to an object, overwriting any existing binding. All intermediate contexts and the target context
     * (that named by all but terminal atomic component of the name) must already exist.
     */
    public void rebind(final Name name, final Object value)
            throws NamingException
    {
        target.rebind(name, value);
    }

    /**
     * Binds a name to an object, overwriting any existing binding. All intermediate contexts and the target context
     * (that named by all but terminal atomic component of the name) must already exist.
     */
    public void rebind(final String name, final Object value)
            throws NamingException
    {
        target.rebind(name, value);
    }

    /**
     * Unbinds the named object. Remove the terminal atomic name in name from the target context--that named by
     * all but the terminal atomic part of name.
     * <p>
     * This method is idempotent. It can be called on a non-existent binding as long as all the intermediate contexts exist.
     */
    public void unbind(final Name name)
            throws NamingException
    {
        target.unbind(name);
    }

    /**
     * Unbinds the named object. Remove the terminal atomic name in name from the target context--that named by
     * all but the terminal atomic part of name.
     * <p>
     * This method is idempotent. It can be called on a non-existent binding as long as all the intermediate contexts exist.
     */
    public void unbind(final String name)
            throws NamingException
    {
        target.unbind(name);
    }

    /**
     * Binds a new name to an object and unbinds the old name.
     */
    public void rename(final Name oldName, final Name newName) throws NamingException
    {
        target.rename(oldName, newName);
    }

    /**
     * Binds a new name to an object and unbinds the old name.
     */
    public void rename(final String oldName, final String newName) throws NamingException
    {
        target.rename(oldName, newName);
    }

    /**
     * Enumerates the names bound in the named context, along with the class names of objects bound to them. The contents
     * of any subcontexts are not included.
     */
    public NamingEnumeration<NameClassPair> list(final Name name) throws NamingException
    {
        return target.list(name);
    }

    /**
     * Enumerates the names bound in the named context, along with the class names of objects bound to them. The contents
     * of any subcontexts are not included.
     */
    public NamingEnumeration<NameClassPair> list(final String name) throws NamingException
    {
        return target.list(name);
    }

    /**
     * Enumerates the names bound in the named context, along with the objects bound to them. The contents
     * of any subcontexts are not included.
     */
    public NamingEnumeration<Binding> listBindings(final Name name)
            throws NamingException
    {
        return target.listBindings(name);
    }

    /**
     * Enumerates the names bound in the named context, along with the objects bound to them. The contents
     * of any subcontexts are not included.
     */
    public NamingEnumeration<Binding> listBindings(final String name)
            throws NamingException
    {
        return target.listBindings(name);
    }

    /**
     * Destroys the named context and removes it from the namespace. Any attributes associated with the name are also
     * removed.
     */
    public void destroySubcontext(final Name name)
            throws NamingException
    {
        target.destroySubcontext(name);
    }

    /**
     * Destroys the named context and removes it from the namespace. Any attributes associated with the name are also
     * removed.
     */
    public void destroySubcontext(final String name)
            throws NamingException
    {
        target.destroySubcontext(name);
    }

    /**
     * Creates and binds a new context. Creates a new context with name and binds it into the target context (that
     * named by all but terminal atomic component of name).
     */
    public Context createSubcontext(final Name name)
            throws NamingException
    {
        return target.createSubcontext(name);
    }

    /**
     * Creates and binds a new context. Creates a new context with name and binds it into the target context (that
     * named by all but terminal atomic component of name).
     */
    public Context createSubcontext(final String name)
            throws NamingException
    {
        return target.createSubcontext(name);
    }

    public Object lookupLink(final Name name)
            throws NamingException
    {
        return target.lookupLink(name);
    }

    public Object lookupLink(final String name)
            throws NamingException
    {
        return target.lookupLink(name);
    }

    public NameParser getNameParser(final Name name)
            throws NamingException
    {
        return target.getNameParser(name);
    }

    public NameParser getNameParser(final String name)
            throws NamingException
    {
        return target.getNameParser(name);
    }

    public Name composeName(final Name name, final Name prefix)
            throws NamingException
    {
        return target.composeName(name, prefix);
    }

    public String composeName(final String name, final String prefix)
            throws NamingException
    {
        return target.composeName(name, prefix);
    }

    public Object addToEnvironment(final String key, final Object value)
            throws NamingException
    {
        return target.addToEnvironment(key, value);
    }

    public Object removeFromEnvironment(final String key)
            throws NamingException
    {
        return target.removeFromEnvironment(key);
    }

    public Hashtable getEnvironment() throws NamingException
    {
        return target.getEnvironment();
    }

    /**
     * Closes this context. This method releases this context's resources immediately, instead of waiting for them
     * to be released automatically by the garbage collector.
     * <p>
     * This method is idempotent. It can be called on a closed context. Only the resources associated with this
     * context itself (not its subcontexts) are released.
     * <p>
     * The result of invoking methods on a closed context is undefined.
     */
    public void close() throws NamingException
    {
        // Only the target is closed. The static topic and queue lists are left as they are and
        // stay visible through other instances.
        target.close();
    }

    /**
     * Gets the name of this context within its own namespace.
     */
    public String getNameInNamespace() throws NamingException
    {
        return target.getNameInNamespace();
    }

    /**
     * Records the name as a topic or queue name when the class is a JMS topic or queue.
     */
    public void addClass(final String theName, final Class theClass)
    {
        // The two checks are independent rather than else-if, so a class assignable to both Topic
        // and Queue is recorded in both lists. A null class throws NullPointerException here.
        if (Topic.class.isAssignableFrom(theClass))
            topicNames.add(theName);
        if (javax.jms.Queue.class.isAssignableFrom(theClass))
            queueNames.add(theName);
    }
}

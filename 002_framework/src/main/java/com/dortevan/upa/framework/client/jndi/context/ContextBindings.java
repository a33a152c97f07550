package com.dortevan.upa.framework.client.jndi.context;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.jetbrains.annotations.Nullable;

/**
 * With this class you can enumerate bindings of a given naming context. It is an internal class used in the
 * implementation of a context.
 */
class ContextBindings
        implements NamingEnumeration
{
    /** The space of bindings for a given context. */
    @Nullable
    private Map bindings = null;

    /** The iterator over the key set of the space of bindings. */
    @Nullable
    private Iterator iterator = null;

    /**
     * Constructor for creating a new naming enumeration for a given binding space.
     *
     * @param table The binding space.
     */
    ContextBindings(@Nullable final Map table)
    {
        bindings = table;
        assert bindings != null;
        this.iterator = bindings.keySet().iterator();
    }

    //--Interface NamingEnumeration----------------------------------------------------------------

    /**
     * Determines whether there is another element in the enumeration.
     *
     * @return True, if there is another element, otherwise false.
     */
    public boolean hasMoreElements()
    {
        assert this.iterator != null;

        return this.iterator.hasNext();
    }

    /**
     * Determines whether there are any more elements in the underlying bindings map.
     *
     * @return True if there's at least one more element. Otherwise false.
     * @throws javax.naming.NamingException If this NamingEnumeration has been closed with the close() method.
     */
    public boolean hasMore()
            throws NamingException
    {
        if (bindings == null) {
            throw new NamingException("Empty set.");
        }
        return this.hasMoreElements();
    }

    /**
     * Returns the next element in the enumeration.
     *
     * @return The next element or null if the enumeration has been closed.
     */
    public Object nextElement()
    {
        if (bindings == null) {
            return null;
        }

        assert iterator != null;
        Object name = this.iterator.next();
        return new Binding(name.toString(), bindings.get(name));
    }

    /**
     * Returns the next element.
     *
     * @return The next element.
     * @throws javax.naming.NamingException If this NamingEnumeration has been closed with the close() method.
     */
    public Object next()
            throws NamingException
    {
        if (bindings == null) {
            throw new NamingException("Empty set.");
        }
        return this.nextElement();
    }

    /**
     * Closes the enumeration and deletes the bindings reference. If enumeration is already closed, do nothing.
     * <p>
     * This operation does not throw a NamingException if it is called for a closed NamingEnumeration.
     * <p>
     * The behaviour for methods in the class's public interface that are called after close is undefined.
     */
    public void close()
    {
        bindings = null;
        iterator = null;
    }
}

package com.dortevan.upa.framework.client.jndi.context;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * This is a private class used in the implementation of the naming context. It represents a {@link Hashtable} whose
 * operations are delegated to an underlying table.
 */
class SharedHashtable
        extends Hashtable
{
    /**
     * The hash table where all the operations are delegated to.
     */
    private final Hashtable self;

    /**
     * Constructor for a new shared hash table.
     *
     * @param table The table where all the operations should be delegated to.
     */
    SharedHashtable(final Hashtable table)
    {
        // The inherited table stays empty; all state lives in self, and every overridden method
        // reads or writes self instead.
        super();
        self = table;
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return The number of keys in this hashtable.
     */
    public synchronized int size()
    {
        // synchronized here locks this wrapper, while self's own methods lock self. Code holding
        // self directly does not contend for the wrapper's monitor.
        return self.size();
    }

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return <code>true</code> if this hashtable maps no keys to values; <code>false</code> otherwise.
     */
    public synchronized boolean isEmpty()
    {
        return self.isEmpty();
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return An enumeration of the keys in this hashtable.
     */
    public synchronized Enumeration keys()
    {
        return self.keys();
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     *
     * @return An enumeration of the values in this hashtable.
     */
    public synchronized Enumeration elements()
    {
        return self.elements();
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     *
     * @param obj A value to search for.
     * @return <code>true</code> if and only if some key maps to the <code>obj</code> argument in this hashtable;
     * <code>false</code> otherwise.
     * @throws NullPointerException If the value is <code>null</code>.
     */
    public synchronized boolean contains(final Object obj)
    {
        return self.contains(obj);
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     *
     * @param obj The value to search for.
     * @return <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     */
    public boolean containsValue(final Object obj)
    {
        // Not synchronized on this wrapper, so only self's own locking applies to this call.
        return self.containsValue(obj);
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param obj Possible key.
     * @return <code>true</code> if and only if the specified object is a key in this hashtable, as determined by the
     * <code>equals</code> method; <code>false</code> otherwise.
     */
    public synchronized boolean containsKey(final Object obj)
    {
        return self.containsKey(obj);
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param obj The key in the hashtable.
     * @return The value to which the key is mapped in this hashtable; <code>null</code> if the key is not mapped to any
     * value in this hashtable.
     */
    public synchronized Object get(final Object obj)
    {
        return self.get(obj);
    }

    /**
     * Maps the specified <code>key</code> to the specified <code>value</code> in this hashtable.
     *
     * @param key   The hashtable key.
     * @param value The value.
     * @return The previous value of the specified key in this hashtable, or <code>null</code> if it did not have one.
     */
    public synchronized Object put(final Object key, final Object value)
    {
        return self.put(key, value);
    }

    /**
     * Removes the key (and its corresponding value) from this hashtable.
     *
     * @param obj The key that needs to be removed.
     * @return The value to which the key had been mapped in this hashtable, or <code>null</code> if the key did not have
     * a mapping.
     */
    public synchronized Object remove(final Object obj)
    {
        return self.remove(obj);
    }

    /**
     * Copies all of the mappings from the specified map to this hashtable.
     *
     * @param map The mappings to be stored in this map.
     */
    public synchronized void putAll(final Map map)
    {
        self.putAll(map);
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear()
    {
        self.clear();
    }

    /**
     * Returns a string representation of this hashtable object in the form of a listed set of entries, enclosed in
     * braces and separated by the ASCII characters "<code>,&nbsp;</code>" (a comma followed by a space). Each entry
     * is rendered as the key, an equals sign <tt>=</tt>, and the associated element, where the <code>toString</code> method
     * is used to convert the key and element to strings.
     *
     * @return A string representation of this hashtable's entries.
     */
    public synchronized String toString()
    {
        return self.toString();
    }

    @NotNull
    public Set keySet()
    {
        // The returned view belongs to self, so removals through it change self, and the inherited
        // empty table is never seen.
        return self.keySet();
    }

    @NotNull
    @Override
    public Set entrySet()
    {
        return self.entrySet();
    }

    @NotNull
    public Collection values()
    {
        return self.values();
    }

    /*
     * Hashtable's own default methods and clone work on its table, not on the shared one.
     */
    public synchronized Object getOrDefault(final Object key, final Object defaultValue)
    {
        return self.getOrDefault(key, defaultValue);
    }

    public synchronized Object putIfAbsent(final Object key, final Object value)
    {
        return self.putIfAbsent(key, value);
    }

    public synchronized boolean remove(final Object key, final Object value)
    {
        return self.remove(key, value);
    }

    public synchronized boolean replace(final Object key, final Object oldValue, final Object newValue)
    {
        return self.replace(key, oldValue, newValue);
    }

    public synchronized Object replace(final Object key, final Object value)
    {
        return self.replace(key, value);
    }

    public synchronized Object computeIfAbsent(final Object key, final Function mappingFunction)
    {
        return self.computeIfAbsent(key, mappingFunction);
    }

    public synchronized Object computeIfPresent(final Object key, final BiFunction remappingFunction)
    {
        return self.computeIfPresent(key, remappingFunction);
    }

    public synchronized Object compute(final Object key, final BiFunction remappingFunction)
    {
        return self.compute(key, remappingFunction);
    }

    public synchronized Object merge(final Object key, final Object value, final BiFunction remappingFunction)
    {
        return self.merge(key, value, remappingFunction);
    }

    public synchronized void forEach(final BiConsumer action)
    {
        self.forEach(action);
    }

    public synchronized void replaceAll(final BiFunction function)
    {
        self.replaceAll(function);
    }

    public synchronized Object clone()
    {
        // The copy is made by self, so it is not a SharedHashtable and no longer follows later
        // changes to self.
        return self.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Only another SharedHashtable can be equal to this one. A plain map with the same entries
        // is not.
        if (!(o instanceof SharedHashtable)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        SharedHashtable that = (SharedHashtable) o;
        // Objects.equal accepts a null self on either side without throwing.
        return Objects.equal(self, that.self);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two parts as equals, so two wrappers that are equal there over equal
        // tables also get equal hash codes.
        return Objects.hashCode(super.hashCode(), self);
    }
}

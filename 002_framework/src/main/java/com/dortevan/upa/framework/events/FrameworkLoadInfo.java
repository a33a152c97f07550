/*
 * Carries a load factor and a maximum item count as mutable long values.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;

/**
 * Encapsulates load information
 */
public class FrameworkLoadInfo
{
    private long loadFactor = 0;
    private long maxItems = 0;
    
    /**
     * Takes int values and widens them to long, so a value above Integer.MAX_VALUE can only be set
     * through the setters.
     */
    public FrameworkLoadInfo(int loadFactor, int maxItems)
    {
        this.loadFactor = loadFactor;
        this.maxItems = maxItems;
    }
    
    public long getLoadFactor()
    {
        return loadFactor;
    }
    
    public void setLoadFactor(long loadFactor)
    {
        this.loadFactor = loadFactor;
    }
    
    public long getMaxItems()
    {
        return maxItems;
    }
    
    public void setMaxItems(long maxItems)
    {
        this.maxItems = maxItems;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("loadFactor", loadFactor)
                .add("maxItems", maxItems)
                .toString();
    }
}

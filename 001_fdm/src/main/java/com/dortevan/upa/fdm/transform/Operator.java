package com.dortevan.upa.fdm.transform;

/**
 * Used to add conditions to an object.
 */
public interface Operator
{
    public abstract void addCondition(Condition condition);
}

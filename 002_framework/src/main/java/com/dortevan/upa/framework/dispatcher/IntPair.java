/*
 * Immutable pair of an int and an object of any type, with value-based equals and hashCode, so it
 * can serve as a hash map key.
 */
package com.dortevan.upa.framework.dispatcher;

public class IntPair<Y> {

    public final int first;
    public final Y second;

    public IntPair(int x, Y y) {
        first = x;
        second = y;
    }


    @Override
    public int hashCode() {
        // Adds the int to the second value's hash, so pairs that are equal always share a hash.
        return first + second.hashCode();
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject)
            return true;

        if (!(anObject instanceof IntPair))
            return false;

        final IntPair other = (IntPair) anObject;
        return first == other.first && second.equals(other.second);
    }


}

package com.dortevan.upa.fdm.utils;

/**
 * Immutable pair of two values; either may be null.
 *
 * @param <X> type of the first value
 * @param <Y> type of the second value
 */
public class Tuple<X, Y>
{
    public final X first;
    public final Y second;

    /**
     * Creates a pair.
     *
     * @param first the first value
     * @param second the second value
     */
    public Tuple(X first, Y second)
    {
        this.first = first;
        this.second = second;
    }
}

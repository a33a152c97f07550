/*
 * Bounded pool that starts empty, so objects must first be put in with returnObject before
 * getObject, which waits on the queue, can hand any out.
 */
package com.dortevan.upa.fdm.utils;

import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadSafeObjectPool<E>
{

    private final LinkedBlockingQueue<E> pool;

    public ThreadSafeObjectPool(int capacity)
    {
        pool = new LinkedBlockingQueue<E>(capacity);

    }

    // Blocks until an object is available; empty if interrupted while waiting.
    public Optional<E> getObject()
    {
        E object;
        try
        {
            object = pool.take();
        }
        catch (InterruptedException ie)
        {
            // Restores the interrupt flag cleared by take, so callers can still detect the
            // interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }

        return Optional.ofNullable(object);
    }

    public void returnObject(E object)
    {

        // add throws IllegalStateException once capacity entries are held, and
        // NullPointerException for null.
        pool.add(object);
    }

}

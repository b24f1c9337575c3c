package com.dravivik.util.collect;

/**
 * Set of primitive int values.
 */
public interface IntSet
{
    /**
     * True only if the value was added earlier.
     */
    boolean contains(int value);

    /**
     * Returns false if the value was already in the set.
     */
    boolean add(int value);
}

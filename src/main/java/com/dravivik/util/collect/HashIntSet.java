/*
 * Boxes each int into a java.util.HashSet, so add returns false for a value already present.
 */
package com.dravivik.util.collect;

import java.util.HashSet;

/**
 * IntSet kept in a hash set.
 */
public class HashIntSet implements IntSet
{
    private HashSet<Integer> values;

    public HashIntSet(int initialCapacity)
    {
        values = new HashSet<Integer>(initialCapacity);
    }

    @Override
    public boolean contains(int value)
    {
        return values.contains(value);
    }

    @Override
    public boolean add(int value)
    {
        return values.add(value);
    }
}

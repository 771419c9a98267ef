/*
 * Ordered pair of Long ids used as a RouteCache key. Equality and hash compare both fields through
 * Objects, so null fields are allowed and (1, 2) differs from (2, 1).
 */
package com.draradex.urbancanyon.lib.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * An ordered pair of ids; a cache key.
 */
public final class NodePair implements Serializable
{
    public final Long first;
    public final Long last;

    public NodePair(Long first, Long last)
    {
        this.first = first;
        this.last = last;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof NodePair)
            return Objects.equals(first, ((NodePair) o).first) && Objects.equals(last, ((NodePair) o).last);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, last);
    }
}

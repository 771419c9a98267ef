package com.draradex.urbancanyon.lib.model;

/**
 * Something with a bearing in radians.
 */
public interface Heading
{
    Double getBearing();
}

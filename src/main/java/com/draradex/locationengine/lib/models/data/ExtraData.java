/*
 * Named string value with nullable start index, end index and millisecond timestamp.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

public final class ExtraData implements Serializable {
    public String name;
    public String value;
    public Integer startIndex;
    public Integer endIndex;
    public Long timestampMs;
}

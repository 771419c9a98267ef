package com.draradex.locationengine.apklib.locationEngine.support;

/**
 * interface only, no behavior.
 */
public interface SupportMarker
{
}

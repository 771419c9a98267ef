/*
 * A Runnable that can also receive a location fix directly.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.models.data.LocationFix;

public interface NetworkLocationCallback extends Runnable {

    public void onLocation(LocationFix loc);
}

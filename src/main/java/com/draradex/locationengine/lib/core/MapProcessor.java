/*
 * Base for processors with start, stop and reset hooks: the no-argument start and stop pass a null
 * configuration, and reset stops before calling onReset.
 */
package com.draradex.locationengine.lib.core;

import java.util.Map;

public abstract class MapProcessor implements Resettable {

    protected abstract void onReset();

    protected abstract void onStart(Map configurationData);

    protected abstract void onStop(Map configurationData);

    @Override
    public void reset() {
        stop();
        onReset();

    }

    public void start() {
        start(null);
    }

    public void start(Map configurationData) {
        onStart(configurationData);
    }

    public void stop() {
        stop(null);
    }

    public void stop(Map configurationData) {
        onStop(configurationData);
    }

}

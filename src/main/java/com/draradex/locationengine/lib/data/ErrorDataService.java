package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.models.data.ErrorData;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service broadcasting error messages and throwables to its listeners.
 */
public final class ErrorDataService extends MapProcessor {

    /**
     * instance
     */
    public static ErrorDataService instance;

    /**
     * listeners
     */
    public Queue listeners = new ConcurrentLinkedQueue<>();

    /**
     * Returns a singleton instance.
     */
    public static ErrorDataService getInstance() {

        if (instance != null) {

            return instance;
        }

        // The instance is created on first call and kept. onReset does not clear it.
        return instance = new ErrorDataService();
    }

    /**
     * Broadcast the received error to all the listeners.
     */
    private void dispatchError(ErrorData errorData) {


        final Queue listeners = this.listeners;

        // After onReset, every report returns here.
        if (listeners == null) {

            return;
        }

        /*
         * broadcast the entire error data to the listeners
         */

        synchronized (listeners) {

            Iterator iterator = listeners.iterator();

            // A listener that throws is logged and the remaining listeners are still notified.
            while (iterator.hasNext()) {
                try {

                    ErrorListener listener = (ErrorListener) iterator.next();
                    listener.onError(errorData);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    ErrorLogger.log("ErrorDataService", ex);
                }
            }
        }

    }

    /**
     * Called when an Error message needs to be passed.
     */
    public final void reportMessage(String message) {

        final Queue listeners = this.listeners;
        if (listeners == null) {

            return;
        }

        synchronized (listeners) {

            /*
             * only when there are listeners
             */

            if (listeners.peek() == null) {

                // No ErrorData is built when nobody listens.
                return;
            }

            ErrorData errorData = new ErrorData();

            errorData.message = message;


            // dispatchError takes this same lock again, which Java's reentrant monitors allow.
            dispatchError(errorData);

        }
    }

    /**
     * Called when an actual Throwable is received.
     */
    public final void reportError(Throwable error) {

        final Queue listeners = this.listeners;
        if (listeners == null) {

            return;
        }

        synchronized (listeners) {

            /*
             * only when there are listeners
             */

            if (listeners.peek() == null) {

                // No ErrorData is built when nobody listens.
                return;
            }

            ErrorData errorData = new ErrorData(error);

            dispatchError(errorData);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onReset() {

        if (listeners != null) {

            // Clearing and then nulling makes later reportMessage and reportError calls return
            // early.
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onStart(Map parameters) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onStop(Map parameters) {
    }

    /**
     * Error listener.
     */
    public interface ErrorListener {

        /**
         * Called when an error occurs.
         */
        void onError(ErrorData errorData);
    }
}

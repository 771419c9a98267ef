package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Resettable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A cache of thread safe objects that can be used to post messages [as Runnables] to a background thread.
 * Similar to an android Handler except only a handleMessage(int what, Object obj) method is executed
 */
public abstract class MessageHandler implements Resettable {

    DurableThreadPool pool;
    /**
     * Idle Message objects waiting for reuse. Reset sets this to null, and after that post and
     * recycle do nothing.
     */
    Queue messages = new ConcurrentLinkedQueue();

    /**
     * Constructs an instance that runs on the thread pool registered under the given name.
     * @param poolName, the name of the pool to get.
     */
    public MessageHandler(String poolName) {
        // ThreadPoolRegistry.instance must be set before any handler is built. Handlers with the
        // same pool name share one pool, and a new pool is made if the registered one was reset.
        this.pool = ThreadPoolRegistry.instance.getThreadPool(poolName);
    }

    @Override
    public final void reset() {
        // The pool is reset before the idle messages are cleared, so its pending tasks are
        // cancelled first.
        final DurableThreadPool pool = this.pool;
        if (pool != null) {
            pool.reset();
            this.pool = null;
        }

        final Queue messages = this.messages;
        if (messages != null) {
            synchronized (messages) {
                for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
                    ((Message) iterator.next()).reset();
                    iterator.remove();
                }
            }
            this.messages = null;
        }

        // onClose runs on every reset, even when the pool and queue were already null.
        onClose();
    }

    /**
     * Callback used to implement close of the MessageHandler.
     * Called at the end of every reset.
     */
    protected abstract void onClose();

    /**
     * Callback used implement the posted message.
     * @param what, a message code chosen by the implementation
     * @param obj, a reference that can represent anything.
     */
    protected abstract void handleMessage(int what, Object obj);

    /**
     * A reusable Runnable carrying one what/obj pair. After each run it goes back to its handler's
     * queue, with what set to -1 and obj cleared.
     */
    final static class Message implements Resettable, Runnable {

        MessageHandler handler;
        int what = -1;
        Object obj;

        Message(MessageHandler handler) {
            this.handler = handler;
        }

        @Override
        public final void reset() {
            this.handler = null;
            this.obj = null;
        }

        /**
         * Returns this message to the handler's queue for reuse.
         */
        private void recycle() {
            final MessageHandler handler = this.handler;
            Queue messages = null;
            if (handler != null) {
                messages = handler.messages;
            }
            if (messages != null) {
                this.what = -1;
                // Clearing obj keeps an idle message from holding the posted object.
                this.obj = null;
                messages.add(this);
            }
        }

        /**
         * Executes handler.handleMessage for this message.
         */
        @Override
        public final void run() {
            final MessageHandler handler = this.handler;
            if (handler != null) {
                try {
                    handler.handleMessage(this.what, this.obj);
                } finally {
                    recycle();// recycled after each invocation
                }
            }
        }
    }

    /**
     * Posts a message to the thread pool, reusing a recycled message when one is available.
     */
    public final synchronized void post(int what, Object obj) {
        // post is synchronized so no other post can empty the queue between peek and remove, which
        // would make remove throw.
        final Queue messages = this.messages;
        final DurableThreadPool pool = this.pool;
        if (messages != null && pool != null) {
            Message message = null;
            if (messages.peek() != null) {
                message = (Message) messages.remove();
            } else {
                message = new Message(this);
            }
            message.what = what;
            message.obj = obj;
            // If the pool is suspended, execute drops the message and it is not returned to the
            // queue.
            pool.execute(message);
        }
    }
}

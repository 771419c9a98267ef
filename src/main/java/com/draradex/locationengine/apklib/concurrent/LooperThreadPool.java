/*
 * Runs each submitted Runnable on a Handler bound to one looper. It keeps a reference in the
 * shared DataService, keyed by the action name, for every task that is queued or running. submit
 * adds a reference and posts a message whose what is the Runnable's hash code, returning that code
 * as the cancel token. handleMessage runs the task and releases its reference, and cancel drops a
 * still-queued message and releases one reference instead. After reset, submit returns null and
 * nothing left in the queue runs.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.concurrent.TaskExecutor;
import com.draradex.locationengine.lib.data.DataService;

/**
 * Runs submitted tasks on a looper thread.
 */
public final class LooperThreadPool implements TaskExecutor {
    
    Context context;
    String action;
    /**
     * Holds a back-reference to this pool; reset clears it so a message already being dispatched
     * does nothing.
     */
    MessageHandler handler;
    DataService lockManager;

	public LooperThreadPool(Context context, String action) {
	    // Uses the calling thread's looper, so tasks run on whichever thread constructed the pool.
	    this(context, Looper.myLooper(), action);
	}

    public LooperThreadPool(Context context, Looper looper, String action) {
        this.context = context;
        this.action = action;
        this.handler = new MessageHandler(this, looper);
        this.lockManager = DataService.getInstance();
    }

    /**
     * The token is the Integer returned by submit. One reference is released per call that finds
     * the task still queued, matching the one taken in submit; a task that ran released its own.
     */
    @Override
    public void cancel(Object token) {
        MessageHandler handler = this.handler;
        DataService lockManager = this.lockManager;
        String action = this.action;

        if ((handler != null) && (lockManager != null) && (action != null) && handler.hasMessages((Integer)token)) {
            try {
                handler.removeMessages((Integer)token);
            } finally {
                lockManager.removeReference(action);
            }
        }
    }

    @Override
    public void reset() {
        this.context = null;
        this.action = null;

        if (this.handler != null) {
            // Drops every queued message first, so no submitted task runs after reset.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.owner = null;
            this.handler = null;
        }

        this.lockManager = null;
    }

    @Override
    public Object submit(Runnable command) {
        DataService lockManager = this.lockManager;
        String action = this.action;
        MessageHandler handler = this.handler;

        // Once reset has nulled any of these, submit queues nothing and returns null, which is not
        // a usable cancel token.
        if ((lockManager != null) && (action != null) && (handler != null)) {
            // keep track of scheduled messages
            lockManager.addReference(action);

            // make the message pending
            Message message = Message.obtain();
            // The token is the Runnable's hash code, so submitting the same Runnable twice gives
            // both messages one token, and removeMessages in cancel removes every queued message
            // carrying it.
            message.what = command.hashCode();
            message.obj = command;

            // Always enqueued, never run inline, even when submit is called on the looper's own
            // thread.
            handler.sendMessage(message);

            // return token
            return message.what;
        }

        return null;
    }
    
    final static class MessageHandler extends Handler {
        LooperThreadPool owner;
        
        MessageHandler(LooperThreadPool owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }
        
        @Override
        public void handleMessage(Message msg) {
            LooperThreadPool owner = this.owner;
            DataService lockManager = (owner != null ? owner.lockManager : null);
            String action = (owner != null ? owner.action : null);
         
            // A message dispatched after reset is skipped, and no reference is released for it.
            if ((owner != null) && (lockManager != null) && (action != null)) {
                try {
                    ((Runnable)msg.obj).run();
                } finally {
                    // Released in finally, so a Runnable that throws still balances the reference
                    // taken in submit.
                    lockManager.removeReference(action);
                }
            }
        }
    }
}

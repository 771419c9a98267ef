package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.logging.ErrorLogger;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A service whose start, stop and reset calls are posted as messages and handled on its handler's
 * pool.
 */
public abstract class ManagedService extends MapProcessor {

	boolean sticky;
	String name;
	/**
	 * The pool name is the class name, the instance's identity hash and ":handler", so each instance
	 * has its own pool and its stop suspends no other instance's messages.
	 */
	ServiceHandler handler = new ServiceHandler(this);
	/**
	 * Set by stop and cleared by start, so a stop message that runs after a later start leaves the
	 * pool running.
	 */
	volatile boolean stopping;
	public Queue listeners = new ConcurrentLinkedQueue();

	/**
	 * onMessage <- post <- Runnable handleMessage(what, obj)
	 * 
	 * What = 
	 * ((1 << 31) - 2) -> start
	 * ((1 << 31) - 3) -> stop
	 * ((1 << 31) - 4) -> reset
	 * otherwise -> onMessage(what, obj)
	 * 
	 * obj can be a Map of options
	 */
	static final class ServiceHandler extends MessageHandler {

		ManagedService owner;

		ServiceHandler(ManagedService owner) {
			super(owner.getClass().getName() + "@" + System.identityHashCode(owner) + ":handler");
			this.owner = owner;
		}

		@Override
		public final void onClose() {
			this.owner = null;
		}

		@Override
		public final void handleMessage(int what, Object obj) {
			ManagedService owner = this.owner;
			if (owner == null) {
				return;
			}
			// The reserved codes wrap around: (1 << 31) - 2 is 2147483646, -3 is 2147483645, and
			// -4 is 2147483644.
			switch (what) {
			case ((1 << 31) - 3)://stop
				MessageHandler handler = owner.handler;
				if (handler != null) {
					owner.onStop((Map) obj);
					// Listeners get false after a stop and true after a start.
					owner.notifyListeners(false);

					DurableThreadPool pool = handler.pool;
					// Suspending cancels every pending task in this instance's pool, including messages
					// posted after this stop, unless start was called since.
					if (!owner.sticky && owner.stopping && pool != null) {//instead of shutting down, suspend execution
						pool.suspend();
					}
				}
				return;
			// After reset the handler is null, so post, start, stop and reset do nothing.
			case ((1 << 31) - 4)://reset
				owner.onStop(null);
				owner.notifyListeners(false);

				owner.name = null;

				Queue listeners = owner.listeners;
				if (listeners != null) {
					listeners.clear();
					owner.listeners = null;
				}

				handler = owner.handler;
				if (handler != null) {
					// handler.reset calls onClose, which clears owner.
					handler.reset();
					owner.handler = null;
				}

				owner.onReset();
				return;
			case ((1 << 31) - 2)://start
				owner.onStart((Map) obj);
				owner.notifyListeners(true);
				return;
			default:
				owner.onMessage(what, obj);
				return;
			}
		}
	}

	public interface CompletionListener {
		void onCompleted(boolean success);
	}
	
	public ManagedService(String name) {
		this(name, false);
	}
	
	public ManagedService(String name, boolean sticky) {
		this.name = name;
		this.sticky = sticky;
	}

	protected void onMessage(int what, Object obj) {}
	
	public final void post(int what, Object obj) {
		MessageHandler handler = this.handler;
		if (handler != null) {
			handler.post(what, obj);
		}
	}

	@Override
	public final void start() {
		this.start(null);
	}
	
	@Override
	public final void start(Map options) {
		MessageHandler handler = this.handler;
		if (handler != null) {
			stopping = false;
			DurableThreadPool pool = handler.pool;
			// The pool must be resumed first. While it is suspended, obtainRunnable returns null
			// and the start message is dropped.
			if (!sticky && pool != null) {//resume execution before starting
				pool.resume();
			}
			handler.post(((1 << 31) - 2), options);
		}
	}

	@Override
	public final void stop() {
		this.stop(null);
	}
	
	@Override
	public final void stop(Map options) {
		MessageHandler handler = this.handler;
		if (handler != null) {
			stopping = true;
			handler.post(((1 << 31) - 3), options);
		}
	}

	@Override
	public final void reset() {
		MessageHandler handler = this.handler;
		if (handler != null) {
			handler.post(((1 << 31) - 4), null);
		}
	}

	final void notifyListeners(boolean success) {
		Queue listeners = this.listeners;
		if (listeners != null) {
			// Each listener's exception is logged, so the remaining listeners are still notified.
			synchronized (listeners) {
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					try {
						((ManagedService.CompletionListener) iterator.next()).onCompleted(success);
					} catch (Exception exc) {
						exc.printStackTrace();
						ErrorLogger.logException(name, exc);
					}
				}
			}
		}
	}
}

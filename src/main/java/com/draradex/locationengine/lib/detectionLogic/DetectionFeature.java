package com.draradex.locationengine.lib.detectionLogic;

import com.draradex.locationengine.lib.concurrent.DurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.Resettable;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Features talk to each other by posting messages. Each feature runs incoming messages on its own
 * pool and keeps finished MessageTask objects in messageQueue for reuse.
 */
public abstract class DetectionFeature implements Resettable {

	/**
	 * Holds idle, reusable tasks, not pending messages.
	 */
	Queue messageQueue;
	
	public DetectionFeature consumer;
	public DetectionEvent consumerEvent;
	DurableThreadPool messageThreadPool;
	
	// ////////////////////////////////////////////////////////////////////////
	// Constructors.
	// ////////////////////////////////////////////////////////////////////////

	public DetectionFeature() {
		
		messageQueue = new ConcurrentLinkedQueue();
		
		// The pool name is built from the concrete class name, so instances of the same subclass
		// ask the registry for the same pool.
		messageThreadPool = ThreadPoolRegistry.instance.getThreadPool(getClass().getName() + ":messageQueueThreadPool");
	}
	

	// ////////////////////////////////////////////////////////////////////////
	// Methods.
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final void reset() {

		// After reset, postMessage drops every message because the queue and pool are null. The
		// pool is only dropped, not reset: other features of this class share it.
		consumer = null;
		consumerEvent = null;
		
		messageThreadPool = null;
		
		if(messageQueue != null) {
			
			synchronized (messageQueue) {
				
				Iterator iterator = messageQueue.iterator();
				while (iterator.hasNext()) {
					
					// Each idle task is reset so it stops referring to this feature.
					MessageTask task = (MessageTask) iterator.next();
					task.reset();					
					iterator.remove();
				}
			}
			messageQueue = null;
		}
		
		onRelease();
	}

	protected abstract void onRelease();

	/**
	 * Provide an Event logic implementation.
	 * 
	 * @param source
	 * @param event
	 * @param data
	 */
	protected abstract void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data);

	/**
	 * Provide an Event logic implementation.
	 * 
	 * @param source
	 * @param event
	 * @param data
	 */
	protected abstract void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data);

	/**
	 * Posts a message for this logic to process.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param event
	 *            The event.
	 * @param data
	 *            the message payload.
	 */
	public synchronized final void postMessage(DetectionFeature source, DetectionEvent event, Object data) {

		// The method is synchronized so another poster cannot empty the queue between peek and
		// remove. An empty queue makes remove throw.
		Queue queue = messageQueue;
		DurableThreadPool pool = messageThreadPool;

		if (queue != null && pool != null) {

			MessageTask task = null;
			
			// reuse a finished task if one is available
			if (queue.peek() != null)
				task = (MessageTask) queue.remove();
			else
				task = new MessageTask(this);

			// source is the sender. The receiver is the task's owner.
			task.source = source;
			task.event = event;
			task.payload = data;

			pool.execute(task);
		}		
	}

	/**
	 * Dispatches an event to this feature: to onEventDisabled while a consumer is set, otherwise to onEventEnabled.
	 * @param source
	 * @param event
	 * @param data
	 */
	protected void dispatchEvent(DetectionFeature source, DetectionEvent event, Object data) {		
		
		// While a consumer is set, the stored consumer is passed as the source and the sender
		// argument is ignored. The event passed on is the parameter, not the field.
		if (consumer != null && this.consumerEvent != null) {
			
			onEventDisabled(consumer, event, data);
			return;
		}
			
		onEventEnabled(source, event, data);
	}

	/**
	 * Notifies the predefined consumer
	 */
	public final void notifyConsumer() {
		
		sendToConsumer(consumer, consumerEvent, null);
		
	}

	/**
	 * Notifies the predefined consumer with the specified data.
	 * @param data
	 */
	public final void notifyConsumerWith(Object data) {
		
		sendToConsumer(consumer, consumerEvent, data);
	}
	
	/**
	 * @param targetLogic
	 * @param targetEvent
	 * @param data
	 */
	public final void sendToConsumer(DetectionFeature targetLogic, DetectionEvent targetEvent, Object data){
		
		// A null target or event drops the message. After setConsumer(null, null), notifyConsumer
		// does nothing.
		if(targetLogic != null && targetEvent != null){
			
			targetLogic.postMessage(this, targetEvent, data);
		}
	}
	

	/**
	 * Sets a consumer for this logic
	 * 
	 * @param consumer
	 * @param consumerEvent
	 */
	public final void setConsumer(DetectionFeature consumer, DetectionEvent consumerEvent) {
		
		this.consumer = consumer;
		this.consumerEvent = consumerEvent;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Internal Classes.
	// //////////////////////////////////////////////////////////////////////////

	static final class MessageTask implements Resettable, Runnable {

		DetectionFeature owner;
		DetectionFeature source;
		DetectionEvent event;
		Object payload;

		MessageTask(DetectionFeature owner) {

			this.owner = owner;
		}

		@Override
		public final void reset() {

			owner = null;
			source = null;
			event = null;
			payload = null;
		}

		@Override
		public final void run() {

			// Fields are copied to locals because reset can null them at any time. A reset task
			// never dispatches.
			DetectionFeature feature = owner;
			DetectionFeature sender = source;
			DetectionEvent event = this.event;

			if (feature == null || sender == null || event == null) {
				return;
			}

			feature.dispatchEvent(sender, event, payload);
			
			// owner is read again after dispatch. If reset ran meanwhile, the task is not returned
			// for reuse.
			Queue queue = (feature = owner) != null ? feature.messageQueue : null;

			// hand the task back to the owner's queue for reuse
			if (queue != null) {

				// Cleared so that idle tasks do not hold on to payloads.
				source = null;
				this.event = null;
				payload = null;

				queue.add(MessageTask.this);
			}
		}
	}

}

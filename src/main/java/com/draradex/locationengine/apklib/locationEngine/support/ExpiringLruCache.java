package com.draradex.locationengine.apklib.locationEngine.support;

import com.draradex.locationengine.lib.concurrent.DurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A resource cache.
 */
public class ExpiringLruCache
{
	// ==================================================
	
	/**
	 * A cached object.
	 */
    static final class CacheEntry
    {
    	// ==================================================

    	/**
    	 * The cached object.
    	 */
        Object value;
        
        /**
         * The time when the cached object was last used.
         */
        long timestamp;
    }

    // ==================================================
    
    /**
     * A human-readable name.  Used to name the purge thread pool.
     */
    final String cacheName;

    /**
     * The maximum size of the cache.  When this number is reached, the
     * first item is removed.
     */
    final int maxSize;
    
    /**
     * The time until a cached item expires, in milliseconds.
     */
    final long expiryMillis;
    
    /**
     * When set, the cache neither purges nor evicts.
     */
    AtomicInteger burstFlag = new AtomicInteger(0);

    /**
     * The time when objects were last expired.
     */
    AtomicLong lastPurgeTime = new AtomicLong(TimeUtils.getTimeMillis());

    /**
     * The thread pool where cache purges are executed.
     */
    DurableThreadPool purgeExecutor;

    /**
     * The linked hash map with access ordering.
     */
	Map entries;
	
	/**
	 * A task which purges expired resources.
	 */
    Runnable purgeTask;
	
	// ==================================================

    /**
     * Creates an instance.
     * 
     * @param cacheName a human-readable name.  Also used when naming the thread pool.
     */
	public ExpiringLruCache(String cacheName)
	{
		this.cacheName = cacheName;
		this.maxSize = 2500;
		// 24000 ms: an entry unused for more than 24 seconds counts as expired.
		this.expiryMillis = 24000L;

		purgeExecutor = ThreadPoolRegistry.instance.getThreadPool(this.cacheName + "PurgeThreadPool");

		// the access-order iterator means get() counts as an update in terms of the iterator sequence
		entries = Collections.synchronizedMap(new LinkedHashMap(0, 0.75f, true));

		// Walks entries from least to most recently accessed, removing expired ones.
		purgeTask = new Runnable()
		{
			@Override
			public void run()
			{
				Map localEntries = entries;
				
				if (localEntries == null)
				{
					return;
				}
				
				Collection values = localEntries.values();
				
				long currentTime = TimeUtils.getTimeMillis();

    			int purgeCount = 0;
				
				// Iterating a view of a synchronized map needs the map's own lock held.
				synchronized (localEntries)
				{
					for (Iterator i = values.iterator(); i.hasNext();)
					{
						CacheEntry cacheEntry = (CacheEntry)i.next();
						
						// Stopping early is valid because get() and put() both refresh the
						// timestamp through the map's get, which moves the entry to the tail, so
						// iteration order matches timestamp order.
						if ((currentTime - cacheEntry.timestamp) <= expiryMillis)
						{
							// if one entry doesn't need to be purged, e.g. hasn't expired, none of the following will as it's an access-order iterator
							break;
						}
						
						i.remove();
						
						purgeCount++;
					}
				}
			}
		};
	}
	
	// ==================================================
	// Public API.
    // ==================================================

	/**
	 * Sets the burst flag.
	 * 
	 * @param burstFlag whether to suspend purging
	 */
	public final synchronized void setBurstFlag(final boolean burstFlag)
	{
		AtomicInteger localFlag = this.burstFlag;

		if (localFlag == null)
		{
			return;
		}
		
		int value = burstFlag ? 1 : 0;
		
		// While 1, put neither evicts at maxSize nor schedules purges; a purge already queued
		// still runs.
		localFlag.set(value);
	}

	// ==================================================

    /**
     * Gets an object from the cache.
     * 
     * @param key the key to the object.
     * 
     * @return the object.
     */
	public final synchronized Object get(Object key)
	{
		Map entries = this.entries;
		
		if (entries == null)
		{
			return null;
		}
		
		// The map's get also moves this entry to the tail of the access order.
		CacheEntry cacheEntry = (CacheEntry)entries.get(key);

		if (cacheEntry == null)
		{
			return null;
		}

		// Refreshed together with the reordering above, keeping the purge's early stop correct.
		cacheEntry.timestamp = TimeUtils.getTimeMillis();
		
		return cacheEntry.value;
	}
	
    /**
     * Puts an object in the cache.  When the cache reaches its size, the first item is removed.
     * 
     * @param key the key to the object.
     * @param value the object.
     */
	public final synchronized void put(Object key, Object value)
	{
		Map entries = this.entries;
		AtomicInteger burstFlag = this.burstFlag;
		AtomicLong lastPurgeTime = this.lastPurgeTime;
		DurableThreadPool purgeExecutor = this.purgeExecutor;
		Runnable purgeTask = this.purgeTask;

		// If any field has been cleared, put silently stores nothing.
		if (entries == null || burstFlag == null || lastPurgeTime == null || purgeExecutor == null || purgeTask == null)
		{
			return;
		}

		CacheEntry cacheEntry = (CacheEntry)entries.get(key);

		if (cacheEntry == null)
		{
			// Eviction happens only when adding a new key; with the burst flag set the cache can
			// grow past maxSize.
			if (entries.size() >= maxSize && burstFlag.get() == 0)
			{
				// get the first key
				Set keys = entries.keySet();
				
				synchronized (entries)
				{
					// The head of the access order is the least recently used entry; only that one
					// is removed.
					for (Iterator i = keys.iterator(); i.hasNext();)
					{
						Object firstKey = i.next();
						
						i.remove();
		    			
						break;
					}
				}
			}
			
			cacheEntry = new CacheEntry();
			// Stamped before it is visible, so a purge running now does not take it as expired.
			cacheEntry.timestamp = TimeUtils.getTimeMillis();
			
			entries.put(key, cacheEntry);
		}

		cacheEntry.value = value;
		
		long currentTime = TimeUtils.getTimeMillis();
		
		cacheEntry.timestamp = currentTime;
		
		// A purge is queued at most once per expiry interval, e.g. last purge at 10000 ms, a put
		// at 34001 ms queues one and resets the clock.
		if (((currentTime - lastPurgeTime.get()) > expiryMillis) && burstFlag.get() == 0)
		{
			// Reset before queuing so further puts in the same interval don't queue another purge.
			lastPurgeTime.set(currentTime);

			purgeExecutor.execute(purgeTask);
		}
	}
}

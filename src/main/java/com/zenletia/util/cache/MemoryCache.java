/*
 * Keeps values in memory in a LinkedHashMap ordered by access, and after each put() drops entries
 * from the least recently accessed end until the summed sizeof() cost fits the limit given to the
 * constructor.
 */
package com.zenletia.util.cache;

import com.zenletia.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MemoryCache stores values by key in memory, kept in access order.
 */
public class MemoryCache <K, V> implements Closeable {
	private final String LOG_TAG = "MemoryCache";
	
	private LinkedHashMap<K, V> cacheMap;
	private long cacheSizeLimit;
	private long size;
	
	public MemoryCache(long size) {
		cacheSizeLimit = size;
		// The third argument makes the map access-ordered, so get() moves an entry to the tail;
		// containsKey() in isCached() leaves the order alone.
		cacheMap = new LinkedHashMap<K, V>(0, 0.75f, true);
	}
	
	@Override
	public void close() throws IOException {
	}
	
	public synchronized boolean isCached(K key) {
		Log.d(LOG_TAG, "isCached() : key : " + key);
		return cacheMap.containsKey(key);
	}
	
	public synchronized V put(K key, V value) {
		Log.d(LOG_TAG, "put() key : " + key + ", value : " + value);
		V previous = cacheMap.put(key, value);
		if (previous != null) {
			size -= sizeof(key, previous);
		}
		size += sizeof(key, value);
		// Remove the least recently used entries, from the head of the access-ordered map.
		Iterator<Map.Entry<K, V>> it = cacheMap.entrySet().iterator();
		// With a limit of 2 and the default cost of 1, a third key makes size 3 and one pass drops
		// the head entry; a limit below one entry's cost also removes the entry just put.
		while (size > cacheSizeLimit && it.hasNext()) {
			Map.Entry<K, V> eldest = it.next();
			size -= sizeof(eldest.getKey(), eldest.getValue());
			it.remove();
		}
		return value;
	}
	
	public synchronized V get(K key) {
		Log.d(LOG_TAG, "get() : key : " + key);
		return cacheMap.get(key);
	}
	
	public synchronized void snapshot() {
		Log.d(LOG_TAG, "snapshot() is called...");
		Iterator<Map.Entry<K, V>> it = cacheMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<K, V> me = it.next();
			Log.d(LOG_TAG, "key : " + me.getKey() + ", value : " + me.getValue());
		}
	}
	
	/**
	 * Every entry costs 1, so the limit counts entries unless a subclass overrides this.
	 */
	protected long sizeof(K key, V value) {
		return 1;
	}
}

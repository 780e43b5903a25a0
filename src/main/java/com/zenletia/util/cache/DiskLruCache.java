package com.zenletia.util.cache;

import com.zenletia.util.FileUtil;
import com.zenletia.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * DiskLruCache implements On-disk cache operation with cache of files.
 * Placement scheme for cached files applys Least Recently Used (LRU) algorithm.
 */
public class DiskLruCache implements Closeable {
	private final String LOG_TAG = "DiskLruCache";
	
	/**
	 * 1024 * 1024 * 16 = 16,777,216 bytes, which still fits int arithmetic.
	 */
	private final long DEFAULT_CACHE_SIZE = 1024 * 1024 * 16;
	private final String HTTP_URI_PREFIX = "http";
	private final String EXTENSION=".cache";
	
	private long cacheSize = 0;
	private File cacheDir = null;
	// Map from cached source file path. (COULD BE NULL!)
	private Map<String, File> cacheMap;
	private Map<String, HitTime> hitTimeMap;
	private ArrayList<File> cachedWitoutKey;
	private PriorityQueue<HitTime> cacheHitTimeHeap;
	private MessageDigest digester;
	private OnCachedListener onCachedListener;
	
	/**
	 * Callback when cached file is actually placed.
	 *
	 */
	public interface OnCachedListener {
		/**
		 * 
		 * @param cacheKey Key that will be used to get cache from cache map.
		 * @param file File that was cached. The returned file is used.
		 * @return True if the returned cached file is actually used. False if not.
		 */
		public boolean onCacheFinished(String cacheKey, File file);
	}
	
	public DiskLruCache(String cacheDirPath) {
		init(cacheDirPath, DEFAULT_CACHE_SIZE, null);
	}
	
	public DiskLruCache(String cacheDirPath, long cacheSize) {
		init(cacheDirPath, cacheSize, null);
	}
	
	public DiskLruCache(String cacheDirPath, long cacheSize, OnCachedListener onCachedListener) {
		init(cacheDirPath, cacheSize, onCachedListener);
	}
	
	/**
	 * Common initialization method called from constructor.
	 * @param cacheDirPath
	 * @param cacheSize
	 */
	private void init(String cacheDirPath, long cacheSize, OnCachedListener onCachedListener) {
		// Log mode environment settings.
		Log.setEnvironment(Log.ENVIRONMENT.JAVA_CONSOLE);
		
		// OnCachedListener
		this.onCachedListener = onCachedListener;
		
		try {
			// Prepares message digest for cache key.
			digester = MessageDigest.getInstance("MD5");
		} catch(Exception e) {
			Log.e(LOG_TAG, "DiskLruCache instantiation failed due to exception : " + e.getMessage());
			return;
		}
		
		this.cacheSize = cacheSize;
		
		cacheDir = new File(cacheDirPath);
		if (!cacheDir.exists()) {
			// Make a new directory named as cacheDir.
			cacheDir.mkdirs();
		}
		
		// Loads cached files already exist. These files may not be listed on cacheMap.
		loadAlreadyCachedFiles();
		
		// These are created after loading, so loading only fills cachedWitoutKey. Files from
		// earlier runs have no key or hit time until get() claims them.
		cacheMap = new HashMap<String, File>();
		hitTimeMap= new HashMap<String, HitTime>();
		cacheHitTimeHeap = new PriorityQueue<HitTime>(10, HITTIME_COMPARATOR);
	}
	
	private void loadAlreadyCachedFiles() {
		// Load cached files and put them into cachedList
		cachedWitoutKey = new ArrayList<File>();
		for (File file : cacheDir.listFiles()) {
			String fileName = file.getName();
			// Everything in the cache directory without the extension is deleted, so the directory
			// must not hold other data.
			if (fileName.endsWith(EXTENSION)) {
				cachedWitoutKey.add(file);
			} else {
				//Delete files unnecessary.
				file.delete();
			}
		}
	}
	
	@Override
	public void close() throws IOException {
	}
	
	/**
	 * Record the time when the cache operation occurs to use with LRU replacement scheme.
	 * @param key
	 */
	private synchronized void recordHitTime(String key) {
		if (hitTimeMap.containsKey(key)) {
			// Replace with a new hit time.
			HitTime previousHitTime = hitTimeMap.get(key);
			// nanoTime values are only comparable within one JVM run and are never persisted,
			// which is why reloaded files start without hit times.
			HitTime newHitTime = new HitTime(key, System.nanoTime());
			// PriorityQueue does not reorder an element whose hit time changes, so the old HitTime
			// is taken out and a fresh one added. HitTime does not override equals, so removal
			// matches by identity: hitTimeMap must always hold the very instance that sits in the
			// heap.
			cacheHitTimeHeap.remove(previousHitTime);
			cacheHitTimeHeap.add(newHitTime);
			hitTimeMap.put(key, newHitTime);
		} else {
			// Put a new data.
			HitTime newHitTime = new HitTime(key, System.nanoTime());
			cacheHitTimeHeap.add(newHitTime);
			hitTimeMap.put(key, newHitTime);
		}
	}
	
	public synchronized void snapshotHitTime() {
		Log.d(LOG_TAG, "snapshotHitTime() is called...");
		// workHeap is used to print snapshot in order without destroying original info of cacheHitTimeHeap.
		Object[] array = cacheHitTimeHeap.toArray();
		PriorityQueue<HitTime> workHeap = new PriorityQueue<HitTime>(10, HITTIME_COMPARATOR);
		for (Object object : array) {
			// Polling from workHeap keep objects sorted by hit time.
			workHeap.add((HitTime) object);
		}
		while (!workHeap.isEmpty()) {
			Log.d(LOG_TAG, "HitTime : " + workHeap.poll());
		}
	}
	
	public synchronized void snapshotCachedFileWithoutKeys() {
		Log.d(LOG_TAG, "snapshotCachedFileWithoutKeys() is called...");
		for (File file : cachedWitoutKey) {
			Log.d(LOG_TAG, "file : " + file.getAbsolutePath());
		}
	}
	
	/**
	 * put() method only put the key-and-cache pair onto cacheMap. 
	 * This is to be used in the situation that the caller already does the cache operation on its own, 
	 * and just want to register the cache handle with the provided key to the DiskLruCache
	 * @param key 
	 * @param copyDelegate Delegate that copies the source into the cache and reports the source size.
	 * @return Cached file for http keys. Null otherwise or if something goes wrong.
	 */
	public synchronized File put(String key, FileCopyDelegate copyDelegate) {
		Log.d(LOG_TAG, "key : " + key + ", copyDelegate : " + copyDelegate);
		
		if (key == null || key.length() == 0 || copyDelegate == null) {
			return null;
		}
		
		File cachedFile = null;
		if (hasAvailableSpace(key, copyDelegate.getSourceSize())) {
			// Only http keys go through the delegate. Other keys are treated as file URIs and
			// copied by makeCacheFile, whose result is not returned here.
			if (key.toLowerCase().startsWith(HTTP_URI_PREFIX)) {
				cachedFile = copyDelegate.copy(this);
				if (cachedFile == null) {
					return null;
				}
				
				cacheMap.put(key, cachedFile);
				// Record hit time information for LRU replacement.
				cacheHitTimeHeap.remove(hitTimeMap.get(key));
				HitTime newHitTime = new HitTime(key, System.nanoTime());
				hitTimeMap.put(key, newHitTime);
				cacheHitTimeHeap.add(newHitTime);
			} else {
				makeCacheFile(key);
			}
		} else {
			Log.d(LOG_TAG, "get() : not enough space. LRU replacemance scheme runs.");
			// Eviction only frees room under cacheSize; free disk space is not checked again.
			if (secureDiskStorage(key, copyDelegate.getSourceSize())) {
				if (key.toLowerCase().startsWith(HTTP_URI_PREFIX)) {
					cachedFile = copyDelegate.copy(this);
					if (cachedFile == null) {
						return null;
					}
					
					cacheMap.put(key, cachedFile);
					// Record hit time information for LRU replacement.
					cacheHitTimeHeap.remove(hitTimeMap.get(key));
					HitTime newHitTime = new HitTime(key, System.nanoTime());
					hitTimeMap.put(key, newHitTime);
					cacheHitTimeHeap.add(newHitTime);
				} else {
					makeCacheFile(key);
				}
			} else {
				cachedFile = null;
			}
		}
		
		return cachedFile;
		
	}
	
	/**
	 * This method returns cached data if available. Cache-miss or cache-expired copies data of the source.
	 * @param key
	 * @return Null if the cached data is miss or something else goes wrong. Otherwise, the cache handle is returned.
	 */
	public synchronized File get(String key) {
		Log.d(LOG_TAG, "get() : key : " + key + ", #cacheMap : " + cacheMap.size());

		File file = null;
		if ((file = cacheMap.get(key)) != null) {
			// Cache hit!!!
			Log.d(LOG_TAG, "get() : cache hit!!! : key : " + key);
			recordHitTime(key);
			return file;
		} else if ((file = isAlreadyCachedWithoutKey(key)) != null) {
			// Cache hit!!! (succeeded to read the provided key.)
			Log.d(LOG_TAG, "get() : cache hit!!! : key : " + key);
			// Put this val to cachMap and issue a hit time. 
			cacheMap.put(key, file);
			HitTime newHitTime = new HitTime(key, System.nanoTime());
			hitTimeMap.put(key, newHitTime);
			cacheHitTimeHeap.add(newHitTime);
			// Dropped from the leftovers so it is not matched again or deleted first by
			// secureDiskStorage.
			cachedWitoutKey.remove(file);
			return file;
		} else {
			// Cache miss. This blocks until a new cache entry is created. 
			Log.d(LOG_TAG, "get() : cache miss!!! : key : " + key);
			if (key.toLowerCase().startsWith(HTTP_URI_PREFIX)) {
				// Http keys are cached by the caller through put() with a FileCopyDelegate.
				file = null;
			} else if (hasAvailableSpace(key, -1)) {
				// Make a new cache. The caller still gets null for this miss.
				file = makeCacheFile(key);
			} else {
				Log.d(LOG_TAG, "get() : not enough space. LRU replacemance scheme runs.");
				if (secureDiskStorage(key, -1)) {
					file = makeCacheFile(key);
				} else {
					file = null;
				}
			}
			return null;
		}
	}
	
	/**
	 * Check out if cached file identified by key.
	 * @param key Identifier of the cached file. 
	 * @return Cached file if the file is cached with the key. null if not.
	 */
	public synchronized File isCached(String key) {
		Log.d(LOG_TAG, "isCahced() : key : " + key);
		
		String cacheFilePath = null;
		if (key.toLowerCase().startsWith(HTTP_URI_PREFIX)) {
			// If key had scheme whose name is "http", this is an uri, so we need to convert to path string here.
			cacheFilePath = getCacheFileAbsolutePath(key);
		} else {
			// A non-http key must be an absolute URI that File accepts, such as a file URI.
			// URI.create and new File(URI) throw IllegalArgumentException otherwise.
			File file = new File(URI.create(key));
			cacheFilePath = getCacheFileAbsolutePath(file.getAbsolutePath());
		}
		
		// Leftovers are matched by hashed file name before the key map is consulted.
		for (File file : cachedWitoutKey) {
			if (file.getAbsolutePath().equals(cacheFilePath)) {
				return file;
			}
		}
		return cacheMap.get(key);
	}
	
	/**
	 * Find a file left in the cache directory without a key whose name matches the key.
	 * This is usually invoked by get() operation.
	 * @param key Identifier of the cached file. 
	 * @return Cached file if one matches the key. null if not.
	 */
	private File isAlreadyCachedWithoutKey(String key) {
		Log.d(LOG_TAG, "isAlreadyCached() : key : " + key);
		
		String cacheFilePath = null;
		if (key.toLowerCase().startsWith(HTTP_URI_PREFIX)) {
			// If key had scheme whose name is "http", this is an uri, so we need to convert to path string here.
			cacheFilePath = getCacheFileAbsolutePath(key);
		} else {
			File file = new File(URI.create(key));
			cacheFilePath = getCacheFileAbsolutePath(file.getAbsolutePath());
		}
		Log.d(LOG_TAG, "isAlreadyCached() : cacheFilePath : " + cacheFilePath);
		
		for (File file : cachedWitoutKey) {
			if (file.getAbsolutePath().equals(cacheFilePath)) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Make cache file on local disk.
	 * @param key URI of the source file. 
	 * @return Cached file if the file is cached with the key. null if not.
	 */
	private File makeCacheFile(String key) {
		File cachedFile = null;
		
		File file = new File(URI.create(key));
		try {
			cachedFile = getCachedFile(file.getAbsolutePath());
			// The copy comes before cacheMap.put, so an IOException leaves no entry or hit time
			// behind. The listener's answer is only logged.
			FileUtil.customBufferStreamCopy(file, cachedFile);
			cacheMap.put(key, cachedFile);
			// Record hit time information.
			recordHitTime(key);
			if (onCachedListener != null) {
				Log.d(LOG_TAG, "onCacheFinished() : " + onCachedListener.onCacheFinished(key, cachedFile));
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "get() : exception : " +e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "get() : exception : " +e.getMessage());
			return null;
		} 
		return cachedFile;
	}
	
	/**
	 * Convert pathString to cache filename with absolute path to the cache directory.
	 * @param path
	 * @return Return null if something goes wrong
	 */
	public String getCacheFileAbsolutePath(String path) {
		String cacheFilePath = null;
		try {
			// Must match getCachedFile exactly, since lookups compare absolute paths. An MD5 name
			// is 32 hex digits plus ".cache".
			cacheFilePath = cacheDir.getAbsoluteFile() + File.separator
					+ getHashCode(path) + EXTENSION;
		} catch (Exception e) {
			cacheFilePath = null;
		}
		return cacheFilePath;
	}
	
	/**
	 * Convert pathString to cache file with absolute path to the cache directory.
	 * @param path
	 * @return Return null if something goes wrong
	 */
	public File getCachedFile(String path) {
		File cachedFile = null;
		try {
			cachedFile = new File(cacheDir.getAbsoluteFile() + File.separator
					+ getHashCode(path) + EXTENSION);
		} catch (Exception e) {
			cachedFile = null;
		}
		return cachedFile;
	}
	
	/**
	 * Delete cached files when available storage is less than data requirement.
	 * @param key Identifier attached to the data
	 * @param size Data size required to keep cache alive
	 * @return True if the requirement could be achieved successfully
	 */
	private boolean secureDiskStorage(String key, long size) {
		Log.d(LOG_TAG, "secureDiskStorage() is called...");
		
		long valueSize = 0l;
		if (size == -1l) {
			File file = new File(URI.create(key));
			valueSize = file.length();
		} else {
			valueSize = size;
		}
		long currentCacheSize = FileUtil.getFolderSize(cacheDir);
		
		// Checked before any deletion, so an oversized value deletes nothing. With the 16 MiB
		// default, a 20 MiB value returns false at once.
		if (valueSize > cacheSize) {
			// Space larger than cacheSize can never be secured.
			return false;
		}
		
		if (cachedWitoutKey != null && cachedWitoutKey.size() > 0) {
			// Deleting files without keys takes priority, because most of these files are leftovers.
			// Deleting ones from tail makes this operation queue like.
			Log.d(LOG_TAG, "Starts to deleting cached files without keys");
			// Deleting from the tail removes by index order without shifting earlier elements.
			for (int i = cachedWitoutKey.size() - 1; i >= 0; i--) {
				File cachedFile = cachedWitoutKey.get(i);
				Log.d(LOG_TAG, "size : " + cachedFile.length() + ", file : " + cachedFile);
				// The length is read before delete(), because File.length() returns 0 once the
				// file is gone.
				currentCacheSize -= cachedFile.length();
				// !!!DELETE IT!!!
				cachedFile.delete();
				cachedWitoutKey.remove(cachedFile);
				if ((cacheSize - currentCacheSize) >= valueSize) {
					return true;
				}
			}
		}
		Log.d(LOG_TAG, "Starts to deleting cached files with keys");
		// A do-while, so reaching here always evicts at least one keyed entry, even when the
		// budget would already fit. Entries leave the heap through poll() and then leave both
		// maps, keeping the three structures in step.
		do {
			HitTime hitTime = null;
			if (!cacheHitTimeHeap.isEmpty()) {
				// Pick the most least recently cached element from cacheHitTimeHeap.
				hitTime = cacheHitTimeHeap.poll();
			} else {
				// No elements in cache. Just return false to terminate.
				return false;
			}
			
			File cachedFile = cacheMap.get(hitTime.getKey());
			Log.d(LOG_TAG, "size : " + cachedFile.length() + ", file : " + cachedFile);

			hitTimeMap.remove(hitTime.getKey());
			cacheMap.remove(hitTime.getKey());
			// Same order as for leftovers: the length is taken before the delete so the budget is
			// really reduced.
			currentCacheSize -= cachedFile.length();
			// !!!DELETE IT!!!
			cachedFile.delete();
		} while ((cacheSize - currentCacheSize) < valueSize);
		
		return true;
	}
	
	/**
	 * Function to create hash code string
	 * @param message Identifier string which must be converted.
	 * @return Hash code as a string.
	 * @throws UnsupportedEncodingException
	 */
	private String getHashCode(String message) throws UnsupportedEncodingException {
		byte[] hash = null;
		try {
			// digest() resets the digester afterwards, so the shared instance can be reused.
			hash = digester.digest(message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(2 * hash.length);
		for (byte b : hash) {
			// Masking turns a byte of -1 into 255, giving "ff". A byte of 10 gives "0a", so every
			// byte is exactly two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	/**
	 * Evaluate if there are rooms to put data.
	 * @param key Identifier used for this cache entry. Used to find the source file when size is -1.
	 * @param size Size of the value to be put. Pass -1 for auto mode-Get value size with key.
	 * @return True if the DiskLruCache has rooms for put. False if not.
	 */
	private boolean hasAvailableSpace(String key, long size) {
		Log.d(LOG_TAG, "hasAvailableSpace() : " + "key : " + key);
		
		long freeSpace = cacheDir.getFreeSpace();
		
		long valueSize = 0l;
		if (size == -1l) {
			File file = new File(URI.create(key));
			valueSize = file.length();
		} else {
			valueSize = size;
		}
		
		long currentCacheSize = FileUtil.getFolderSize(cacheDir);
		Log.d(LOG_TAG, "hasAvailableSpace() : freeSpace : " + freeSpace + ", valueSize : " + valueSize
				+ ", currentCacheSize : " + currentCacheSize);
		// Both limits must hold: the cache budget and real free disk space. With cacheSize 16 MiB,
		// 15 MiB in use and a 2 MiB value, this is false even on an empty disk.
		if (((cacheSize - currentCacheSize) >= valueSize) && (freeSpace >= valueSize)) return true;
		
		return false;
	}
	
	/**
	 * snapshot method get cache image as they are.
	 */
	public final synchronized void snapshot() {
		Log.d(LOG_TAG, "snapshot() is called...");
		if (cacheMap != null) {
			Iterator<Map.Entry<String, File>> it = cacheMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, File> me = it.next();
				System.out.println(String.format("key : %s, value : %s", me.getKey(), me.getValue().getAbsolutePath()));
			}
		}
	}
	
	/**
	 * Get number of entries stored.
	 * @return Number of entries in the cache map.
	 */
	public final int size() {
		return cacheMap.size();
	}
	
	/**
	 * FileCopyDelegate must be implemented when the caller needs only its own cache map.
	 */
	public interface FileCopyDelegate {
		public File copy(DiskLruCache diskLruCache);
		public long getSourceSize();
	}
	
	private class HitTime {
		private String key;
		private long hitTime;
		
		public HitTime(String key, long hitTime) {
			this.key = key;
			this.hitTime = hitTime;
		}
		
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public long getHitTime() {
			return hitTime;
		}

		public void setHitTime(long hitTime) {
			this.hitTime = hitTime;
		}

		@Override
		public String toString() {
			StringBuilder stBuilder = new StringBuilder();
			stBuilder.append("key : " + this.key);
			stBuilder.append(", hitTime : " + this.hitTime);
			return stBuilder.toString();
		}
	}
	
	public Comparator<HitTime> HITTIME_COMPARATOR = new Comparator<HitTime>() {
		
		@Override
		public int compare(HitTime e1, HitTime e2) {
			long hitTime1 = e1.getHitTime();
			long hitTime2 = e2.getHitTime();
			if (hitTime1 == hitTime2) {
				return 0;
			} else {
				// Compared explicitly rather than by subtracting, which could overflow for
				// far-apart nanoTime values. Equal times give 0, leaving their order in the heap
				// unspecified.
				return hitTime1 > hitTime2 ? 1 : -1;
			}
		}
	};
}

/*
 * Exercises DiskLruCache on a real file system. The first three tests use cache and data folders
 * under the working directory and only log what happens. The rest write their own sources into a
 * JUnit temporary folder and assert copying on a miss, LRU eviction, adoption of files left by an
 * earlier instance, and http keys registered through put() with a FileCopyDelegate.
 */
package com.zenletia.util.cache;

import com.zenletia.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
	private final String LOG_TAG = "DiskLruCacheTest";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Write a source file of the given size, with bytes 0, 1, 2, ..., into the test's folder.
	 */
	private File writeSource(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) i;
		}
		File source = new File(folder.getRoot(), name);
		Files.write(source.toPath(), bytes);
		return source;
	}
	
	/**
	 * Each test gets its own cache directory, which the constructor creates, so no stray files
	 * count against the limit or turn up as leftovers.
	 */
	private String cacheDirPath() {
		return new File(folder.getRoot(), "cache").getAbsolutePath();
	}
	
	@Test
	public void testCreateDiskCache() {
		Log.d(LOG_TAG, "testCreateDiskCache() is called...");
		
		DiskLruCache diskCache = new DiskLruCache("." + File.separator + "cache" + File.separator);
		Assert.assertNotNull("testCreateDiskCache() : diskCache is null", diskCache);
	}
	
	@Test
	public void testLRUReplacement() {
		Log.d(LOG_TAG, "testLRUReplacement() is called...");
		String filePrefix = "." + File.separator + "data" + File.separator;
		String[] sourceFileArray = new String[] {"recruit.docx", "recruit1.doc", "traddle.xcf", "picture1.png", "picture2.png", "picture3.png", "text.txt"};

		// With a 1048576-byte limit each get() either copies on a miss or evicts older entries;
		// nothing is asserted, so the result shows only in the logged snapshots.
		DiskLruCache diskCache = new DiskLruCache("." + File.separator + "cache" + File.separator, 1024 * 1024);
		diskCache.snapshotCachedFileWithoutKeys();
		
		diskCache.get(new File(filePrefix + sourceFileArray[1]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[2]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[0]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[5]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[3]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[4]).toURI().toString());
		
		diskCache.get(new File(filePrefix + sourceFileArray[1]).toURI().toString());
		diskCache.get(new File(filePrefix + sourceFileArray[0]).toURI().toString());
		
		diskCache.get(new File(filePrefix + sourceFileArray[6]).toURI().toString());

		diskCache.snapshotHitTime();
		diskCache.snapshot();
		diskCache.snapshotCachedFileWithoutKeys();
	}
	
	@Test
	public void testAsyncDiskCache() {
		Log.d(LOG_TAG, "testAsyncDiskCache() is called...");
		// Create DiskLruCache instance.
		
		String filePrefix = "." + File.separator + "data" + File.separator;
		String[] sourceFileArray = new String[] {"recruit.docx", "recruit1.doc", "traddle.xcf", "picture1.png", "picture2.png", "picture3.png", "text.txt"};
		
		DiskLruCache diskCache = new DiskLruCache("." + File.separator + "cache" + File.separator, 1024 * 1024);
		diskCache.snapshotCachedFileWithoutKeys();
	}
	
	@Test
	public void testGetCopiesOnMissAndHitsAfter() throws IOException {
		Log.d(LOG_TAG, "testGetCopiesOnMissAndHitsAfter() is called...");
		File source = writeSource("a.bin", 300);
		String key = source.toURI().toString();
		final List<String> told = new ArrayList<String>();
		DiskLruCache diskCache = new DiskLruCache(cacheDirPath(), 1000, new DiskLruCache.OnCachedListener() {
			@Override
			public boolean onCacheFinished(String cacheKey, File file) {
				told.add(cacheKey + " -> " + file.getAbsolutePath());
				return true;
			}
		});
		
		// A miss on a file key returns null even though get() has already copied the 300 bytes and
		// told the listener, as the next assertions check.
		Assert.assertNull(diskCache.get(key));
		// The cache file name is the hash of the source's absolute path, the same path
		// makeCacheFile() derives by turning the file URI back into a File.
		File cached = new File(diskCache.getCacheFileAbsolutePath(source.getAbsolutePath()));
		Assert.assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(cached.toPath()));
		Assert.assertEquals(Arrays.asList(key + " -> " + cached.getAbsolutePath()), told);
		Assert.assertEquals(cached, diskCache.get(key));
		Assert.assertEquals(cached, diskCache.isCached(key));
	}
	
	@Test
	public void testGetReplacesLeastRecentlyUsed() throws IOException {
		Log.d(LOG_TAG, "testGetReplacesLeastRecentlyUsed() is called...");
		String a = writeSource("a.bin", 100).toURI().toString();
		String b = writeSource("b.bin", 100).toURI().toString();
		String c = writeSource("c.bin", 100).toURI().toString();
		String large = writeSource("large.bin", 300).toURI().toString();
		DiskLruCache diskCache = new DiskLruCache(cacheDirPath(), 250);
		
		diskCache.get(a);
		diskCache.get(b);
		File cachedB = diskCache.isCached(b);
		// Getting a again refreshes its hit time, so b becomes the least recently used entry.
		diskCache.get(a);
		// a and b hold 200 of the 250 bytes, so c's 100 do not fit; evicting b leaves 150 free,
		// enough for c, and a survives.
		diskCache.get(c);
		Assert.assertFalse(cachedB.exists());
		Assert.assertNull(diskCache.isCached(b));
		Assert.assertTrue(diskCache.isCached(a).exists());
		Assert.assertTrue(diskCache.isCached(c).exists());
		
		// 300 bytes exceed the whole 250-byte limit, so secureDiskStorage() returns false before
		// deleting anything and a stays cached.
		Assert.assertNull(diskCache.get(large));
		Assert.assertNull(diskCache.isCached(large));
		Assert.assertTrue(diskCache.isCached(a).exists());
	}
	
	@Test
	public void testLeftoversAreUsedAndReplacedFirst() throws IOException {
		Log.d(LOG_TAG, "testLeftoversAreUsedAndReplacedFirst() is called...");
		String a = writeSource("a.bin", 100).toURI().toString();
		String b = writeSource("b.bin", 100).toURI().toString();
		String c = writeSource("c.bin", 100).toURI().toString();
		DiskLruCache earlier = new DiskLruCache(cacheDirPath(), 250);
		earlier.get(a);
		earlier.get(b);
		File leftoverA = earlier.isCached(a);
		File leftoverB = earlier.isCached(b);
		File other = new File(cacheDirPath(), "other.tmp");
		Files.write(other.toPath(), new byte[10]);
		
		// The new instance scans the directory: the two .cache files become keyless leftovers and
		// other.tmp, lacking the extension, is deleted.
		DiskLruCache diskCache = new DiskLruCache(cacheDirPath(), 250);
		Assert.assertFalse(other.exists());
		// A leftover whose name matches the key's hash is adopted into the map and returned at
		// once, unlike a plain miss.
		Assert.assertEquals(leftoverA, diskCache.get(a));
		// a is keyed now and b is still a leftover: room for c is made by deleting b.
		diskCache.get(c);
		Assert.assertFalse(leftoverB.exists());
		Assert.assertTrue(leftoverA.exists());
		Assert.assertTrue(diskCache.isCached(c).exists());
	}
	
	@Test
	public void testPutHttpKeyWithDelegate() throws IOException {
		Log.d(LOG_TAG, "testPutHttpKeyWithDelegate() is called...");
		final String httpKey = "http://example.invalid/x.png";
		DiskLruCache.FileCopyDelegate delegate = new DiskLruCache.FileCopyDelegate() {
			@Override
			public File copy(DiskLruCache diskLruCache) {
				File file = diskLruCache.getCachedFile(httpKey);
				try {
					Files.write(file.toPath(), new byte[300]);
				} catch (IOException e) {
					return null;
				}
				return file;
			}
			
			@Override
			public long getSourceSize() {
				return 300;
			}
		};
		// With 700 bytes the 300-byte http entry and a's 100 leave exactly 300 free, so the second
		// put below fits without eviction.
		DiskLruCache diskCache = new DiskLruCache(cacheDirPath(), 700);
		
		// An http key miss copies nothing; such keys are filled only by put() through a delegate.
		Assert.assertNull(diskCache.get(httpKey));
		File cached = diskCache.put(httpKey, delegate);
		Assert.assertEquals(diskCache.getCachedFile(httpKey), cached);
		Assert.assertEquals(cached, diskCache.isCached(httpKey));
		Assert.assertNull(diskCache.put("", delegate));
		
		// Putting the http key again makes it the most recently used: getting b evicts a, not the http entry.
		String a = writeSource("a.bin", 100).toURI().toString();
		diskCache.get(a);
		Assert.assertEquals(cached, diskCache.put(httpKey, delegate));
		// b needs 400 while 700 minus 400 used leaves 300, so the oldest entry, a, is evicted,
		// freeing exactly enough.
		diskCache.get(writeSource("b.bin", 400).toURI().toString());
		Assert.assertNull(diskCache.isCached(a));
		Assert.assertTrue(cached.exists());
		
		// The http entry is the least recently used now: getting one more file evicts it.
		diskCache.get(writeSource("c.bin", 400).toURI().toString());
		// c needs 400 with all 700 used; evicting the http entry frees only 300, so b is evicted
		// too.
		Assert.assertFalse(cached.exists());
		Assert.assertNull(diskCache.isCached(httpKey));
	}
}

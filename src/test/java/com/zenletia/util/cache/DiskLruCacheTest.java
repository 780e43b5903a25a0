package com.zenletia.util.cache;

import com.zenletia.util.Log;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class DiskLruCacheTest {
	private final String LOG_TAG = "DiskLruCacheTest";
	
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
}

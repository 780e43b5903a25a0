/*
 * Exercises a size-bounded MemoryCache through its put, get, isCached and snapshot calls. Each
 * test builds its own cache, so no state passes between tests, and several subclass it to override
 * sizeof, which sets how much of the capacity one entry uses. The file-based tests read from a
 * data directory relative to the working directory and check only that the puts and the snapshot
 * run without throwing. The string and byte-array tests assert which keys stay cached.
 */
package com.zenletia.util.cache;

import com.zenletia.util.Log;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class MemoryCacheTest {
    private final String LOG_TAG = "MemoryCacheTest";

    public MemoryCacheTest() {
    }

    @Test
    public void testCreateMemoryCache() {
        Log.d(LOG_TAG, "testCreateMemoryCache() is called...");

        // 4 * 1024 * 1024 = 4194304, which fits in an int before it is widened to long.
        final long cacheSize = 4 * 1024 * 1024;  // 4MiB
        MemoryCache<String, Object> cache = new MemoryCache<String, Object>(cacheSize);
        Assert.assertNotNull("cache is null", cache);
    }

    @Test
    public void testPut() {
        Log.d(LOG_TAG, "testPut() is called...");

        // The path is resolved against the JVM working directory, so the test depends on where it
        // is launched; File.length returns 0 for a missing file, so such a file weighs nothing
        // here instead of failing.
        final String resourcedir = "." + File.separator + "data" + File.separator;
        final String[] filenames = {"recruit.docx", "recruit1.doc", "traddle.xcf", "picture1.png", "picture2.png", "picture3.png", "text.txt"};
        final long cacheSize = 4 * 1024 * 1024;  // 4MiB
        MemoryCache<String, File> cache = new MemoryCache<String, File>(cacheSize) {
            @Override
            protected long sizeof(String key, File file) {
                return file.length();
            }
        };

        // Keys are the files' URI strings, so the same file always maps to the same key.
        cache.put(new File(resourcedir+filenames[1]).toURI().toString(), new File(resourcedir+filenames[1]));
        cache.put(new File(resourcedir+filenames[2]).toURI().toString(), new File(resourcedir+filenames[2]));
        cache.put(new File(resourcedir+filenames[0]).toURI().toString(), new File(resourcedir+filenames[0]));
        // Putting filenames[1] again under its existing key takes the replace path rather than
        // adding a second entry.
        cache.put(new File(resourcedir+filenames[1]).toURI().toString(), new File(resourcedir+filenames[1]));

        cache.snapshot();
    }

    @Test
    public void testLRUReplacement() {
        Log.d(LOG_TAG, "testLRUReplacement() is called...");

        final String resourcedir = "." + File.separator + "data" + File.separator;
        final String[] filenames = {"recruit.docx", "recruit1.doc", "traddle.xcf", "picture1.png", "picture2.png", "picture3.png", "text.txt"};
        // This is a quarter of testPut's capacity, so the nine puts are meant to push out earlier
        // files; which ones go depends on the files' real lengths.
        final long cacheSize = 1*1024*1024;  // 1MiB
        MemoryCache<String, File> cache = new MemoryCache<String, File>(cacheSize) {
            @Override
            protected long sizeof(String key, File file) {
                return file.length();
            }
        };

        cache.put(new File(resourcedir+filenames[1]).toURI().toString(), new File(resourcedir+filenames[1]));
        cache.put(new File(resourcedir+filenames[2]).toURI().toString(), new File(resourcedir+filenames[2]));
        cache.put(new File(resourcedir+filenames[0]).toURI().toString(), new File(resourcedir+filenames[0]));
        cache.put(new File(resourcedir+filenames[5]).toURI().toString(), new File(resourcedir+filenames[5]));
        cache.put(new File(resourcedir+filenames[3]).toURI().toString(), new File(resourcedir+filenames[3]));
        cache.put(new File(resourcedir+filenames[4]).toURI().toString(), new File(resourcedir+filenames[4]));
        cache.put(new File(resourcedir+filenames[1]).toURI().toString(), new File(resourcedir+filenames[1]));
        cache.put(new File(resourcedir+filenames[0]).toURI().toString(), new File(resourcedir+filenames[0]));
        cache.put(new File(resourcedir+filenames[6]).toURI().toString(), new File(resourcedir+filenames[6]));

        cache.snapshot();
    }

    @Test
    public void testPutGetIsCached() {
        Log.d(LOG_TAG, "testPutGetIsCached() is called...");

        // Capacity 10 with the default sizeof; the asserts expect both entries to stay.
        MemoryCache<String, String> cache = new MemoryCache<String, String>(10);
        cache.put("a", "A");
        cache.put("b", "B");

        Assert.assertEquals("A", cache.get("a"));
        Assert.assertEquals("B", cache.get("b"));
        Assert.assertTrue(cache.isCached("a"));
        Assert.assertFalse(cache.isCached("c"));
        // An absent key yields null rather than throwing.
        Assert.assertNull(cache.get("c"));
    }

    @Test
    public void testLRUReplacementBySizeof() {
        Log.d(LOG_TAG, "testLRUReplacementBySizeof() is called...");

        MemoryCache<String, byte[]> cache = new MemoryCache<String, byte[]>(1000) {
            @Override
            protected long sizeof(String key, byte[] value) {
                return value.length;
            }
        };
        // Capacity 1000 with sizeof as the array length: a and b together take 800, which is
        // within bounds.
        cache.put("a", new byte[400]);
        cache.put("b", new byte[400]);
        // Reading a makes b the least recently used entry.
        cache.get("a");
        // Adding c would bring the total to 1200 > 1000, so the asserts below expect b, the oldest
        // by use, to be evicted, leaving a and c at 800.
        cache.put("c", new byte[400]);

        Assert.assertTrue(cache.isCached("a"));
        Assert.assertFalse(cache.isCached("b"));
        Assert.assertTrue(cache.isCached("c"));

        // a replaced under its own key is counted once: 800 bytes, c stays.
        cache.put("a", new byte[400]);
        Assert.assertTrue(cache.isCached("a"));
        Assert.assertTrue(cache.isCached("c"));
    }
}

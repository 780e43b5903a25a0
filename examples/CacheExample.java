import com.zenletia.util.cache.DiskLruCache;
import com.zenletia.util.cache.MemoryCache;

import java.io.File;
import java.nio.file.Files;

/**
 * Caches the files given as arguments in a DiskLruCache and a MemoryCache,
 * each limited to half their total size, and prints what each call returned.
 * Run: mvn -B -q compile && java -cp target/classes examples/CacheExample.java data/*
 */
public class CacheExample {
	public static void main(String[] args) throws Exception {
		long total = 0;
		for (String arg : args) {
			total += new File(arg).length();
		}
		// Half the total forces eviction. Files of 600 and 400 bytes give a limit of 500, so both
		// can't stay cached.
		long limit = total / 2;
		
		String cacheDir = Files.createTempDirectory("zenletia-cache").toString();
		DiskLruCache diskCache = new DiskLruCache(cacheDir, limit, (key, file) -> {
			System.out.println("onCacheFinished : " + key + " -> " + file);
			return true;
		});
		for (String arg : args) {
			String key = new File(arg).toURI().toString();
			System.out.println("get() returned " + diskCache.get(key));
			// The first get() of a key copies the file and returns null. The second get() returns
			// the cached copy.
			System.out.println("get() returned " + diskCache.get(key));
		}
		diskCache.snapshot();
		
		MemoryCache<String, File> memoryCache = new MemoryCache<String, File>(limit) {
			@Override
			protected long sizeof(String key, File file) {
				return file.length();
			}
		};
		for (String arg : args) {
			System.out.println("put() returned " + memoryCache.put(arg, new File(arg)));
		}
		memoryCache.snapshot();
	}
}

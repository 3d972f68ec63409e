package gov.df.fap.api.redis;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's shared (redis) cache: an in-memory cache of this process.
 */
@Component("df.cacheUtil")
public class CacheUtil {

	private final ConcurrentHashMap cache = new ConcurrentHashMap();

	public Object get(String key) {
		return cache.get(key);
	}

	/** Holds the value under the key; a null value removes the key. */
	public void put(String key, Object value) {
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	public void delete(String key) {
		cache.remove(key);
	}
}

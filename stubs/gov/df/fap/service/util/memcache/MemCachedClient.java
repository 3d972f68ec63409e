package gov.df.fap.service.util.memcache;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's memcached client: an in-memory cache of this process.
 */
@Component("memcachedClient")
public class MemCachedClient {

	private final ConcurrentHashMap cache = new ConcurrentHashMap();

	public Object get(String key) {
		return cache.get(key);
	}

	/** Adds the value unless the key is held already, as memcached's add does. */
	public boolean add(String key, Object value) {
		return value != null && cache.putIfAbsent(key, value) == null;
	}
}

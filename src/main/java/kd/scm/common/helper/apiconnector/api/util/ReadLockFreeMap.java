package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map read without locking: a write copies the map and publishes the copy, so it suits maps
 * that are filled once and then only read.
 */
public final class ReadLockFreeMap<K, V> {

	private volatile Map<K, V> map;

	public ReadLockFreeMap(int initialCapacity) {
		this.map = new HashMap<>(initialCapacity);
	}

	public V get(K key) {
		return map.get(key);
	}

	/**
	 * Writers are serialized so two puts cannot copy the same old map and drop one update. Each
	 * put costs a full copy of the map.
	 */
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<>(map);
		V old = copy.put(key, value);
		map = copy;
		return old;
	}
}

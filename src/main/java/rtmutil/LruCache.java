/*
 * Bounded map on a LinkedHashMap kept in access order, exposing only put and remove.
 */
package rtmutil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries; putting one more drops the least recently used. Not thread-safe:
 * callers hold their own lock around every access.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LruCache(final int maxSize) {
        // The true flag orders entries by access, so putting an existing key makes it the newest:
        // with maxSize 2, putting a, b, a and then c drops b.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }
}

/*
 * Replaces the base class's linear get with a lookup in hashMap, so lookups see only entries that
 * have been put into hashMap.
 */
package collections;

import java.util.HashMap;

public final class FastSafeIterableMap extends SafeIterableMap {
    /**
     * Lookups go through hashMap instead of walking the linked entries.
     */
    public final HashMap hashMap = new HashMap();

    // Removal is not supported here; always throws
    @Override
    public final Object remove(Object key) {
        throw null;
    }

    @Override
    public final LinkedEntry get(EntryKey key) {
        // A key that is not in hashMap gives null, as the base get does.
        return (LinkedEntry) hashMap.get(key);
    }
}

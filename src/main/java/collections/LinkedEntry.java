/*
 * Holds one key and value plus the two links that SafeIterableMap rewires. Equality and hash
 * depend only on key and value and never on the links, so equal entries can sit at different
 * positions or in different maps.
 */
package collections;

import java.util.Map;

/**
 * Entry of the linked map: next points to the next entry and previous to the previous one. Key
 * and value must be non-null, because equals, hashCode and toString dereference them.
 */
public final class LinkedEntry implements Map.Entry {

    public final EntryKey key;
    public final EntryValue value;
    /**
     * next is null on the tail and previous is null on the head, and SafeIterableMap.remove clears
     * both when the entry is removed.
     */
    public LinkedEntry next;
    public LinkedEntry previous;

    public LinkedEntry(EntryKey key, EntryValue value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntry)) {
            return false;
        }
        LinkedEntry other = (LinkedEntry) obj;
        // Key and value must both match by equals. An object that is not a LinkedEntry is never
        // equal, even if it is a Map.Entry with the same pair.
        return this.key.equals(other.key) && this.value.equals(other.value);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Follows the Map.Entry rule of key hash XOR value hash.
        return this.key.hashCode() ^ this.value.hashCode();
    }

    @Override
    public final Object setValue(Object obj) {
        // Only the links are mutable; key and value are fixed once built.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        // Gives, for example, a=1, the form that SafeIterableMap.toString joins.
        return this.key + "=" + this.value;
    }
}

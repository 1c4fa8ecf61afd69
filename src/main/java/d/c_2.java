package d;

import java.util.Map;

import u0.l;

/**
 * Entry of the linked map: f points to the next entry and g to the previous one. Key and value
 * must be non-null, because equals, hashCode and toString dereference them.
 */
public final class c_2 implements Map.Entry {

    public final l d;
    public final s.l e;
    public c_2 f;
    public c_2 g;

    public c_2(l key, s.l value) {
        this.d = key;
        this.e = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof c_2)) {
            return false;
        }
        c_2 other = (c_2) obj;
        return this.d.equals(other.d) && this.e.equals(other.e);
    }

    @Override
    public final Object getKey() {
        return this.d;
    }

    @Override
    public final Object getValue() {
        return this.e;
    }

    @Override
    public final int hashCode() {
        // Follows the Map.Entry rule of key hash XOR value hash.
        return this.d.hashCode() ^ this.e.hashCode();
    }

    @Override
    public final Object setValue(Object obj) {
        // Only the links are mutable; key and value are fixed once built.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return this.d + "=" + this.e;
    }
}

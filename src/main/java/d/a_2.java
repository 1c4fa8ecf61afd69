package d;

import java.util.HashMap;

import u0.l;

public final class a_2 extends f_2 {
    /**
     * Lookups go through h instead of walking the linked entries.
     */
    public final HashMap h = new HashMap();

    // Removal is not supported here; always throws
    @Override
    public final Object c(Object key) {
        throw null;
    }

    @Override
    public final c_2 b(l key) {
        return (c_2) h.get(key);
    }
}

package d;

import java.util.Iterator;

/**
 * Iterator over f_2 from e up to d, following f links. An entry removed under it is stepped past.
 */
public final class b_2 implements Iterator, e_2 {
    public c_2 d;
    public c_2 e;

    @Override
    public final boolean hasNext() {
        return this.e != null;
    }

    @Override
    public final Object next() {
        c_2 current = this.e;
        this.e = following(current);
        return current;
    }

    @Override
    public final void a(c_2 removed) {
        if (this.d == removed && removed == this.e) {
            this.d = null;
            this.e = null;
        }
        if (this.d == removed) {
            this.d = removed.g;
        }
        if (this.e == removed) {
            this.e = following(removed);
        }
    }

    private c_2 following(c_2 entry) {
        return entry == this.d || this.d == null ? null : entry.f;
    }
}

package d;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import u0.l;

// Linked map whose live iterators are told about removed entries
public class f_2 implements Iterable {

    /**
     * d is the head, e the tail and g the entry count. f holds live iterators weakly, so dropped
     * iterators are not kept alive.
     */
    public c_2 d;
    public c_2 e;
    public final WeakHashMap f = new WeakHashMap();
    public int g = 0;

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof f_2)) {
            return false;
        }
        f_2 otherMap = (f_2) other;
        // Differing counts end the comparison before any entry is visited.
        if (this.g != otherMap.g) {
            return false;
        }
        Iterator thisIt = this.iterator();
        Iterator otherIt = otherMap.iterator();
        while (true) {
            b_2 thisEntry = (b_2) thisIt;

            if (!thisEntry.hasNext() || !((b_2) otherIt).hasNext()) {
                break;
            }
            Map.Entry thisNext = (Map.Entry) thisEntry.next();
            Object otherNext = ((b_2) otherIt).next();
            if ((thisNext == null && otherNext != null) ||
                    (thisNext != null && !thisNext.equals(otherNext))) {
                return false;
            }
        }
        // Maps are equal only when both iterators run out together, so comparison depends on
        // order.
        return !((b_2) thisIt).hasNext() && !((b_2) otherIt).hasNext();
    }

    /**
     * Linear scan from the head, returning null when the key is absent.
     */
    public c_2 b(l key) {
        c_2 entry = this.d;
        while (true) {
            if (entry == null) {
                return null;
            }
            if (entry.d.equals(key)) {
                return entry;
            }
            entry = entry.f;
        }
    }

    @Override
    public final int hashCode() {
        int hash = 0;

        Iterator it = iterator();
        while (true) {
            b_2 iterator = (b_2) it;
            if (!iterator.hasNext()) {
                return hash;
            }
            // Summing entry hashes wraps on overflow. The total is independent of order.
            hash += ((Map.Entry) iterator.next()).hashCode();
        }
    }

    @Override
    public final Iterator iterator() {
        c_2 tail = this.e;
        c_2 head = this.d;
        b_2 it = new b_2();
        it.d = tail;
        it.e = head;
        // Each iterator is registered so that later removals can reach it.
        this.f.put(it, Boolean.FALSE);
        return it;
    }

    public Object c(Object key) {
        c_2 toRemove = this.b((l) key);

        if (toRemove == null) {
            return null;
        }

        this.g--;

        WeakHashMap iterators = this.f;

        // Iterators are told while toRemove still holds its f and g links.
        if (!iterators.isEmpty()) {
            Iterator it = iterators.keySet().iterator();
            while (it.hasNext()) {
                // Only b_2 instances are registered, so each must also be an e_2 for this cast.
                e_2 iterator = (e_2) it.next();
                iterator.a(toRemove);
            }
        }

        c_2 prev = toRemove.g;
        c_2 next = toRemove.f;

        // A null prev means the head is being removed.
        if (prev != null) {
            prev.f = next;
        } else {

            this.d = next;
        }

        c_2 nextEntry = toRemove.f;

        // A null next means the tail is being removed.
        if (nextEntry != null) {
            nextEntry.g = prev;
        } else {

            this.e = prev;
        }

        // Clearing the links stops the removed entry from pointing back into the list.
        toRemove.f = null;
        toRemove.g = null;

        return toRemove.e;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = this.iterator();
        while (true) {
            b_2 iterator = (b_2) it;
            if (!iterator.hasNext()) {
                break;
            }
            sb.append(((Map.Entry) iterator.next()).toString());
            // The separator goes only between entries, giving e.g. "[a=1, b=2]".
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}

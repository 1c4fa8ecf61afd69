/*
 * Keeps entries in a doubly linked list from start to end and hands out EntryIterator instances,
 * which it registers weakly. remove finds an entry through get and tells every registered iterator
 * about it before unlinking it, so a walk in progress skips the entry instead of following stale
 * links. equals and toString walk in list order, while hashCode is a sum that ignores order. Code
 * that builds the list must keep start, end, size and both link directions consistent, as the
 * tests do by hand.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

// Linked map whose live iterators are told about removed entries
public class SafeIterableMap implements Iterable {

    /**
     * start is the head, end the tail and size the entry count. iterators holds live iterators
     * weakly, so dropped iterators are not kept alive.
     */
    public LinkedEntry start;
    public LinkedEntry end;
    public final WeakHashMap iterators = new WeakHashMap();
    /**
     * size goes down only in remove. Code that links entries in must raise it, because equals
     * compares it first.
     */
    public int size = 0;

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap otherMap = (SafeIterableMap) other;
        // Differing counts end the comparison before any entry is visited.
        if (this.size != otherMap.size) {
            return false;
        }
        Iterator thisIt = this.iterator();
        Iterator otherIt = otherMap.iterator();
        while (true) {
            EntryIterator thisEntry = (EntryIterator) thisIt;

            // The loop stops as soon as either side runs out, and the return below then tells a
            // length mismatch apart from a full match.
            if (!thisEntry.hasNext() || !((EntryIterator) otherIt).hasNext()) {
                break;
            }
            Map.Entry thisNext = (Map.Entry) thisEntry.next();
            Object otherNext = ((EntryIterator) otherIt).next();
            // A null entry on this side matches only a null on the other. Otherwise
            // LinkedEntry.equals compares key and value, so a=1 against a=1 passes and b=2 against
            // a=1 fails.
            if ((thisNext == null && otherNext != null) ||
                    (thisNext != null && !thisNext.equals(otherNext))) {
                return false;
            }
        }
        // Maps are equal only when both iterators run out together, so comparison depends on
        // order.
        return !((EntryIterator) thisIt).hasNext() && !((EntryIterator) otherIt).hasNext();
    }

    /**
     * Linear scan from the head, returning null when the key is absent.
     */
    public LinkedEntry get(EntryKey key) {
        // Keys are compared with equals starting at the head, so the first match wins and a lookup
        // takes up to size steps. EntryKey declares no equals, so unless a subclass overrides it,
        // a fresh key with the same name is not found.
        LinkedEntry entry = this.start;
        while (true) {
            if (entry == null) {
                return null;
            }
            if (entry.key.equals(key)) {
                return entry;
            }
            entry = entry.next;
        }
    }

    @Override
    public final int hashCode() {
        // The sum starts at 0. Entries a=1 and b=2 give the same total in either order, so maps
        // with the same entries in reverse order hash alike but are not equal.
        int hash = 0;

        Iterator it = iterator();
        while (true) {
            EntryIterator iterator = (EntryIterator) it;
            if (!iterator.hasNext()) {
                return hash;
            }
            // Summing entry hashes wraps on overflow. The total is independent of order.
            hash += ((Map.Entry) iterator.next()).hashCode();
        }
    }

    @Override
    public final Iterator iterator() {
        // The iterator captures the current tail, so it stops there even if entries are added
        // after it was made.
        LinkedEntry tail = this.end;
        LinkedEntry head = this.start;
        EntryIterator it = new EntryIterator();
        it.expectedEnd = tail;
        it.nextEntry = head;
        // Each iterator is registered so that later removals can reach it.
        this.iterators.put(it, Boolean.FALSE);
        return it;
    }

    public Object remove(Object key) {
        // get is overridable, so the lookup a subclass provides decides which entry is removed.
        LinkedEntry toRemove = this.get((EntryKey) key);

        // A missing key leaves size, links and iterators untouched.
        if (toRemove == null) {
            return null;
        }

        this.size--;

        WeakHashMap iterators = this.iterators;

        // Iterators are told while toRemove still holds its next and previous links.
        if (!iterators.isEmpty()) {
            Iterator it = iterators.keySet().iterator();
            while (it.hasNext()) {
                // Only EntryIterator instances are registered, so each must also be a SupportRemove
                // for this cast.
                SupportRemove iterator = (SupportRemove) it.next();
                iterator.supportRemove(toRemove);
            }
        }

        LinkedEntry prev = toRemove.previous;
        LinkedEntry next = toRemove.next;

        // A null prev means the head is being removed.
        if (prev != null) {
            // Removing b from a, b, c links a.next to c here and c.previous to a below.
            prev.next = next;
        } else {

            this.start = next;
        }

        // toRemove.next has not changed yet at this point, so nextEntry is the same entry as next.
        LinkedEntry nextEntry = toRemove.next;

        // A null next means the tail is being removed.
        if (nextEntry != null) {
            nextEntry.previous = prev;
        } else {

            this.end = prev;
        }

        // Clearing the links stops the removed entry from pointing back into the list.
        toRemove.next = null;
        toRemove.previous = null;

        return toRemove.value;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = this.iterator();
        while (true) {
            EntryIterator iterator = (EntryIterator) it;
            if (!iterator.hasNext()) {
                break;
            }
            // Each entry is printed through LinkedEntry.toString, so keys and values appear
            // through their own toString.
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

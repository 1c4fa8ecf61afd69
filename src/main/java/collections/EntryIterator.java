/*
 * Walks a SafeIterableMap's linked entries by next links and stops after expectedEnd. It stays
 * usable while the map removes entries, because the map calls supportRemove on it before it
 * unlinks the entry. Its only state is the two cursors, and following decides when the walk ends.
 */
package collections;

import java.util.Iterator;

/**
 * Iterator over SafeIterableMap from nextEntry up to expectedEnd, following next links. An entry
 * removed under it is stepped past.
 */
public final class EntryIterator implements Iterator, SupportRemove {
    public LinkedEntry expectedEnd;
    public LinkedEntry nextEntry;

    @Override
    public final boolean hasNext() {
        return this.nextEntry != null;
    }

    @Override
    public final Object next() {
        LinkedEntry current = this.nextEntry;
        this.nextEntry = following(current);
        return current;
    }

    @Override
    public final void supportRemove(LinkedEntry removed) {
        // Removing the one entry that is both next and last ends the walk. For example, with only
        // c and d left and nextEntry and expectedEnd both d, removing d sets both to null.
        if (this.expectedEnd == removed && removed == this.nextEntry) {
            this.expectedEnd = null;
            this.nextEntry = null;
        }
        // With a, b, c, d, nextEntry b and expectedEnd d, removing d moves expectedEnd to c, so
        // the walk ends after c.
        if (this.expectedEnd == removed) {
            this.expectedEnd = removed.previous;
        }
        // This uses the expectedEnd already updated above, so with a, b, c and nextEntry b,
        // removing b moves the cursor to c.
        if (this.nextEntry == removed) {
            this.nextEntry = following(removed);
        }
    }

    private LinkedEntry following(LinkedEntry entry) {
        // Returns null once the end entry is reached, so the walk never passes the tail captured
        // when the iterator was made, even if entries are linked in after it.
        return entry == this.expectedEnd || this.expectedEnd == null ? null : entry.next;
    }
}

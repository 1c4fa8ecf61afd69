/*
 * Counts from first toward last by step and gives last exactly once.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Callers may step it by hand: nextValue is the value next() gives, and hasMore turns false once
 * last has been given.
 */
public final class IndexRangeIterator implements Iterator {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int nextValue;

    public IndexRangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // A range that runs against its step starts empty. For example, first 5, last 1 and step 1
        // give nothing.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = first;
    }

    @Override
    public final boolean hasNext() {
        return hasMore;
    }

    @Override
    public final Object next() {
        int value = nextValue;
        // For first 0, last 4 and step 2, next gives 0, 2 and 4, and hasMore turns false when 4 is
        // returned.
        if (value == last) {
            if (!hasMore) {
                // A call after last has been given throws instead of giving last again.
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            nextValue = value + step;
        }
        return value;
    }
}

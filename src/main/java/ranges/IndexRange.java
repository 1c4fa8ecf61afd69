/*
 * Describes an inclusive int progression and gives each loop a new IndexRangeIterator, so the same
 * range can be iterated any number of times.
 */
package ranges;

import java.util.Iterator;

/**
 * The ints from first to last, both included, by step.
 */
public final class IndexRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IndexRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public final Iterator iterator() {
        return new IndexRangeIterator(first, last, step);
    }
}

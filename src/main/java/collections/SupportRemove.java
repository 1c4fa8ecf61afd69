/*
 * Lets SafeIterableMap adjust an iterator before a removed entry's links are cleared.
 */
package collections;

/**
 * Told by SafeIterableMap of an entry about to be removed.
 */
public interface SupportRemove {
    void supportRemove(LinkedEntry removed);
}

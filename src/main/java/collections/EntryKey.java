package collections;

/**
 * Key type of the linked maps.
 */
public class EntryKey {
}

package collections;

/**
 * Value type of the linked maps.
 */
public class EntryValue {
}

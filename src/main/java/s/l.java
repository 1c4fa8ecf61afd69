package s;

/**
 * Value type of the linked map in d.
 */
public class l {
}

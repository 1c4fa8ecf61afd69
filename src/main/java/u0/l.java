package u0;

/**
 * Key type of the linked map in d.
 */
public class l {
}

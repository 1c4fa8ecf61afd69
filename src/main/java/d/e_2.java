package d;

/**
 * Told by f_2 of an entry about to be removed.
 */
public interface e_2 {
    void a(c_2 removed);
}

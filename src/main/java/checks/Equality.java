package checks;

public final class Equality {
    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}

package text;

public final class Strings {
    /**
     * Joins the parts in order; a null part is written as "null".
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}

/*
 * Checks text for blankness with Character.isWhitespace, so tabs and line breaks count as blank.
 */
package text;

public final class StringExtKt {
    /**
     * True when the text is empty or holds only whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        // Empty text skips the loop and counts as blank.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

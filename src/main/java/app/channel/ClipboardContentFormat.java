/*
 * Maps a MIME type to a clipboard format: "text/plain" yields PLAIN_TEXT, the sole constant, and
 * any other input, null included, throws NoSuchFieldException.
 */
package app.channel;

public enum ClipboardContentFormat {
    PLAIN_TEXT;

    public static ClipboardContentFormat fromMimeType(String str) throws NoSuchFieldException {
        for (ClipboardContentFormat clipboardContentFormat : values()) {
            if ("text/plain".equals(str)) {
                return clipboardContentFormat;
            }
        }
        throw new NoSuchFieldException("No such ClipboardContentFormat: " + str);
    }
}

/*
 * Converts offset timestamps to epoch milliseconds. LeaseGuardParser uses it for the lease's
 * expiry and grace times.
 */
package dates;

import java.time.OffsetDateTime;

public final class DateParser {
    /**
     * An ISO-8601 instant, with Z or an offset, as epoch milliseconds. Other text throws
     * DateTimeParseException.
     */
    public static long parseMillis(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }
}

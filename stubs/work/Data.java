// Stand-in for WorkManager (androidx.work), which is not served here: a worker's input values.
package work;

import java.util.Map;

public final class Data {
    public final Map<String, Object> values;

    public Data(Map<String, Object> values) {
        this.values = values;
    }

    /** The value under key if it is a String, else null. */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }
}

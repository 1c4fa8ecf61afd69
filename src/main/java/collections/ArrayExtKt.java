package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayExtKt {
    /**
     * A new list holding the array's elements in order.
     */
    public static List toList(Object[] array) {
        return new ArrayList(Arrays.asList(array));
    }
}

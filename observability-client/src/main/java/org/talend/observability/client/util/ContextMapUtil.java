package org.talend.observability.client.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * ContextMap utility class
 */
public class ContextMapUtil {

    private ContextMapUtil() {
    }

    /**
     * Return a copy of the context with elements filtered by keys
     *
     * @param context The map to filter
     * @param keys    Keys to be filtered
     * @return A copy of the original map containing the elements for keys
     */
    public static Map<String, String> getCopyWithElementsForKeys(Map<String, String> context, String... keys) {

        Map<String, String> copy = new HashMap<>();

        // Copy only the keys of the map
        for (String key : keys) {
            // Absent keys and keys mapped to null are both skipped, so the copy never holds null
            // values.
            if (Objects.nonNull(context.get(key))) {
                copy.put(key, context.get(key));
            }
        }

        return copy;
    }

    /**
     * Test if a context contains element matching a set of keys
     *
     * @param context The map to test
     * @param keys    The keys that must be present in the context
     * @return True if all keys are present in the context, false otherwise.
     */
    public static boolean containsKeysInElements(Map<String, String> context, String... keys) {

        // With no keys this returns true. A key mapped to null counts as present here, unlike in
        // getCopyWithElementsForKeys.
        for (String key : keys) {
            if (!context.containsKey(key)) {
                return false;
            }
        }

        return true;
    }
}

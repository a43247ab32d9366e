package org.talend.observability.client.jobs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ContextMap utility class
 */
public class ContextMapUtil {

    private ContextMapUtil() {
        // Throws so that even reflective instantiation of this static-only holder fails.
        throw new IllegalStateException("Utility class");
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
            // A key missing from the context, or mapped to null, is left out because
            // computeIfAbsent stores nothing for a null result. A repeated key keeps its first
            // value.
            copy.computeIfAbsent(key, (val) -> context.get(key));
        }

        return copy;
    }
}

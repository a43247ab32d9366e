/*
 * Checks the name and context-key rules of MetricValidatorWithCache, using counters built with a
 * fixed value.
 */
package org.talend.observability.common.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.observability.common.model.Metric;

class MetricValidatorWithCacheTest {

    private final MetricValidator validator = new MetricValidatorWithCache();

    private boolean valid(String name, Map<String, String> context) {
        return validator.validateMetric(Metric.builder(name).context(context).buildCounter(1L));
    }

    @Test
    void namesMayHoldColonsButContextKeysMayNot() {
        assertTrue(valid("ns:rows_total", Map.of("_key1", "v")));
        // A leading colon is allowed in a name, and a null context passes.
        assertTrue(valid(":rows", null));
        assertFalse(valid("1rows", Map.of()));
        assertFalse(valid("rows-total", Map.of()));
        // An empty name fails because the pattern needs one character. A null name fails before
        // any match.
        assertFalse(valid("", Map.of()));
        assertFalse(valid(null, Map.of()));
        assertFalse(valid("rows", Map.of("ns:key", "v")));
        assertFalse(valid("rows", Map.of("1key", "v")));
        // singletonMap is used because Map.of refuses a null key.
        assertFalse(valid("rows", Collections.singletonMap(null, "v")));
    }

    @Test
    void anAcceptedNameIsNotAcceptedAsAContextKey() {
        assertTrue(valid("ns:rows", Map.of("key", "v")));
        // The repeated call is answered from the cache.
        assertTrue(valid("ns:rows", Map.of("key", "v")));
        // ns:rows, accepted as a name above, is still refused as a context key because the caches
        // are separate.
        assertFalse(valid("rows", Map.of("key", "v", "ns:rows", "v")));
    }
}

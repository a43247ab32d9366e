/*
 * Two separate caches mean a string accepted as a name, such as ns:rows, is matched again when it
 * appears as a context key, where the colon fails.
 */
package org.talend.observability.common.validator;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.talend.observability.common.model.Metric;

/**
 * A metric is valid when its name and every context key match the metric and label name
 * patterns. Names and keys already accepted are remembered, so each is matched only once.
 */
public class MetricValidatorWithCache implements MetricValidator {

    /**
     * A name may also start with a colon, but a context key has no colon at all. Both need at
     * least one character, so an empty string fails.
     */
    private static final Pattern METRIC_NAME_PATTERN = Pattern.compile("[a-zA-Z_:][a-zA-Z0-9_:]*");
    private static final Pattern CONTEXT_KEY_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /**
     * Concurrent sets let one validator serve several threads. They only grow, by one entry per
     * distinct valid string.
     */
    private final Set<String> validNames = ConcurrentHashMap.newKeySet();
    private final Set<String> validContextKeys = ConcurrentHashMap.newKeySet();

    @Override
    public boolean validateMetric(Metric metric) {
        final Map<String, String> context = metric.getContext();
        // A null context passes, and so does an empty one, because allMatch over no keys is true.
        // A null key fails in isValid.
        return isValid(metric.getName(), METRIC_NAME_PATTERN, validNames)
                && (context == null || context.keySet().stream()
                        .allMatch(key -> isValid(key, CONTEXT_KEY_PATTERN, validContextKeys)));
    }

    private static boolean isValid(String value, Pattern pattern, Set<String> accepted) {
        if (value == null) {
            return false;
        }
        // Rejected strings are never cached, so they are matched again on every call.
        if (accepted.contains(value)) {
            return true;
        }
        if (pattern.matcher(value).matches()) {
            accepted.add(value);
            return true;
        }
        return false;
    }
}

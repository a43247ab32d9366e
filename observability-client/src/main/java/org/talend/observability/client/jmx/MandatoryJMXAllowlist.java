/*
 * Adds a fixed set of JVM sample names to a caller's allowlist. JMXScrapperTest does this before
 * building a JMXScrapper.
 */
package org.talend.observability.client.jmx;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The JVM metrics that every push carries, whatever the user's allowlist. The registry filters by
 * sample name, so a counter's name ends in _total.
 */
public final class MandatoryJMXAllowlist {

    private static final Set<String> MANDATORY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jvm_process_cpu_time_total", "jvm_start_time_seconds_total", "jvm_process_cpu_load")));

    private MandatoryJMXAllowlist() {
    }

    /**
     * Returns a new set; the given one is left as it was.
     */
    public static Set<String> merge(Set<String> allowlist) {
        // Copying first leaves the argument unchanged, so an immutable Set.of can be passed. A
        // null allowlist makes the HashSet constructor throw NullPointerException.
        final Set<String> merged = new HashSet<>(allowlist);
        merged.addAll(MANDATORY);
        return merged;
    }
}

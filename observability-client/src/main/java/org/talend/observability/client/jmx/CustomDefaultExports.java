/*
 * Puts the JVM collectors on the shaded Prometheus default registry. A flag guarded by the class
 * lock ensures that repeated calls, from any thread, register them only once.
 */
package org.talend.observability.client.jmx;

import shaded.obs.io.prometheus.client.hotspot.BufferPoolsExports;
import shaded.obs.io.prometheus.client.hotspot.ClassLoadingExports;
import shaded.obs.io.prometheus.client.hotspot.GarbageCollectorExports;
import shaded.obs.io.prometheus.client.hotspot.MemoryAllocationExports;
import shaded.obs.io.prometheus.client.hotspot.MemoryPoolsExports;
import shaded.obs.io.prometheus.client.hotspot.ThreadExports;
import shaded.obs.io.prometheus.client.hotspot.VersionInfoExports;

/**
 * Registers the hotspot collectors on the default registry, with CustomExports in place of the
 * standard process exports.
 */
public class CustomDefaultExports {

    /**
     * Only read and written inside the synchronized initialize, so every caller sees the current
     * value under the class lock.
     */
    private static boolean initialized = false;

    private CustomDefaultExports() {
    }

    /**
     * Registers once per JVM: the registry refuses a second collector with the same names.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            new CustomExports().register();
            new MemoryPoolsExports().register();
            new MemoryAllocationExports().register();
            new BufferPoolsExports().register();
            new GarbageCollectorExports().register();
            new ThreadExports().register();
            new ClassLoadingExports().register();
            new VersionInfoExports().register();
            // Set last, so the flag is true only once all eight register calls have returned.
            initialized = true;
        }
    }
}

/*
 * Reads the Prometheus default registry, limited to the allowlisted metric names, and converts the
 * samples into Metric objects. The constructor calls CustomDefaultExports.initialize before any
 * scrape.
 */
package org.talend.observability.client.jmx;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.talend.observability.common.model.Metric;

import shaded.obs.io.prometheus.client.Collector;
import shaded.obs.io.prometheus.client.CollectorRegistry;

public class JMXScrapper {

	private final Set<String> allowlist;
	private final Integer pushFrequencyInMs;

	public JMXScrapper(final Set<String> allowlist, final Integer pushFrequencyInMs) {
		Objects.requireNonNull(allowlist);
		Objects.requireNonNull(pushFrequencyInMs);
		this.allowlist = allowlist;
		this.pushFrequencyInMs = pushFrequencyInMs;
		CustomDefaultExports.initialize();
	}

	/**
	 * Each call takes a fresh sample from the registry.
	 */
	public List<Metric> measure(final Map<String, String> executionContextMap,
			final Map<String, String> jobContextMap) {
		final Enumeration<Collector.MetricFamilySamples> samples = CollectorRegistry.defaultRegistry
				.filteredMetricFamilySamples(allowlist);
		return ModelTransformer.transform(samples, pushFrequencyInMs, jobContextMap, executionContextMap);
	}
}

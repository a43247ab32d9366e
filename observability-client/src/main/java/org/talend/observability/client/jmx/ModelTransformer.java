/*
 * Converts Prometheus metric families into jmx-category counters and gauges that share one
 * timestamp per call. Each sample's labels become its context, extended with the job's process and
 * thread keys. When the execution context has a task_id and the job context lacks any of the five
 * id keys, every sample is dropped.
 */
package org.talend.observability.client.jmx;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.common.model.Metric;

import shaded.obs.io.prometheus.client.Collector;

public class ModelTransformer {
	public static final String JMX_CATEGORY = "jmx";

	private ModelTransformer() {
	}

	/**
	 * One builder is shared by all samples of a family; the context is reset for each sample
	 * before building, so each built metric carries its own labels.
	 */
	protected static List<Metric> transform(final Enumeration<Collector.MetricFamilySamples> samples,
			final Integer pushFrequencyInMs, final Map<String, String> jobContextMap,
			final Map<String, String> executionContextMap) {
		final List<Metric> metrics = new ArrayList<>();
		// Taken once, so every metric from one scrape has the same time.
		final OffsetDateTime sampleTime = OffsetDateTime.now();
		while (samples.hasMoreElements()) {
			final Collector.MetricFamilySamples sample = samples.nextElement();
			final Metric.Builder builder = Metric.builder(sample.name).category(JMX_CATEGORY)
					.frequencyMs(pushFrequencyInMs).time(sampleTime);
			metrics.addAll(sample.samples.stream().map(sampleValue -> {
				// Depends only on the two maps, so it drops either all samples or none.
				if (!hasFullContextJvmMetricForJob(jobContextMap, executionContextMap)) {
					return null;
				}
				final Map<String, String> context = transformLabelToContext(sampleValue.labelNames,
						sampleValue.labelValues);
				// Job keys are added after the labels, so a label with the same name is
				// overwritten.
				enrichContextWithJobInfo(context, jobContextMap);
				builder.context(context);
				switch (sample.type) {
				case COUNTER:
					// The cast truncates, e.g. 3.9 becomes 3.
					return builder.buildCounter((long) sampleValue.value);
				case GAUGE:
					return builder.buildGauge(sampleValue.value);
				// Any type other than counter or gauge yields null and is filtered out below.
				default:
					return null;
				}
			}).filter(Objects::nonNull).collect(Collectors.toList()));
		}
		return metrics;
	}

	private static void enrichContextWithJobInfo(final Map<String, String> context,
			final Map<String, String> jobContextMap) {
		// Adds the job map entries returned for these five keys.
		context.putAll(ContextMapUtil.getCopyWithElementsForKeys(jobContextMap, "pid", "father_pid", "root_pid",
				"process_id", "thread_id"));
	}

	private static boolean hasFullContextJvmMetricForJob(final Map<String, String> jobContextMap,
			final Map<String, String> executionContextMap) {
		// If there is a task_id, all pid labels must be present
		if (executionContextMap.containsKey("task_id")) {
			return jobContextMap.containsKey("pid") && jobContextMap.containsKey("root_pid")
					&& jobContextMap.containsKey("father_pid") && jobContextMap.containsKey("thread_id")
					&& jobContextMap.containsKey("process_id");
		}
		return true;
	}

	private static Map<String, String> transformLabelToContext(final List<String> labelNames,
			final List<String> labelValues) {
		// Pairs names with values by index, e.g. [area],[heap] gives {area=heap}; a duplicate
		// label name makes toMap throw IllegalStateException.
		return IntStream.range(0, labelNames.size()).boxed()
				.collect(Collectors.toMap(labelNames::get, labelValues::get));
	}
}

/*
 * Collects business counters and gauges in memory and ships them periodically, together with
 * scraped JVM metrics, to a TCP collector. A single-thread scheduled executor runs a MetricsWorker
 * every pushFrequencyInMs. The worker gets three callbacks: popMetricsBatch drains the pending
 * map, collectJMXMetrics scrapes JVM metrics with the current job context, and sendMetrics hands
 * each CloudEvent to the TCP client. counter and gauge validate each metric and store it by
 * identifier, so a newer metric with the same identifier replaces the older one before the next
 * drain. After launch, either shutdown or JVM exit runs the worker one last time to flush what is
 * still pending.
 */
package org.talend.observability.client;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.talend.observability.client.jmx.JMXScrapper;
import org.talend.observability.client.jmx.MandatoryJMXAllowlist;
import org.talend.observability.client.scheduler.MetricsWorker;
import org.talend.observability.client.scheduler.ObservabilityClientExecutorHelper;
import org.talend.observability.client.tcp.TcpRestClient;
import org.talend.observability.common.model.CloudEvent;
import org.talend.observability.common.model.Counter;
import org.talend.observability.common.model.Gauge;
import org.talend.observability.common.model.Metric;
import org.talend.observability.common.model.exception.ObservabilityMetricException;
import org.talend.observability.common.validator.MetricValidator;
import org.talend.observability.common.validator.MetricValidatorWithCache;

import shaded.obs.org.slf4j.Logger;
import shaded.obs.org.slf4j.LoggerFactory;

public class ObservabilityMetricsClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObservabilityMetricsClient.class);
	private static final String BUSINESS_CATEGORY = "business";
	/**
	 * Milliseconds, used both for the JVM-exit hook and as each wait step in shutdown.
	 */
	private static final int TERMINATION_TIMEOUT = 500;

	public static final byte[] ACK = "\n".getBytes(StandardCharsets.UTF_8);

	private final Integer pushFrequencyInMs;
	private final JMXScrapper jmxScrapper;
	private final MetricValidator metricsValidator;
	private final TcpRestClient tcpClient;
	private final MetricsWorker.MetricsWorkerFactory metricsWorkerFactory;
	private final ScheduledThreadPoolExecutor executor;
	/**
	 * Keyed by identifier, so a duplicate identifier overwrites rather than queues; every put and
	 * the drain synchronize on this map.
	 */
	private final Map<Metric.Identifier, Metric> metrics = new ConcurrentHashMap<>(535);

	/**
	 * Volatile because shutdown writes it on the caller's thread and the JVM-exit callback reads
	 * it on another, so a client already flushed by shutdown is not flushed again at exit.
	 */
	private volatile boolean wasProgrammaticallyShutdown = false;
	private MetricsWorker metricsWorker;
	/**
	 * Passed to every JMX scrape; stays empty until setJobContextMap replaces it.
	 */
	private Map<String, String> jobContextMap = new HashMap<>();

	ObservabilityMetricsClient(final Integer pushFrequencyInMs, final JMXScrapper jmxScrapper,
			final MetricValidator metricsValidator, final TcpRestClient tcpClient,
			final MetricsWorker.MetricsWorkerFactory metricsWorkerFactory, final ScheduledThreadPoolExecutor executor) {
		this.pushFrequencyInMs = pushFrequencyInMs;
		this.jmxScrapper = jmxScrapper;
		this.metricsValidator = metricsValidator;
		this.tcpClient = tcpClient;
		this.metricsWorkerFactory = metricsWorkerFactory;
		this.executor = executor;
	}

	public void launch() {
		// Binds the worker to this client's drain, scrape and send methods; finalizeShutdown does
		// nothing until this field is set.
		metricsWorker = metricsWorkerFactory.getMetricsWorker(this::popMetricsBatch, this::collectJMXMetrics,
				this::sendMetrics);
		// At JVM exit the executor is stopped and the callback flushes once more, unless shutdown
		// has already done so.
		ObservabilityClientExecutorHelper.configureExecutorToShutdownWithJVMAndListen(executor, TERMINATION_TIMEOUT,
				TimeUnit.MILLISECONDS, () -> {
					if (!this.wasProgrammaticallyShutdown)
						this.finalizeShutdown();
				});
		// Initial delay 0, so the first push happens at once, then every pushFrequencyInMs; the
		// single thread keeps runs from overlapping.
		executor.scheduleAtFixedRate(metricsWorker, 0, pushFrequencyInMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops new runs and waits in 500 ms steps until the executor terminates; an interrupt forces
	 * shutdownNow and restores the flag, and the loop still waits. The finally block then runs the
	 * worker on the calling thread to flush metrics recorded after the last scheduled run.
	 */
	public void shutdown() {
		try {
			executor.shutdown();
			do {
				try {
					executor.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
					executor.shutdownNow();
					Thread.currentThread().interrupt();
				}
			} while (!executor.isTerminated());
		} finally {
			this.finalizeShutdown();
			this.wasProgrammaticallyShutdown = true;
		}
	}

	private void finalizeShutdown() {
		if (metricsWorker != null) {
			metricsWorker.run();
		}
	}

	/**
	 * Passes the factory's execution context and the job context map as it is at the moment of the
	 * call.
	 */
	private List<Metric> collectJMXMetrics() {
		return jmxScrapper.measure(metricsWorkerFactory.getExecutionContext(), jobContextMap);
	}

	/**
	 * Copy and clear happen under one lock, so each metric lands in exactly one batch; with
	 * nothing pending the result is an empty list.
	 */
	Collection<Metric> popMetricsBatch() {
		synchronized (metrics) {
			final Collection<Metric> metricsBatch = new ArrayList<>(metrics.values());
			metrics.clear();
			return metricsBatch;
		}
	}

	/**
	 * Failures are logged and the event is dropped without retry, so one failed send cannot stop
	 * the scheduled worker.
	 */
	private void sendMetrics(final CloudEvent<?> cloudEvent) {
		try {
			tcpClient.send(cloudEvent);
		} catch (Exception e) {
			LOGGER.error("Metrics event could not be sent, it has been discarded", e);
		}
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so the caller's later changes reach the
	 * next scrapes.
	 */
	public void setJobContextMap(final Map<String, String> executionContextMap) {
		this.jobContextMap = executionContextMap;
	}

	/**
	 * The counter is stamped with the current time, the business category and the push frequency;
	 * an invalid name or context key throws instead of returning.
	 */
	public Counter counter(final String name, final Long value, final Map<String, String> context) {
		Counter counter = Metric.builder(name).category(BUSINESS_CATEGORY).context(context).time(OffsetDateTime.now())
				.frequencyMs(pushFrequencyInMs).buildCounter(value);
		addMetricIfValid(counter);
		return counter;
	}

	public Gauge gauge(final String name, final Double value, final Map<String, String> context) {
		Gauge gauge = Metric.builder(name).category(BUSINESS_CATEGORY).context(context).time(OffsetDateTime.now())
				.frequencyMs(pushFrequencyInMs).buildGauge(value);
		addMetricIfValid(gauge);
		return gauge;
	}

	private void addMetricIfValid(final Metric metric) {
		// An invalid metric is never stored: the exception reaches the counter or gauge caller.
		if (metricsValidator.validateMetric(metric)) {
			// Under the lock that popMetricsBatch holds, so no put falls between its copy and clear.
			synchronized (metrics) {
				metrics.put(metric.getIdentifier(), metric);
			}
		} else {
			throw new ObservabilityMetricException(
					String.format("Metric invalid: %s . " + "The name or at least one context key does not match the"
							+ " expected pattern.", metric.getName()));
		}
	}

	/**
	 * Holds the settings; build requires source, accountId, omcHost, omcPort and
	 * pushFrequencyInMs, while executionContext and jmxAllowlist default to empty.
	 */
	public static class Builder {
		private URI source;
		private UUID accountId;
		private String omcHost;
		private Integer omcPort;
		private Map<String, String> executionContext = Collections.emptyMap();
		private Set<String> jmxAllowlist = Collections.emptySet();
		private Integer pushFrequencyInMs;

		public Builder source(final URI source) {
			this.source = source;
			return this;
		}

		public Builder accountId(final UUID accountId) {
			this.accountId = accountId;
			return this;
		}

		public Builder omcHost(final String host) {
			this.omcHost = host;
			return this;
		}

		public Builder omcPort(final Integer omcPort) {
			this.omcPort = omcPort;
			return this;
		}

		public Builder pushFrequencyInMs(final Integer pushFrequencyInMs) {
			this.pushFrequencyInMs = pushFrequencyInMs;
			return this;
		}

		public Builder executionContext(final Map<String, String> executionContext) {
			Objects.requireNonNull(executionContext);
			// Rejects null and keeps a read-only copy, so the caller's later edits have no effect.
			this.executionContext = Collections.unmodifiableMap(new HashMap<>(executionContext));
			return this;
		}

		public Builder jmxAllowlist(final Set<String> jmxAllowlist) {
			Objects.requireNonNull(jmxAllowlist);
			// Copied here; build merges it with the mandatory allowlist.
			this.jmxAllowlist = new HashSet<>(jmxAllowlist);
			return this;
		}

		/**
		 * Scheduling starts before this returns, so the first push may already be under way.
		 */
		public ObservabilityMetricsClient buildAndLaunch() {
			final ObservabilityMetricsClient client = build();
			client.launch();
			return client;
		}

		ObservabilityMetricsClient build() {
			// Each missing required value fails fast with a NullPointerException that names it.
			Objects.requireNonNull(source, "The source for the CloudEvent is missing");
			Objects.requireNonNull(accountId, "The accountId is missing");
			Objects.requireNonNull(omcHost, "The OMC hostname is missing");
			Objects.requireNonNull(omcPort, "The port number of the OMC TCP collector is missing");
			Objects.requireNonNull(pushFrequencyInMs, "The push frequency to the OMC is not defined");

			// One thread named MetricsWorker.
			final ScheduledThreadPoolExecutor metricsWorkerExecutor = new ScheduledThreadPoolExecutor(1,
					runnable -> new Thread(runnable, "MetricsWorker"));
			return new ObservabilityMetricsClient(pushFrequencyInMs,
					new JMXScrapper(MandatoryJMXAllowlist.merge(jmxAllowlist), pushFrequencyInMs),
					new MetricValidatorWithCache(), new TcpRestClient(omcHost, omcPort),
					new MetricsWorker.MetricsWorkerFactory(source, accountId, executionContext, pushFrequencyInMs),
					metricsWorkerExecutor);
		}
	}
}

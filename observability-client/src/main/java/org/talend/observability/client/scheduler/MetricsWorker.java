package org.talend.observability.client.scheduler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.talend.observability.common.model.CloudEvent;
import org.talend.observability.common.model.Metric;
import org.talend.observability.common.model.MetricSet;
import org.talend.observability.common.model.builder.CloudEventBuilder;

/**
 * Runnable task that initiates the collection of metrics and sends the resulting report to the client
 */
public class MetricsWorker implements Runnable {

    private final URI source;
    private final UUID accountId;
    private final Map<String, String> globalContext;
    private final Integer frequencyMs;
    private final Supplier<Collection<Metric>> businessMetricsSupplier;
    private final Supplier<Collection<Metric>> jmxMetricsSupplier;
    private final Consumer<CloudEvent<?>> sendToCollectorConsumer;

    /**
     * Creates a Metrics Worker
     *  @param source The source referring to this client
     * @param accountId The tenant accountId corresponding to this tenant
     * @param globalContext The component execution context
     * @param frequencyMs The frequency in milliseconds for the worker execution
     * @param businessMetricsSupplier The function that will provide the business metrics collection
     * @param jmxMetricsSupplier The function that will provide the JMX metrics collection
     * @param sendToCollectorConsumer A consumer to handle the sending of the cloud event
     */
    MetricsWorker(URI source,
                  UUID accountId,
                  Map<String, String> globalContext,
                  Integer frequencyMs,
                  Supplier<Collection<Metric>> businessMetricsSupplier,
                  Supplier<Collection<Metric>> jmxMetricsSupplier,
                  Consumer<CloudEvent<?>> sendToCollectorConsumer) {
        this.source = source;
        this.accountId = accountId;
        this.globalContext = globalContext;
        this.frequencyMs = frequencyMs;
        this.businessMetricsSupplier = businessMetricsSupplier;
        this.jmxMetricsSupplier = jmxMetricsSupplier;
        this.sendToCollectorConsumer = sendToCollectorConsumer;
    }


    /**
     * Builds and sends one report per call, with all metrics in a single MetricSet carrying the
     * shared context and frequency. An exception from a supplier or from the MetricSet or event
     * builders ends the run before the consumer is called.
     */
    @Override
    public void run() {

        // Gather JMX metrics
        Collection<Metric> jmxMetrics = this.jmxMetricsSupplier.get();

        // Gather business metrics
        Collection<Metric> businessMetrics = this.businessMetricsSupplier.get();

        // First put JMX metrics, then "business" metrics
        List<Metric> allMetrics = new ArrayList<>();
        // Neither supplier may return null, since addAll would throw and nothing would be sent for
        // this run.
        allMetrics.addAll(jmxMetrics);
        allMetrics.addAll(businessMetrics);

        // Prepare events
        MetricSet metricSet = new MetricSet(this.globalContext, this.frequencyMs, allMetrics);

        // Report the metrics
        CloudEvent<MetricSet> cloudEvent = CloudEventBuilder.forMetricSet(this.source, metricSet)
                .accountId(this.accountId)
                .build();

        this.sendToCollectorConsumer.accept(cloudEvent);
    }

    /**
     * Holds the values shared by every worker it creates, so callers pass only the metric sources
     * and the sender. All workers get the same executionContext map instance.
     */
    public static class MetricsWorkerFactory {

        private final URI source;
        private final UUID accountId;
        private final Map<String, String> executionContext;
        private final Integer pushFrequencyInMs;

        public MetricsWorkerFactory(URI source, UUID accountId, Map<String, String> executionContext, Integer pushFrequencyInMs) {
            this.source = source;
            this.accountId = accountId;
            this.executionContext = executionContext;
            this.pushFrequencyInMs = pushFrequencyInMs;
        }


        public MetricsWorker getMetricsWorker(
                Supplier<Collection<Metric>> businessMetricsSupplier,
                Supplier<Collection<Metric>> jmxMetricsSupplier,
                Consumer<CloudEvent<?>> sendToCollectorConsumer) {
            return new MetricsWorker(
                    source,
                    accountId,
                    executionContext,
                    pushFrequencyInMs,
                    businessMetricsSupplier,
                    jmxMetricsSupplier,
                    sendToCollectorConsumer);
        }


        /**
         * Returns the map given to the constructor, not a copy.
         */
        public Map<String, String> getExecutionContext() {
            return this.executionContext;
        }
    }

}

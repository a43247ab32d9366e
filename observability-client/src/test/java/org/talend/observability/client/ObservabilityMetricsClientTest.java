/*
 * Runs the client against an in-process HTTP server on /decanter/collect and checks the JSON it
 * pushes. It also checks that invalid names are refused without queuing anything. The server puts
 * each request body on a queue, so the test can wait for the pushes in order with a timeout.
 */
package org.talend.observability.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.talend.observability.common.model.exception.ObservabilityMetricException;

import com.sun.net.httpserver.HttpServer;

import shaded.obs.com.fasterxml.jackson.databind.JsonNode;
import shaded.obs.com.fasterxml.jackson.databind.ObjectMapper;

class ObservabilityMetricsClientTest {

    private static ObservabilityMetricsClient.Builder builder(int port) {
        // The 60-second frequency is long enough that no scheduled push falls between the first
        // push and the shutdown push.
        return new ObservabilityMetricsClient.Builder().source(URI.create("/remote-engine/e1/task/t1/execution/x1"))
                .accountId(UUID.randomUUID()).omcHost("127.0.0.1").omcPort(port).pushFrequencyInMs(60_000);
    }

    @Test
    void pushesTheNewestMetricPerIdentifierAsJsonOnShutdown() throws Exception {
        final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/decanter/collect", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            final ObservabilityMetricsClient client = builder(server.getAddress().getPort()).build();
            client.launch();
            // the first push starts at once; the metrics below go out with the shutdown push
            assertNotNull(bodies.poll(10, TimeUnit.SECONDS));
            // Non-ASCII label values check that the body travels as UTF-8 and is read back
            // unchanged.
            client.counter("rows_total", 1L, Map.of("job_name", "作业"));
            client.gauge("load", 0.5, Map.of("connector_label", "€"));
            // Same name and context as the first counter, so it replaces that counter: only 42 is
            // expected, not both 1 and 42.
            client.counter("rows_total", 42L, Map.of("job_name", "作业"));
            client.shutdown();

            // poll returns null if no second body arrives within 10 seconds.
            final JsonNode event = new ObjectMapper().readTree(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals("/remote-engine/e1/task/t1/execution/x1", event.get("source").asText());
            assertEquals("1.0", event.get("specversion").asText());
            final Map<String, String> business = new HashMap<>();
            for (JsonNode metric : event.get("data").get("metrics")) {
                // Metrics of other categories in the push are ignored.
                if ("business".equals(metric.get("category").asText())) {
                    // merge joins duplicates with " | ", so a second rows_total entry would make
                    // the map differ from the expected one.
                    business.merge(metric.get("name").asText(), metric.get("type").asText() + " "
                            + metric.get("value").asText() + " " + metric.get("context"), (a, b) -> a + " | " + b);
                }
            }
            assertEquals(Map.of("rows_total", "counter 42 {\"job_name\":\"作业\"}",
                    "load", "gauge 0.5 {\"connector_label\":\"€\"}"), business);
            // No third body: shutdown pushes exactly once.
            assertEquals(0, bodies.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusesAnInvalidNameOrContextKey() {
        final ObservabilityMetricsClient client = builder(1).build();
        // A hyphen fits neither pattern: the name here, the context key on the next line.
        assertThrows(ObservabilityMetricException.class, () -> client.counter("rows-total", 1L, Map.of()));
        assertThrows(ObservabilityMetricException.class, () -> client.gauge("load", 1.0, Map.of("job-name", "x")));
        // Refused metrics never reach the queue.
        assertEquals(0, client.popMetricsBatch().size());
    }
}

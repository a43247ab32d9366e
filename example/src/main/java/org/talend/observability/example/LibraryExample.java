/*
 * Reads metric commands from stdin and queues them on an ObservabilityMetricsClient. The client is
 * set up from the host, port and push-frequency arguments. Each line is split on whitespace into a
 * kind, a name, a value and context labels, and toContext turns those labels into a map;
 * HostExample reuses toContext.
 */
package org.talend.observability.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.common.model.exception.ObservabilityMetricException;

/**
 * Uses the client as a library. Arguments: OMC host, port and push frequency in ms. Each stdin
 * line {@code counter|gauge NAME VALUE [key=value ...]} queues a metric; the end of input shuts
 * the client down, which pushes the last batch.
 */
public class LibraryExample {

    public static void main(String[] args) throws IOException {
        final ObservabilityMetricsClient client = new ObservabilityMetricsClient.Builder()
                .source(URI.create("/example/library"))
                .accountId(UUID.randomUUID())
                .omcHost(args[0])
                .omcPort(Integer.valueOf(args[1]))
                .pushFrequencyInMs(Integer.valueOf(args[2]))
                .buildAndLaunch();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            final String[] words = line.trim().split("\\s+");
            final Map<String, String> context = toContext(words, 3);
            try {
                // Any other first word queues nothing. That includes a blank line, which trims and
                // splits to a single empty word.
                if ("counter".equals(words[0])) {
                    client.counter(words[1], Long.valueOf(words[2]), context);
                } else if ("gauge".equals(words[0])) {
                    client.gauge(words[1], Double.valueOf(words[2]), context);
                }
            } catch (ObservabilityMetricException e) {
                System.err.println(e.getMessage());
            }
        }
        client.shutdown();
    }

    /**
     * Reads the {@code key=value} fields from the given index on.
     */
    static Map<String, String> toContext(String[] fields, int first) {
        final Map<String, String> context = new HashMap<>();
        for (int i = first; i < fields.length; i++) {
            // The limit of 2 keeps any further '=' in the value, so a=b=c gives key a and value
            // b=c. A field without '=' has no second element and throws. A repeated key keeps its
            // last value.
            final String[] keyValue = fields[i].split("=", 2);
            context.put(keyValue[0], keyValue[1]);
        }
        return context;
    }
}

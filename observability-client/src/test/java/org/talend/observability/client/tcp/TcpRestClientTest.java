/*
 * Checks that TcpRestClient sends an event again after the collector first answers 503.
 */
package org.talend.observability.client.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.talend.observability.common.model.CloudEvent;

import com.sun.net.httpserver.HttpServer;

class TcpRestClientTest {

    @Test
    void resendsAfterAServiceUnavailableAnswer() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/decanter/collect", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The first request gets 503 and every later one gets 200.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            // send returns only after the retry, because the count is checked right afterwards
            // without waiting.
            new TcpRestClient("127.0.0.1", server.getAddress().getPort())
                    .send(CloudEvent.builder("type", URI.create("/source"), "data").build());
            // Exactly two requests: one refused, one accepted, and no retry after the 200.
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }
}

package org.talend.observability.client.tcp;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.talend.observability.common.model.CloudEvent;
import org.talend.observability.common.util.MetricsMapper;

import shaded.obs.org.apache.http.client.config.RequestConfig;
import shaded.obs.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.obs.org.apache.http.client.methods.HttpPost;
import shaded.obs.org.apache.http.entity.ContentType;
import shaded.obs.org.apache.http.entity.StringEntity;
import shaded.obs.org.apache.http.impl.client.CloseableHttpClient;
import shaded.obs.org.apache.http.impl.client.HttpClientBuilder;
import shaded.obs.org.apache.http.protocol.HttpContext;
import shaded.obs.org.slf4j.Logger;
import shaded.obs.org.slf4j.LoggerFactory;

/**
 * Posts serialized CloudEvents to the engine's collect endpoint through one HTTP client that is
 * built once and reused for every send.
 */
public class TcpRestClient {

    private static final Logger log = LoggerFactory.getLogger(TcpRestClient.class);

    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRY = 3;
    private static final int DEFAULT_RETRY_INTERVAL_MS = 1000;
    private static final String URL_TEMPLATE = "http://%s:%d/decanter/collect";

    private final String url;
    private final CloseableHttpClient httpClient;

    /**
     * Builds a TcpRestClient
     *
     * @param host host name
     * @param port http port
     */
    public TcpRestClient(String host, Integer port) {
        this.url = String.format(URL_TEMPLATE, host, port);
        this.httpClient = buildHttpClient();
    }

    /**
     * Sends the cloud event populated events to client engine
     */
    public void send(CloudEvent<?> cloudEvent) {
        try {
            // Prepare request content
            String json = MetricsMapper.toJSON(cloudEvent);

            HttpPost post = prepareRequest(json);
            // Retries happen inside execute. The response status is not checked, and an
            // IOException left after retries is logged rather than thrown to the caller.
            CloseableHttpResponse response = httpClient.execute(post);
            if (response != null) {
                // If never called, the connection will stay open forever and be never closed
                response.close();
            }
        } catch (IOException e) {
            log.error("Failed to send payload to engine", e);
        }
    }

    /**
     * Prepares a HTTP POST request for the given request body
     *
     * @param requestBody the JSON request body
     * @return the HTTP POST request
     */
    private HttpPost prepareRequest(String requestBody) {
        HttpPost post = new HttpPost(this.url);
        // Sent as application/json in UTF-8, so labels outside Latin-1 arrive intact.
        StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        post.setEntity(entity);
        return post;
    }

    /**
     * Prepare an Apache HTTP client to use for message sending
     *
     * @return Get the created HTTP client
     */
    private CloseableHttpClient buildHttpClient() {
        HttpClientBuilder builder = HttpClientBuilder.create();

        // Add retry policy
        builder.setServiceUnavailableRetryStrategy(new ObservabilityRestClientUnavailableRetryStrategy(DEFAULT_MAX_RETRY, DEFAULT_RETRY_INTERVAL_MS));
        // Only InterruptedIOException, which covers connect and read timeouts, is retried, up to 3
        // times. Other I/O errors, such as a refused connection, fail at once.
        builder.setRetryHandler((IOException exception, int executionCount, HttpContext context) -> {
            if (executionCount > DEFAULT_MAX_RETRY) {
                return false;
            }

            return (exception instanceof InterruptedIOException);
        });

        // Set connection timeouts
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(DEFAULT_REQUEST_TIMEOUT_MS)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT_MS)
                .setSocketTimeout(DEFAULT_REQUEST_TIMEOUT_MS)
                .build());

        return builder.build();
    }
}

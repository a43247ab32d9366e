package org.talend.observability.client.tcp;

import java.util.Arrays;
import java.util.List;

import shaded.obs.org.apache.http.HttpResponse;
import shaded.obs.org.apache.http.client.ServiceUnavailableRetryStrategy;
import shaded.obs.org.apache.http.protocol.HttpContext;
import shaded.obs.org.slf4j.Logger;
import shaded.obs.org.slf4j.LoggerFactory;

/**
 * Tells the HTTP client to resend a request whose response is 500, 503 or 504, up to maxRetry
 * times, pausing retryInterval milliseconds between attempts.
 */
public class ObservabilityRestClientUnavailableRetryStrategy implements ServiceUnavailableRetryStrategy {

    private static final Logger log = LoggerFactory.getLogger(ObservabilityRestClientUnavailableRetryStrategy.class);

    /**
     * Configured number of attempts
     */
    private final int maxRetry;

    /**
     * Configured duration between attempts
     */
    private final int retryInterval;

    /**
     * Status code indicating that the engine is not yet ready to receive messages or there was an issue during the message sending
     */
    static final int INTERNAL_SERVER_ERROR_STATUS_CODE = 500;

    /**
     * Status code indicating that the engine is not yet ready to receive messages or there was an issue during the message sending
     */
    static final int SERVICE_UNAVAILABLE_STATUS_CODE = 503;

    /**
     * Status code indicating that the engine is not yet ready to receive messages or there was an issue during the message sending
     */
    static final int GATEWAY_TIMEOUT_STATUS_CODE = 504;

    /**
     * Status codes indicating that the engine is not yet ready to receive messages or there was an issue during the message sending
     */
    private static final List<Integer> ERROR_CODES = Arrays.asList(INTERNAL_SERVER_ERROR_STATUS_CODE, SERVICE_UNAVAILABLE_STATUS_CODE,
            GATEWAY_TIMEOUT_STATUS_CODE);

    /**
     * No bounds are checked. A maxRetry of 0 or less means a request is never resent.
     */
    public ObservabilityRestClientUnavailableRetryStrategy(int maxRetry, int retryInterval) {
        this.maxRetry = maxRetry;
        this.retryInterval = retryInterval;
    }

    /**
     * Checks response status to retry or stop with an error
     *
     * @param response         the unavailable response
     * @param executionCount   number of attempts to retry
     * @param context          the execution context
     * @return True if current status code is 500, 503 or 504 which indicates that engine is not ready yet to receive messages
     * and there is at least one retry left.
     */
    @Override
    public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
        // The HTTP client passes 1 after the first response. With maxRetry 3, counts 1 to 3 can
        // retry, so at most 4 requests are sent.
        if (executionCount > maxRetry) {
            log.info("Retry attempt {} exceeded max retry attempts {} to connect to Engine.", executionCount, maxRetry);
            return false;
        }
        // Any other status, including other 5xx and all 4xx codes, is returned to the caller as
        // is.
        if (ERROR_CODES.contains(response.getStatusLine().getStatusCode())) {
            log.info("Retry {}/{}. Could not connect to the engine with {} response: {}", executionCount, maxRetry,
                    response.getStatusLine().getStatusCode(),
                    response.getEntity());
            return true;
        }
        return false;
    }

    /**
     * @return configured retry interval
     */
    @Override
    public long getRetryInterval() {
        // Widened to long, and read by the HTTP client as milliseconds.
        return retryInterval;
    }
}

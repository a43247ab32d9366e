/*
 * Unchecked, so the client's counter and gauge calls can throw it with no throws clause.
 * LibraryExample catches it on each line.
 */
package org.talend.observability.common.model.exception;

/**
 * Thrown when a metric is refused, such as one whose name or context keys are invalid.
 */
public class ObservabilityMetricException extends RuntimeException {

    public ObservabilityMetricException(String message) {
        super(message);
    }
}

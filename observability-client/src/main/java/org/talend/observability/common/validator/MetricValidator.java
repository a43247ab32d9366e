/*
 * Answers whether a metric's name and labels may be accepted.
 */
package org.talend.observability.common.validator;

import org.talend.observability.common.model.Metric;

public interface MetricValidator {

    boolean validateMetric(Metric metric);
}

/*
 * Contract for reacting to one job event, given its context map.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.Map;

public interface JobEventHandler {
    void handleContext(Map<String, String> context);
}

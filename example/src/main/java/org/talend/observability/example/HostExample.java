/*
 * Feeds stdin lines to an ObservabilityBackend the way the audit-logging host would. Each line is
 * split on tabs. The fields after the first become the backend's context map, and the first field
 * is logged as the category. The context is set before every log call, so each event goes out with
 * the fields of its own line.
 */
package org.talend.observability.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.talend.logging.audit.LogLevel;
import org.talend.logging.audit.impl.AuditConfigurationMap;
import org.talend.observability.client.jobs.ObservabilityBackend;

/**
 * Plays the audit-logging host's part: each stdin line {@code CATEGORY<TAB>key=value<TAB>...}
 * becomes the context map and a log call. Settings come from the {@code audit.observability.*}
 * system properties. Main returns without shutting the client down, as a job ends, so the
 * client's JVM-exit listener pushes the last batch.
 */
public class HostExample {

    public static void main(String[] args) throws IOException {
        final ObservabilityBackend backend = new ObservabilityBackend(new AuditConfigurationMap());

        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            // A line with no tab gives one field and so an empty context. A later field without
            // '=' makes toContext throw ArrayIndexOutOfBoundsException, which ends the program.
            final String[] fields = line.split("\t");
            backend.setContextMap(LibraryExample.toContext(fields, 1));
            // Only the category and the context carry data here: the message is empty and no
            // throwable is passed.
            backend.log(fields[0], LogLevel.INFO, "", null);
        }
    }
}

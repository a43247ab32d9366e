/*
 * Checks the merge of mandatory names and what a JMXScrapper measures. It covers which sample
 * names are kept, that every metric gets the jmx category, and when a job context yields nothing.
 * measure is given a task context and a job context.
 */
package org.talend.observability.client.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.observability.common.model.Metric;

class JMXScrapperTest {

    private static final Map<String, String> JOB_CONTEXT = Map.of("pid", "p1", "father_pid", "p0", "root_pid",
            "p0", "process_id", "42", "thread_id", "1", "job_name", "demo");

    @Test
    void mergeAddsTheMandatoryNamesToACopy() {
        final Set<String> allowlist = Set.of("jvm_threads_current");
        assertEquals(Set.of("jvm_threads_current", "jvm_process_cpu_time_total", "jvm_start_time_seconds_total",
                "jvm_process_cpu_load"), MandatoryJMXAllowlist.merge(allowlist));
        assertEquals(Set.of("jvm_threads_current"), allowlist);
    }

    @Test
    void measuresTheCustomAndAllowlistedFamiliesInEveryScrapper() {
        // The loop builds a second scrapper in the same JVM and expects the same families from it.
        for (int i = 0; i < 2; i++) {
            final List<Metric> metrics = new JMXScrapper(MandatoryJMXAllowlist.merge(Set.of("jvm_memory_bytes_used")),
                    1000).measure(Map.of(), Map.of());
            // The allowlist holds the _total sample names, yet the metrics carry the names without
            // _total. The heap and nonheap samples of one family are kept apart by their area
            // label.
            assertEquals(List.of("jvm_memory_bytes_used {area=heap}", "jvm_memory_bytes_used {area=nonheap}",
                    "jvm_process_cpu_load {}", "jvm_process_cpu_time {}", "jvm_start_time_seconds {}"),
                    metrics.stream().map(metric -> metric.getName() + " " + metric.getContext()).sorted()
                            .collect(Collectors.toList()));
            assertTrue(metrics.stream().allMatch(metric -> "jmx".equals(metric.getCategory())));
        }
    }

    @Test
    void aTaskKeepsJvmMetricsOnlyWithTheJobPids() {
        final JMXScrapper scrapper = new JMXScrapper(MandatoryJMXAllowlist.merge(Set.of()), 1000);
        final Map<String, String> task = Map.of("task_id", "t1");
        // The same pids without thread_id and job_name give an empty list.
        assertEquals(List.of(), scrapper.measure(task, Map.of("pid", "p1", "father_pid", "p0", "root_pid", "p0",
                "process_id", "42")));

        final List<Metric> metrics = scrapper.measure(task, JOB_CONTEXT);
        // Three metrics, the mandatory names alone, because the user allowlist is empty.
        assertEquals(3, metrics.size());
        // The labels are the job context minus job_name. task_id from the task map is not among
        // them.
        assertEquals(Map.of("pid", "p1", "father_pid", "p0", "root_pid", "p0", "process_id", "42", "thread_id", "1"),
                metrics.get(0).getContext());
    }
}

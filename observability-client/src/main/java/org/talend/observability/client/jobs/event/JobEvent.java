/*
 * Lists the job event kinds and the category string each one is registered under; the registry
 * keys handlers by these strings, which log receives as its category.
 */
package org.talend.observability.client.jobs.event;

public enum JobEvent {
        JOB_START("jobstart"),
        RUN_COMPONENT("runcomponent"),
        ERROR_COMPONENT("exception"),
        FLOW_INPUT("flowinput"),
        FLOW_EXECUTION("flowexecution"),
        FLOW_OUTPUT("flowoutput"),
        JOB_STOP("jobstop");

        private String category;

        JobEvent(final String category) { this.category = category; }

        public String getCategory() { return category; }
}

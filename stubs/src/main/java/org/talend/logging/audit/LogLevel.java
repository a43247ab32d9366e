/*
 * Stand-in for the audit-logging host, which loads the observability backend and supplies this
 * class at run time. Only the levels that callers pass are here.
 */
package org.talend.logging.audit;

public enum LogLevel {
    INFO
}

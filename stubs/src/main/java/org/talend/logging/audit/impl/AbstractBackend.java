/*
 * Stand-in for the audit-logging host, which loads the observability backend and supplies this
 * class at run time. It holds only what the backend overrides.
 */
package org.talend.logging.audit.impl;

import java.util.Map;

import org.talend.logging.audit.LogLevel;

public abstract class AbstractBackend {

    protected AbstractBackend(String loggerName) {
        // the host names its backends' loggers; the stand-in has no logger
    }

    protected abstract boolean enableMessageFormat();

    public abstract void log(String category, LogLevel level, String message, Throwable throwable);

    public abstract Map<String, String> getCopyOfContextMap();

    public abstract void setContextMap(Map<String, String> newContext);
}

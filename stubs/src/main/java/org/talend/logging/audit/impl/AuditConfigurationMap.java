/*
 * Stand-in for the audit-logging host, which loads the observability backend and supplies this
 * class at run time. The backend reads none of its settings, so it holds none.
 */
package org.talend.logging.audit.impl;

public class AuditConfigurationMap {
}

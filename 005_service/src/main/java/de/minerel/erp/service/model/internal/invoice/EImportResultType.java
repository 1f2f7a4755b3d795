/*
 * Grades an import outcome as informational, warning or failure.
 */
package de.minerel.erp.service.model.internal.invoice;

public enum EImportResultType {
    INFO,
    WARN,
    ERROR
}

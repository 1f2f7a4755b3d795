/*
 * Declares two plain constants with no fields, lookup or message code.
 */
package de.minerel.erp.service.model.jpa.measurement.type;

/**
 * Measurement Validation Flag
 */
@SuppressWarnings({ "PMD.FieldNamingConventions", "PMD.ShortVariable", "UnnecessaryFullyQualifiedName" })
public enum EMeasurementValidationFlag {

    NOT_COMMISSIONED,
    NOT_EXISTING_IN_QUOTATION
}

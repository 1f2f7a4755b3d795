/*
 * Contract for a field reference that renders itself as a path string.
 */
package de.minerel.erp.service.model.internal.fieldname;

public interface FieldName {
    String path();
}

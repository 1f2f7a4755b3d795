/*
 * Records one field's change as its old and new value.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.internal.fieldname.EField;

import lombok.NonNull;

public record FieldChanged(@NonNull EField field, @NonNull String oldValue, @NonNull String newValue) {
}

/*
 * Builds FieldName instances from EField constants and chains them into cascaded names for nested
 * fields. The three basic builders wrap the single-field, indexed and cascaded types. The helpers
 * combine these, e.g. measurementPositionChild(2, X) pairs "measurementPositions[2]" with a simple
 * name for X.
 */
package de.minerel.erp.service.model.internal.fieldname;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import lombok.NonNull;

public final class FieldNamesFactory {
    @Nonnull
    public static CascadedFieldName cascadedFieldName(@NonNull FieldName... fieldNames) {
        // Takes an immutable copy of the varargs array, so later changes to the caller's array do
        // not affect the result; a null element makes copyOf throw NullPointerException.
        return CascadedFieldName.of(ImmutableList.copyOf(fieldNames));
    }

    @Nonnull
    public static CollectionFieldName collectionFieldName(@NonNull EField field, int position) {
        return CollectionFieldName.of(field, position);
    }

    @Nonnull
    public static SimpleFieldName simpleFieldName(@NonNull EField field) {
        return SimpleFieldName.of(field);
    }

    @Nonnull
    public static CascadedFieldName measurementPositionChild(int position, @NonNull EField field) {
        // Indexes the measurementPositions collection first, then names the child field within
        // that element.
        return cascadedFieldName(
                collectionFieldName(EField.MEASUREMENT_POSITIONS, position),
                simpleFieldName(field));
    }

    @Nonnull
    public static CascadedFieldName stageState() {
        return cascadedFieldName(
                simpleFieldName(EField.STAGE),
                simpleFieldName(EField.STAGE_STATE));
    }

    @Nonnull
    public static CascadedFieldName quotationNumber() {
        return cascadedFieldName(
                simpleFieldName(EField.STAGE),
                simpleFieldName(EField.QSTAGE__QUOTATION_NUMBER));
    }

    @Nonnull
    public static CascadedFieldName stagePositionReferenceId() {
        return cascadedFieldName(
                simpleFieldName(EField.STAGE),
                simpleFieldName(EField.QUOTATION_POSITIONS),
                simpleFieldName(EField.STAGE_POSITION_REFERENCE_POSITION_ID));
    }

    @Nonnull
    public static CascadedFieldName stageContactPerson() {
        return cascadedFieldName(
                simpleFieldName(EField.STAGE),
                simpleFieldName(EField.STAGE__CONTACT_PERSON));
    }
}

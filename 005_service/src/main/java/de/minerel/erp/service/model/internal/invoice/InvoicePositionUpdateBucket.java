/*
 * Immutable bundle for one requested invoice position; of null-checks the type, update item and
 * discount and lets id, measurement position and addendum number be null.
 */
package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.common.request.invoice.InvoicePositionUpdateItem;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * One requested invoice position with its type, its measurement position (none for custom positions),
 * its addendum number and the addendum's discount.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class InvoicePositionUpdateBucket {

    @Nullable
    private final Long id;
    @NonNull
    private final EInvoicePositionType invoicePositionType;
    @Nullable
    private final MeasurementPosition measurementPosition;
    @NonNull
    private final InvoicePositionUpdateItem updateItem;
    /**
     * Primitive flag, so it is always set; it is kept apart from the measurement position and not
     * tied to it here.
     */
    private final boolean createMeasurementPosition;
    @Nullable
    private final Long addendumNumber;
    /**
     * Non-null even when addendumNumber is null, so a position without an addendum still carries a
     * discount value.
     */
    @NonNull
    private final BigDecimal discount;
}

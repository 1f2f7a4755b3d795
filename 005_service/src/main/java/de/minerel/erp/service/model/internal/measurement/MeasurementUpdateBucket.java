/*
 * Collects one create or update of a measurement head for the later merge: UpdateBucket keeps the
 * request and the measurement entity, and this class keeps the number to use, the last origin, the
 * stage with the usable stages and positions, the creating and assigned users, the reference id,
 * an optional release order bucket, a flag whether the number may change, and
 * measurementsWithSamePSSRO. It is built only through of, which forwards to the private
 * constructor. Every part is final and exposed through getters alone.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

/**
 * Everything resolved for one create or update of a measurement head: the request and the entity
 * it targets, its stage with all usable stages and positions, the users and the release order.
 */
@Getter
public class MeasurementUpdateBucket extends UpdateBucket<MeasurementUpdateRequest, Measurement> {

    /**
     * Held separately from the entity's own number; this class does not copy one into the other.
     */
    private final String                                      measurementNumber;
    private final EMeasurementOrigin                          lastOrigin;
    private final Quotation                                   quotation;
    /**
     * Quotations and quotationPositions are flat Iterables, while quotationPositionsByQuotation
     * groups positions per stage; nothing here checks that they agree or that quotation is among
     * quotations.
     */
    private final Iterable<Quotation>                         quotations;
    private final Iterable<QuotationPosition>                 quotationPositions;
    private final Map<Quotation, Iterable<QuotationPosition>> quotationPositionsByQuotation;
    private final User                                        createdByUser;
    private final User                                        assignedUser;
    private final String                                      referenceId;
    /**
     * The only field marked nullable; every constructor parameter except this one and the boolean
     * is null-checked by Lombok.
     */
    @Nullable
    private final ReleaseOrderUpdateBucket                    releaseOrderUpdateBucket;
    /**
     * Primitive, so always true or false; the bucket only carries it, and nothing in this class
     * reads it.
     */
    private final boolean                                     updateMeasurementNumberAllowed;
    /**
     * Non-null but may be empty.
     */
    private final Iterable<Measurement>                       measurementsWithSamePSSRO;

    /**
     * Private so of is the only entry point; Lombok puts the null checks after the super call, so
     * they run once UpdateBucket's constructor has returned.
     */
    private MeasurementUpdateBucket(@NonNull final MeasurementUpdateRequest request,
                                    @NonNull final String measurementNumber,
                                    @NonNull final Measurement entity,
                                    @NonNull final EMeasurementOrigin lastOrigin,
                                    @NonNull final Quotation quotation,
                                    @NonNull final Iterable<Quotation> quotations,
                                    @NonNull final Iterable<QuotationPosition> quotationPositions,
                                    @NonNull final Map<Quotation, Iterable<QuotationPosition>> quotationPositionsByQuotation,
                                    @NonNull final User createdByUser,
                                    @NonNull final User assignedUser,
                                    @NonNull final String referenceId,
                                    @Nullable final ReleaseOrderUpdateBucket releaseOrderUpdateBucket,
                                    final boolean updateMeasurementNumberAllowed,
                                    @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {

        // Existing is always passed as null here, so for this bucket UpdateBucket never receives a
        // prior entity, whether the request creates or updates.
        super(request, entity, null);

        this.measurementNumber = measurementNumber;
        this.lastOrigin = lastOrigin;
        this.quotation = quotation;
        this.quotations = quotations;
        this.quotationPositions = quotationPositions;
        this.quotationPositionsByQuotation = quotationPositionsByQuotation;
        this.createdByUser = createdByUser;
        this.assignedUser = assignedUser;
        this.referenceId = referenceId;
        this.releaseOrderUpdateBucket = releaseOrderUpdateBucket;
        this.updateMeasurementNumberAllowed = updateMeasurementNumberAllowed;
        this.measurementsWithSamePSSRO = measurementsWithSamePSSRO;
    }

    /**
     * Use factory
     */
    @Nonnull
    public static MeasurementUpdateBucket of(@NonNull final MeasurementUpdateRequest request,
                                             @NonNull final String measurementNumber,
                                             @NonNull final Measurement entity,
                                             @NonNull final EMeasurementOrigin lastOrigin,
                                             @NonNull final Quotation quotation,
                                             @NonNull final Iterable<Quotation> quotations,
                                             @NonNull final Iterable<QuotationPosition> quotationPositions,
                                             @NonNull final Map<Quotation, Iterable<QuotationPosition>> quotationPositionsByQuotation,
                                             @NonNull final User createdByUser,
                                             @NonNull final User assignedUser,
                                             @NonNull final String referenceId,
                                             @Nullable final ReleaseOrderUpdateBucket releaseOrderUpdateBucket,
                                             final boolean updateMeasurementNumberAllowed,
                                             @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {

        // Of also null-checks its own @NonNull parameters before this call, so a null argument
        // fails here first; the arguments are forwarded in declaration order.
        return new MeasurementUpdateBucket(request, measurementNumber, entity, lastOrigin, quotation, quotations,
                                           quotationPositions, quotationPositionsByQuotation, createdByUser, assignedUser,
                                           referenceId, releaseOrderUpdateBucket, updateMeasurementNumberAllowed,
                                           measurementsWithSamePSSRO);
    }
}

/*
 * Pairs one quotation stage with the position update buckets to apply to it; of builds a filled
 * instance, and Lombok's @Data adds accessors whose setters reject null.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import lombok.Data;
import lombok.NonNull;

@Data()
public class QStagePositionsUpdateBucket {

    @NonNull
    private Quotation                            stage;
    @NonNull
    private Iterable<QStagePositionUpdateBucket> positionUpdateBuckets;

    public static QStagePositionsUpdateBucket of(
        @NonNull final Quotation stage,
        @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets) {

        return new QStagePositionsUpdateBucket(
            stage,
            positionUpdateBuckets
        );
    }

    private QStagePositionsUpdateBucket(
        @NonNull final Quotation stage,
        @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets) {
        this.stage = stage;
        this.positionUpdateBuckets = positionUpdateBuckets;
    }

    /**
     * Leaves both fields null until the setters are called, because Lombok's null checks run only
     * in the setters and in the annotated constructor.
     */
    public QStagePositionsUpdateBucket() {
    }

}

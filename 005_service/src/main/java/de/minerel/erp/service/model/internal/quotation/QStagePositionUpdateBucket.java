/*
 * Describes one requested change to a stage position as an immutable tree node: the position's
 * optional id, its position, jumbo and alternative types, the request item, an optional existing
 * position it refers to, and nested child buckets of the same type. Instances come only from the
 * static of factory, which forwards to the private constructor. Lombok adds getters, toString and
 * field-by-field equality.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class QStagePositionUpdateBucket {

    @Nullable
    private final
    Long                    id;
    @NonNull
    private final
    EPositionType           positionType;
    @NonNull
    private final
    EPositionType           jumboPositionType;
    @NonNull
    private final
    EAlternativePositionType alternativePositionType;
    @NonNull
    private final
    StagePositionUpdateItem      updateItem;
    @Nullable
    private final
    QuotationPosition       referencePosition;
    /**
     * Stored as given rather than copied, so a mutable collection passed in can still change
     * afterwards; equals, hashCode and toString walk into it, recursing through the whole child
     * tree.
     */
    @NonNull
    private final
    Iterable<QStagePositionUpdateBucket> children;

    static public QStagePositionUpdateBucket of(
        @Nullable Long id,
        @NonNull EPositionType positionType,
        @NonNull EPositionType jumboPositionType,
        @NonNull EAlternativePositionType alternativePositionType,
        @NonNull StagePositionUpdateItem updateItem,
        @Nullable QuotationPosition referencePosition,
        @NonNull Iterable<QStagePositionUpdateBucket> children) {

        return new QStagePositionUpdateBucket(
            id,
            positionType,
            jumboPositionType,
            alternativePositionType,
            updateItem,
            referencePosition,
            children);
    }

    private QStagePositionUpdateBucket(
        @Nullable Long id,
        @NonNull EPositionType positionType,
        @NonNull EPositionType jumboPositionType,
        @NonNull EAlternativePositionType alternativePositionType,
        @NonNull StagePositionUpdateItem updateItem,
        @Nullable QuotationPosition referencePosition,
        @NonNull Iterable<QStagePositionUpdateBucket> children) {
        this.id = id;
        this.positionType = positionType;
        this.jumboPositionType = jumboPositionType;
        this.alternativePositionType = alternativePositionType;
        this.updateItem = updateItem;
        this.referencePosition = referencePosition;
        this.children = children;
    }
}

/*
 * Groups an external release order, its internal release order and an optional quotation stage
 * into one immutable value. The private constructor makes the factory the only way to create it.
 */
package de.minerel.erp.service.model.internal.pss;

import de.minerel.erp.service.model.jpa.measurement.ExtPssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@ToString
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class PssReleaseOrderUpdateBucket
{

    public static PssReleaseOrderUpdateBucket of(@NonNull final ExtPssReleaseOrder extPssReleaseOrder,
                                                 @NonNull final PssReleaseOrder pssReleaseOrder,
                                                 @Nullable final Quotation stage)
    {
        return new PssReleaseOrderUpdateBucket(extPssReleaseOrder, pssReleaseOrder, stage);
    }

    @NonNull
    ExtPssReleaseOrder extPssReleaseOrder;

    @NonNull
    PssReleaseOrder pssReleaseOrder;

    /**
     * The stage alone may be null, so callers must check it before use.
     */
    @Nullable
    Quotation stage;

}

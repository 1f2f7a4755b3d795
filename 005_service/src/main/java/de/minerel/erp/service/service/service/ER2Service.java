package de.minerel.erp.service.service.service;

import de.minerel.erp.service.model.internal.quotation.StageER2Bucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Result;

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Contract for handing an ER2 stage file to its output folder; pushSilent turns IO failures into a
 * negative result, push lets them propagate.
 */
public interface ER2Service {

    /**
     * pushes a Stage to the ER2 Folder and returns a result
     * <br /><br />
     * this method will not throw an Exception but will return a result with negative outcome
     * instead
     *
     * @param bucket the bucket to push
     *
     * @return the result
     */
    @Nonnull
    StageER2Result pushSilent(@NonNull final StageER2Bucket bucket);

    /**
     * pushes a Stage to the ER2 Folder and returns a result
     *
     * @param bucket the bucket to push
     *
     * @return the result
     *
     * @throws IOException in case something goes wrong
     */
    @Nonnull
    StageER2Result push(@NonNull final StageER2Bucket bucket) throws IOException;
}

/*
 * Converts measurement positions between standard and transposed form. The mapper translates
 * requests and responses to internal models, and TranspositionHelper does the transformation
 * itself. transpose maps the request into a pair of remarks and standard positions, transposes it
 * and maps the result back. transposeAndUngroup maps a transposed table and its remarks in,
 * untransposes it and maps each standard position. It then adds a remark for each row whose text
 * the helper returns as missing, and merges those with the given remarks into one list ordered by
 * row index.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.measurement.MeasurementPositionsStandardToTransposeRequest;
import de.minerel.erp.common.request.measurement.MeasurementPositionsTransposeToStandardRequest;
import de.minerel.erp.common.response.measurement.MeasurementPositionsTransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionsUntransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionsUntransposedResponse;
import de.minerel.erp.common.response.measurement.MeasurementTransposedRemarkCommon;
import de.minerel.erp.service.helper.TranspositionHelper;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionStandardToTranspose;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionTransposedToStandard;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionsTransposed;
import de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark;
import de.minerel.erp.service.service.mapper.TranspositionMapper;
import de.minerel.erp.service.service.route.TranspositionRoute;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TranspositionRouteImpl implements TranspositionRoute {

    private final TranspositionMapper transpositionMapper;

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public MeasurementPositionsTransposedCommon transpose(
            @NonNull final MeasurementPositionsStandardToTransposeRequest
                    measurementPositionsStandardToTransposeRequest) {

        // The left side holds the remarks and the right side the standard positions, which the
        // helper consumes as one pair.
        final Pair<Iterable<MeasurementTransposedRemark>, Iterable<MeasurementPositionStandardToTranspose>>
                measurementTransposeInput = this.transpositionMapper
                .mapToIntern(measurementPositionsStandardToTransposeRequest);

        //
        //  ------------------------------------------------------------------------------------------------------------
        //      transpose
        //  ------------------------------------------------------------------------------------------------------------
        //

        final MeasurementPositionsTransposed measurementPositionsTransposed = TranspositionHelper.transpose(
                measurementTransposeInput);

        return this.transpositionMapper.map(measurementPositionsTransposed);
    }

    @Override
    @Nonnull
    public MeasurementPositionsUntransposedResponse transposeAndUngroup(
            @NonNull final MeasurementPositionsTransposeToStandardRequest measurementPositionsTransposeToStandardRequest) {

        final MeasurementPositionsTransposedCommon measurementPositionsTransposedInput      = measurementPositionsTransposeToStandardRequest.getMeasurementPositionsTransposed();
        // A null remark list counts as empty, so the mapper call and the later stream merge always
        // get a list.
        final List<MeasurementTransposedRemarkCommon> measurementTransposedRemarks  = MoreObjects.firstNonNull(measurementPositionsTransposedInput.getTransposedRemarks(),
                ImmutableList.of());

        final MeasurementPositionsTransposed measurementPositionsTransposed = this.transpositionMapper.map(measurementPositionsTransposedInput, measurementTransposedRemarks);

        // The left side holds remark texts the helper returns as missing, and the right side the
        // standard positions, in the helper's order.
        final Pair<Iterable<String>, Iterable<MeasurementPositionTransposedToStandard>> untransposeResult = TranspositionHelper.unTranspose(
                measurementPositionsTransposed);

        final Iterable<String> missingRemarks = untransposeResult.getLeft();
        final Iterable<MeasurementPositionTransposedToStandard> standardPositions = untransposeResult.getRight();

        // map the Standard Positions
        final ImmutableList.Builder<MeasurementPositionsUntransposedCommon> measurementPositionCommonBuilder = ImmutableList.builder();

        // Each position is mapped in the order the helper returned it, and that order is kept in
        // the response list.
        for (final MeasurementPositionTransposedToStandard measurementPositionTransposedToStandard : standardPositions) {
            measurementPositionCommonBuilder.add(this.transpositionMapper.map(measurementPositionTransposedToStandard));
        }

        // put the missing Rows into the transposed Remarks

        final List<MeasurementTransposedRemarkCommon> missingTransposedRemarks = Lists.newArrayList();

        // Each row whose remark text is among the returned texts gets a new remark with that row's
        // sequential number. The lookup is a linear equals-based scan of the returned texts for
        // every row.
        for (final MeasurementPositionsTransposedCommon.Row row : measurementPositionsTransposedInput.getRows()) {

            final String  remark              = row.getRemarks();
            final Integer sequentialNumber    = row.getSequentialNumber();

            final boolean isMissing = Iterables.contains(missingRemarks, remark);

            if (isMissing) {
                // These added remarks are merged with the given ones, sorted by row index, and
                // then reduced by equals with the first occurrence kept. For example, given
                // remarks at rows 4 and 1 plus an added one at row 2 come out as 1, 2, 4.
                missingTransposedRemarks.add(MeasurementTransposedRemarkCommon.of(remark, sequentialNumber));
            }
        }

        // fuse and sort the Remarks

        final List<MeasurementTransposedRemarkCommon> allTransposedRemarks = Streams
                .concat(
                        measurementTransposedRemarks.stream(),
                        missingTransposedRemarks.stream())
                .sorted(Comparator.comparing(MeasurementTransposedRemarkCommon::getRowIndex))
                .distinct()
                .collect(ImmutableList.toImmutableList());

        final ImmutableList<MeasurementPositionsUntransposedCommon> measurementPositionsUntransposedCommons = measurementPositionCommonBuilder.build();

        // The response pairs the mapped standard positions with the merged remark list.
        return MeasurementPositionsUntransposedResponse.of(measurementPositionsUntransposedCommons, allTransposedRemarks);
    }
}

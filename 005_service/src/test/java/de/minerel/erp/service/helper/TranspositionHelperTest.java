/*
 * Checks TranspositionHelper, which turns a standard list of measurement positions into columns,
 * one per position number with a cell per remark, and turns those columns back into positions. The
 * first test sends three positions through transpose and then unTranspose. It checks the column
 * sums and that each (remark, position number) pair keeps its quantity and its position id. The
 * second test checks that a position without a squad wage per unit still gives a column, and that
 * the column's aggregated squad wage is zero.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.transposition.Column;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionStandardToTranspose;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionTransposedToStandard;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionsTransposed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static de.lanneria.common.helper.IterableHelper.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TranspositionHelperTest {

    @Test
    void positionsTransposedAndBackKeepTheirQuantities() {
        // The left list of the pair is empty; all positions go in the right list. Column 01.0010
        // gets 2 × 3 = 6 from Nord plus 1.5 from Süd (no factor, so the amount alone), giving
        // 7.500. Column 01.0020 gets 4.000 from Nord alone. BigDecimal.equals also compares the
        // scale, so the expected values must carry three decimals.
        final MeasurementPositionsTransposed transposed = TranspositionHelper.transpose(Pair.of(ImmutableList.of(), ImmutableList.of(
                position("01.0010", "2", "3", "Nord", 1, 11L),
                position("01.0020", "4", null, "Nord", 2, 12L),
                position("01.0010", "1.5", null, "Süd", 3, 13L))));

        // one column per position number, summing the products of both remarks
        assertEquals(ImmutableMap.of("01.0010", new BigDecimal("7.500"), "01.0020", new BigDecimal("4.000")),
                     stream(transposed.getColumns()).collect(toImmutableMap(Column::getId, Column::getAmountAggregated)));

        // Only the right side of the returned pair is checked.
        final Iterable<MeasurementPositionTransposedToStandard> standard = TranspositionHelper.unTranspose(transposed).getRight();

        // back in standard form every (remark, position number) keeps its quantity and its position id;
        // the empty "Süd" cell of 01.0020 gives no position
        final Map<String, String> quantities = stream(standard).collect(toImmutableMap(
                item -> item.getRemarks() + "/" + item.surrogatePositionNumber(),
                item -> item.getAmount().toPlainString() + "#" + item.getMeasurementPositionId()));
        // The Nord quantity of 01.0010 comes back as the product 6.000, not the raw amount 2.
        // toImmutableMap throws on a duplicate key, so this also proves each pair appears once.
        assertEquals(ImmutableMap.of("Nord/01.0010", "6.000#11", "Nord/01.0020", "4.000#12", "Süd/01.0010", "1.500#13"), quantities);
    }

    @Test
    void columnWithoutSquadWagePerUnitIsTransposed() {
        // Passes null where position() passes BigDecimal.TEN, and gives no factor.
        final MeasurementPositionsTransposed transposed = TranspositionHelper.transpose(Pair.of(ImmutableList.of(), ImmutableList.of(
                MeasurementPositionStandardToTranspose.of("01.0010", new BigDecimal("2"), null, null, null, "Nord", LocalDate.of(2024, 5, 1),
                                                          null, BigDecimal.ONE, "Text", "m", 1, null, 11L, null))));

        // compareTo is used instead of equals so that a zero of any scale passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(stream(transposed.getColumns()).findFirst().orElseThrow().getSquadWageAggregated()));
    }

    /**
     * Fixes the date, the text and the unit. A null factor1 string stays null instead of being
     * parsed.
     */
    private static MeasurementPositionStandardToTranspose position(final String positionNumber, final String amount, final String factor1,
                                                                   final String remarks, final int sequenceNumber, final Long id) {
        return MeasurementPositionStandardToTranspose.of(positionNumber, new BigDecimal(amount), null == factor1 ? null : new BigDecimal(factor1),
                                                         null, null, remarks, LocalDate.of(2024, 5, 1), BigDecimal.TEN, BigDecimal.ONE,
                                                         "Text " + positionNumber, "m", sequenceNumber, null, id, null);
    }
}

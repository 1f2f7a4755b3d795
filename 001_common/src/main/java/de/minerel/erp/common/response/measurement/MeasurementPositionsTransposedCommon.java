/*
 * Response data holder that nests three types: the table holds Column and Row lists, and each Row
 * maps column ids to Cell objects. Lombok generates getters, setters, equals, hashCode and
 * toString for the outer type and each nested type. Each of the four types has a private no-args
 * constructor, so outside code builds instances only through the static of factory. The factory
 * takes every field in declaration order, so reordering fields changes its parameter order. For
 * example, the outer factory is of(columns, rows, transposedRemarks).
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The transposed measurement table: one column per position, one row per measured line, the cells
 * keyed by column id, and the remark rows.
 */
@Schema(description = "Measurement Positions Transposed Table")
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionsTransposedCommon {

    @Schema(description = "The Columns (Positions)")
    private List<Column> columns;

    @Schema(description = "The Rows")
    private List<Row> rows;

    @Schema(description = "The Transposed Remarks")
    private List<MeasurementTransposedRemarkCommon> transposedRemarks;

    @Schema(description = "A Column (Position) of the Transposed Table")
    @Data
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @AllArgsConstructor(staticName = "of")
    public static class Column {

        /**
         * Key under which Row.cells stores this column's cells; Cell.columnId repeats the same
         * value.
         */
        private String id;
        private String surrogatePositionNumber;
        private String shortText;
        private String unit;
        private BigDecimal squadWagePerUnit;
        private BigDecimal squadWageAggregated;
        private BigDecimal amountAggregated;
        private BigDecimal pricePerUnit;
        private Integer transposedSortIndex;
        @Nullable
        private Long positionId;
    }

    @Schema(description = "A Row of the Transposed Table; cells keyed by column id")
    @Data
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @AllArgsConstructor(staticName = "of")
    public static class Row {

        private String remarks;
        private Integer sequentialNumber;
        /**
         * Keyed by Column.id. Map.get returns null for a column id with no entry, so readers must
         * allow a row to have no cell for some columns.
         */
        private Map<String, Cell> cells;
    }

    @Schema(description = "A Cell of the Transposed Table")
    @Data
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @AllArgsConstructor(staticName = "of")
    public static class Cell {

        private String columnId;
        @Nullable
        private BigDecimal amount;
        private Integer sequenceNumberMeasurementStandard;
        private Integer sequenceNumberMeasurementTransposed;
        private LocalDate accountingMonth;
        private Iterable<Long> measurementPositionIds;
    }
}

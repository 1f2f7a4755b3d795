package de.minerel.erp.service.model.internal.pdfbox;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * A text cell that also carries the number it shows, its kind and its row/column key, so that
 * sums can be built from the printed table.
 */
@Getter
@SuperBuilder
public class ValuedTextCell extends TextCell {

    private final BigDecimal value;

    private final EValueSource source;

    /**
     * Row and column keys let sums group cells independently of table position.
     */
    private final String rowKey;

    private final String columnKey;
}

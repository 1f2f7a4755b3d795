package de.minerel.erp.service.service.service.print;

import de.minerel.erp.service.model.internal.pdfbox.EValueSource;

import java.math.BigDecimal;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Generalized print column interface.
 * <p>
 * This is a generalized way to describe columns for printing without doing any concrete impl here.
 * </p>
 */
public interface PrintColumn<T> {

    /**
     * Heading text printed for this column.
     */
    @Nonnull
    String getName();

    /**
     * Relative width of the column in the printed table.
     */
    float getWidth();

    boolean isValueCell();

    @Nonnull
    Function<T, String> getTextFn();

    /**
     * Extracts the numeric value of a row, used when the column is a value cell.
     */
    @Nonnull
    Function<T, BigDecimal> getValueFn();

    @Nonnull
    EValueSource getSource();

}

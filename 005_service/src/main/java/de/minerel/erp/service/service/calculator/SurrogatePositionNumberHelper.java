/*
 * Builds dot-separated position identifiers from a position's four grouping levels, its position
 * number, an optional sub-position number and, unless reduced, a one-letter alternative marker.
 * Every method collects the parts in that fixed order, trims them, drops blank ones and joins the
 * rest with '.', so absent levels leave no empty segments. The measurement and quotation variants
 * read corresponding fields in the same order, so equal values give equal strings. For example,
 * levels "01", " 02 ", null and "", position "10", sub-position 3 and YES__INCLUDE_IN_CALCULATION
 * give "01.02.10.3.o".
 */
package de.minerel.erp.service.service.calculator;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import de.minerel.erp.common.request.measurement.MeasurementPositionUpdateItem;
import de.minerel.erp.common.request.quotation.StagePositionModificationItem;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class SurrogatePositionNumberHelper {

    /**
     * skipNulls is a second guard. The lists never hold null, because each part passes through
     * trimToEmpty and blanks are filtered out before joining.
     */
    private static final Joiner JOINER = Joiner.on('.').skipNulls();

    /**
     * For a MeasurementPosition, the position number comes from getQuotationPositionNumber and the
     * sub-position from getQuotationSubPositionNumber. Passing reduced=true leaves out the
     * alternative marker.
     */
    @Nonnull
    public static String surrogatePositionNumber(final @NonNull MeasurementPosition measurementPosition,
                                                 final boolean reduced) {

        final List<String> values = Lists.newArrayList();

        values.add(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel1()));
        values.add(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel2()));
        values.add(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel3()));
        values.add(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel4()));
        values.add(StringUtils.trimToEmpty(measurementPosition.getQuotationPositionNumber()));

        final Integer quotationSubPositionNumber = measurementPosition.getQuotationSubPositionNumber();

        // A sub-position of 0 becomes "0", which is not blank and so stays in the result. Only
        // null omits the segment.
        if (null != quotationSubPositionNumber) {
            values.add(quotationSubPositionNumber + "");
        }

        if (!reduced) {


            // A null alternative type counts as NO. Its marker is empty and is then filtered out,
            // so no trailing dot appears.
            final EAlternativePositionType alternativePositionType =
                    MoreObjects.firstNonNull(measurementPosition.getAlternativePositionType(),
                            EAlternativePositionType.NO);

            final String alternativePositionTypeTxt = alternativePositionTypeTxt(alternativePositionType);

            values.add(alternativePositionTypeTxt);
        }

        return JOINER.join(values.stream()
                .filter(StringUtils::isNotBlank)
                .iterator());
    }

    /**
     * Delegates entirely to the item's own surrogatePositionNumber method; this helper adds
     * nothing to its result.
     */
    @Nonnull
    public static String surrogatePositionNumber(final @NonNull MeasurementPositionUpdateItem measurementPositionUpdateItem) {

        return measurementPositionUpdateItem.surrogatePositionNumber();
    }

    /**
     * Uses the same layout as the measurement variant, but with the quotation's own position and
     * sub-position numbers. With reduced=true it yields exactly what positionNumber yields.
     */
    @Nonnull
    public static String surrogatePositionNumber(final @NonNull QuotationPosition quotationPosition,
                                                 final boolean reduced) {

        final List<String> values = Lists.newArrayList();

        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel1()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel2()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel3()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel4()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getPositionNumber()));

        final Integer subPositionNumber = quotationPosition.getSubPositionNumber();

        if (null != subPositionNumber) {
            values.add(subPositionNumber + "");
        }

        if (!reduced) {

            final EAlternativePositionType alternativePositionType =
                    MoreObjects.firstNonNull(quotationPosition.getAlternativePositionType(),
                            EAlternativePositionType.NO);

            final String alternativePositionTypeTxt = alternativePositionTypeTxt(alternativePositionType);

            values.add(alternativePositionTypeTxt);
        }

        return JOINER.join(values.stream()
                .filter(StringUtils::isNotBlank)
                .iterator());
    }

    /**
     * Joins only the four grouping levels; for example, "01", "", "03" and null give "01.03". A
     * position with no levels gives the empty string.
     */
    @Nonnull
    public static String groupingLevel(final @NonNull QuotationPosition quotationPosition) {

        final List<String> values = Lists.newArrayList();

        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel1()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel2()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel3()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel4()));

        return JOINER.join(values.stream()
                .filter(StringUtils::isNotBlank)
                .iterator());
    }

    /**
     * Equivalent to surrogatePositionNumber(quotationPosition, true): it joins the grouping
     * levels, position number and sub-position, and never adds the alternative marker.
     */
    @Nonnull
    public static String positionNumber(final @NonNull QuotationPosition quotationPosition) {

        final List<String> values = Lists.newArrayList();

        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel1()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel2()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel3()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getGroupingElementLevel4()));
        values.add(StringUtils.trimToEmpty(quotationPosition.getPositionNumber()));

        final Integer subPositionNumber = quotationPosition.getSubPositionNumber();

        if (null != subPositionNumber) {
            values.add(subPositionNumber + "");
        }

        return JOINER.join(values.stream()
                .filter(StringUtils::isNotBlank)
                .iterator());
    }

    /**
     * Unlike the entity variants, this one has no reduced flag and always appends the marker. The
     * alternative type arrives as a string and is trimmed to empty when null before it is
     * resolved.
     */
    @Nonnull
    public static String surrogatePositionNumber(final @NonNull StagePositionModificationItem modificationItem) {

        final List<String> values = Lists.newArrayList();

        values.add(StringUtils.trimToEmpty(modificationItem.getGroupingElementLevel1()));
        values.add(StringUtils.trimToEmpty(modificationItem.getGroupingElementLevel2()));
        values.add(StringUtils.trimToEmpty(modificationItem.getGroupingElementLevel3()));
        values.add(StringUtils.trimToEmpty(modificationItem.getGroupingElementLevel4()));
        values.add(StringUtils.trimToEmpty(modificationItem.getPositionNumber()));

        final Integer subPositionNumber = modificationItem.getSubPositionNumber();

        if (null != subPositionNumber) {
            values.add(subPositionNumber + "");
        }


        final String alternativePositionType =
                StringUtils.trimToEmpty(modificationItem.getAlternativePositionType());

        final String alternativePositionTypeTxt = alternativePositionTypeTxt(alternativePositionType);

        values.add(alternativePositionTypeTxt);

        return JOINER.join(values.stream()
                .filter(StringUtils::isNotBlank)
                .iterator());
    }

    /**
     * Resolves the string through EAlternativePositionType.lookup with NO as the default, then
     * maps the resulting enum to its marker.
     */
    @Nonnull
    private static String alternativePositionTypeTxt(final @NonNull String alternativePositionTypeCand) {

        final EAlternativePositionType alternativePositionType =
                EAlternativePositionType.lookup(alternativePositionTypeCand, EAlternativePositionType.NO);

        return alternativePositionTypeTxt(alternativePositionType);
    }

    /**
     * Only the two YES types have a marker: "x" when excluded from calculation and "o" when
     * included. Every other value yields the empty string, which callers drop as blank.
     */
    @Nonnull
    private static String alternativePositionTypeTxt(final @NonNull EAlternativePositionType alternativePositionType) {

        if (EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION == alternativePositionType) {
            return "x";
        }

        if (EAlternativePositionType.YES__INCLUDE_IN_CALCULATION == alternativePositionType) {
            return "o";
        }

        return "";
    }
}

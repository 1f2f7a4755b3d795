/*
 * Static helpers that build German labels for invoice sum and discount rows, format BigDecimal
 * values with a fallback text, and assemble a PrintSetup from layout configuration, company
 * configuration and a chosen font size. The addendum label methods switch on the invoice's
 * position-wording option between a numbered label and a singular or plural position label.
 * asCurrency and asPercentage build on asString, which decides between the formatted number and
 * the fallback. printSetup loads its fonts into the given PDDocument, so its result is tied to
 * that document. The class is also registered as a Spring bean, but its methods are static and
 * need no instance.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.Iterables;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceAddendumDiscountMetaData;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintRow;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintInfo;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.springframework.stereotype.Service;

/**
 * <h1>PrintHelper</h1>
 * <p>
 * Shared labels, number formatting and print setup for print classes
 */

@Service
public class PrintHelper {

    /**
     * With the option off, the label depends only on the addendum number. With it on, Guava's
     * Iterables.size walks the group's rows: 3 rows give "Summe Zusatzpositionen", while 1 or 0
     * rows give "Summe Zusatzposition".
     */
    @Nonnull
    public static String addendumName(@NonNull final InvoicePositionPrintGroup printGroup,
                                      @NonNull final InvoicePrintInfo invoicePrintInfo) {
        final boolean optionAddendumPositionWording = invoicePrintInfo.isOptionAddendumPositionWording();
        final Long addendumNumber = printGroup.getAddendumNumber();
        if (!optionAddendumPositionWording) {
            // A null addendum number fails here only, because the single-argument overload's
            // Lombok @NonNull throws NullPointerException; with the option on, a null number is
            // never read.
            return PrintHelper.addendumName(addendumNumber);
        }
        final Iterable<InvoicePositionPrintRow> rows = printGroup.getRows();
        return Iterables.size(rows) > 1 ? "Summe Zusatzpositionen" : "Summe Zusatzposition";
    }

    /**
     * Same choice as the group overload, but the count is the stored position amount instead of
     * counted rows: 2 gives the plural, while 1, 0 or a negative amount gives the singular.
     */
    @Nonnull
    public static String addendumName(@NonNull final InvoiceAddendumDiscountMetaData invoiceAddendumDiscountMetaData,
                                      @NonNull final InvoicePrintInfo invoicePrintInfo) {
        final boolean optionAddendumPositionWording = invoicePrintInfo.isOptionAddendumPositionWording();
        final Long addendumNumber = invoiceAddendumDiscountMetaData.getAddendumNumber();
        if (!optionAddendumPositionWording) {
            return PrintHelper.addendumName(addendumNumber);
        }
        final int positionAmount = invoiceAddendumDiscountMetaData.getPositionAmount();
        return positionAmount > 1 ? "Summe Zusatzpositionen" : "Summe Zusatzposition";
    }

    /**
     * Objects.equals compares the boxed Long with a boxed 0L by value, so 0 gives "Summe aus
     * Auftrag" and 4 gives "Summe aus Nachtrag 4".
     */
    public static String addendumName(@NonNull final Long addendumNumber) {
        return (Objects.equals(addendumNumber, 0L))
                ? "Summe aus Auftrag"
                : String.format("Summe aus Nachtrag %s", addendumNumber);
    }

    /**
     * Only a negative value counts as a surcharge: -5 gives "Zuschlag", while 0 and 5 give
     * "Nachlass".
     */
    @Nonnull
    public static String discountName(@NonNull final BigDecimal discount) {
        return discount.compareTo(BigDecimal.ZERO) < 0 ? "Zuschlag" : "Nachlass";
    }

    @Nonnull
    public static String asString(@Nullable final BigDecimal value, @NonNull final String fallback, final boolean printZero) {
        // compareTo ignores scale, so 0.00 counts as zero here, unlike equals. A null value always
        // yields the fallback; 0.00 yields it only when printZero is false, and otherwise
        // BigDecimalHelper formats it.
        if (null != value && (0 != value.compareTo(BigDecimal.ZERO) || printZero)) {
            return BigDecimalHelper.asString(value);
        } else {
            return fallback;
        }
    }

    @Nonnull
    public static String asCurrency(@Nullable final BigDecimal value, @NonNull final String fallback, final boolean printZero) {
        final String numericValueAsString = PrintHelper.asString(value, fallback, printZero);
        // The suffix is appended even when the fallback was chosen, so null with fallback "-"
        // prints "- EUR".
        return String.format("%s EUR", numericValueAsString);
    }

    @Nonnull
    public static String asPercentage(@Nullable final BigDecimal value, @NonNull final String fallback, final boolean printZero) {
        final String numericValueAsString = PrintHelper.asString(value, fallback, printZero);
        // %% is the escaped percent sign; a fallback gets it as well, so "-" becomes "-%".
        return String.format("%s%%", numericValueAsString);
    }

    /**
     * The three functions let each caller pick its own padding, logo and height from the shared
     * layout configuration, while fonts, font sizes, widths and footer texts are built the same
     * way for everyone.
     */
    @Nonnull
    public static PrintSetup printSetup(@NonNull final PrintLayoutConfig printLayoutConfig,
                                        @NonNull final ConfigurationCompany configurationCompany,
                                        @NonNull final EPrintFontSize printFontSize,
                                        @NonNull final PDDocument document,
                                        @NonNull final Function<PrintLayoutConfig, Float> paddingFN,
                                        @NonNull final Function<PrintLayoutConfig, Integer> heightFN,
                                        @NonNull final Function<PrintLayoutConfig, byte[]> logoFN) throws IOException {

        // PDType0Font.load embeds each font from its raw bytes into this document, so the fonts
        // belong to it and should not be used with another PDDocument; any failed load ends
        // printSetup with IOException.
        final PDFont regular = PDType0Font.load(document, new ByteArrayInputStream(printLayoutConfig.getFontRegularBuffer()));
        final PDFont bold = PDType0Font.load(document, new ByteArrayInputStream(printLayoutConfig.getFontBoldBuffer()));
        final PDFont italic = PDType0Font.load(document, new ByteArrayInputStream(printLayoutConfig.getFontItalicBuffer()));
        final PrintFonts printFonts = PrintFonts.of(regular, bold, italic);

        final Integer footerFontSize;
        final Integer titleFontSize;
        final Integer headerFontSize;
        final Integer detailsFontSize;
        final Integer aggregationFontSize;
        final Integer metaFontSize;
        // SMALLER and SMALLEST pick their own variants of all six sizes; any other constant falls
        // to default and gets the base sizes.
        switch (printFontSize) {
            case SMALLER -> {
                footerFontSize = printLayoutConfig.getFooterFontSizeSmaller();
                titleFontSize = printLayoutConfig.getTitleFontSizeSmaller();
                headerFontSize = printLayoutConfig.getHeaderFontSizeSmaller();
                detailsFontSize = printLayoutConfig.getDetailsFontSizeSmaller();
                aggregationFontSize = printLayoutConfig.getAggregationFontSizeSmaller();
                metaFontSize = printLayoutConfig.getMetaFontSizeSmaller();
            }
            case SMALLEST -> {
                footerFontSize = printLayoutConfig.getFooterFontSizeSmallest();
                titleFontSize = printLayoutConfig.getTitleFontSizeSmallest();
                headerFontSize = printLayoutConfig.getHeaderFontSizeSmallest();
                detailsFontSize = printLayoutConfig.getDetailsFontSizeSmallest();
                aggregationFontSize = printLayoutConfig.getAggregationFontSizeSmallest();
                metaFontSize = printLayoutConfig.getMetaFontSizeSmallest();
            }
            default -> {
                footerFontSize = printLayoutConfig.getFooterFontSize();
                titleFontSize = printLayoutConfig.getTitleFontSize();
                headerFontSize = printLayoutConfig.getHeaderFontSize();
                detailsFontSize = printLayoutConfig.getDetailsFontSize();
                aggregationFontSize = printLayoutConfig.getAggregationFontSize();
                metaFontSize = printLayoutConfig.getMetaFontSize();
            }
        }

        // Arguments are positional and must follow PrintSetup.of's parameter order: four header
        // widths, six font sizes, bank name, five footer texts, five footer widths, fonts, then
        // padding, logo and height. The functions are applied in that argument order, not in
        // printSetup's parameter order.
        return PrintSetup.of(printLayoutConfig.getHeader1Width(),
                printLayoutConfig.getHeader2Width(),
                printLayoutConfig.getHeader3Width(),
                printLayoutConfig.getHeader4Width(),
                footerFontSize,
                titleFontSize,
                headerFontSize,
                detailsFontSize,
                aggregationFontSize,
                metaFontSize,
                configurationCompany.getCompanyBankName(),
                configurationCompany.getFooterColumn1(),
                configurationCompany.getFooterColumn2(),
                configurationCompany.getFooterColumn3(),
                configurationCompany.getFooterColumn4(),
                configurationCompany.getFooterColumn5(),
                printLayoutConfig.getFooter1Width(),
                printLayoutConfig.getFooter2Width(),
                printLayoutConfig.getFooter3Width(),
                printLayoutConfig.getFooter4Width(),
                printLayoutConfig.getFooter5Width(),
                printFonts,
                paddingFN.apply(printLayoutConfig),
                logoFN.apply(printLayoutConfig),
                heightFN.apply(printLayoutConfig)
        );
    }
}

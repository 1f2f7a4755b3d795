/*
 * Base for services that turn one invoice into ER2 export rows, each row being an Iterable of
 * string fields; generate is left to subclasses. At construction a subclass fixes an output type
 * and the invoice types it handles, and both are exposed through getters. The static helpers
 * produce field values: amounts with two decimals and a dot, type codes, a single-line address
 * suffix, a cost unit, and an accounting text joining retention, invoice name and cost unit. The
 * character matchers and date formatters are shared constants offered to subclasses.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public abstract class ER2InvoiceService {

    /**
     * Sets shared with subclasses; nothing in this class reads them.
     */
    protected static final Set<EInvoiceState> NEGATE_INVOICE_STATES = ImmutableSet.of(EInvoiceState.CANCELLED);
    protected static final Set<EInvoiceType> NEGATE_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.CREDIT_VOUCHER);
    protected static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("ddMMyyyy");
    protected static final DateTimeFormatter MMYYYY = DateTimeFormatter.ofPattern("MMyyyy");
    /**
     * STR accepts ASCII plus German umlauts and sharp s but rejects the comma, e.g. in "Müller, A"
     * every character but the comma matches. INT accepts digits only, and DEC accepts digits and
     * the dot.
     */
    protected static final CharMatcher STR = CharMatcher.ascii().or(CharMatcher.anyOf("äöüßÄÖÜ")).and(CharMatcher.anyOf(",").negate()).precomputed();
    protected static final CharMatcher INT = CharMatcher.inRange('0', '9').precomputed();
    protected static final CharMatcher DEC = CharMatcher.inRange('0', '9').or(CharMatcher.anyOf(".")).precomputed();
    private static final DecimalFormat NUMBER_FORMAT;
    private static final CharMatcher ADDRESS_SUFFIX_CM;

    static {
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        // The pattern has no grouping, at least one integer digit and two fraction digits, so
        // 1234.5 prints as 1234.50 and 0 as 0.00; the grouping separator is set but never appears.
        NUMBER_FORMAT = new DecimalFormat("#######0.00", otherSymbols);

        /* matches line breaks and other breaking whitespace in the address suffix,
         * each of which gets replaced by a blank
         */
        ADDRESS_SUFFIX_CM = CharMatcher.breakingWhitespace();
    }

    private final EER2OutputType outputType;
    private final Iterable<EInvoiceType> invoiceTypes;

    protected ER2InvoiceService(
            @NonNull final EER2OutputType outputType,
            @NonNull final EInvoiceType invoiceType
    ) {
        super();

        this.outputType = outputType;
        // A single type becomes a one-element immutable set, while the other constructor copies
        // the iterable into an immutable set, dropping duplicates; Lombok rejects null arguments
        // with a NullPointerException.
        this.invoiceTypes = ImmutableSet.of(invoiceType);
    }

    protected ER2InvoiceService(
            @NonNull final EER2OutputType outputType,
            @NonNull final Iterable<EInvoiceType> invoiceTypes
    ) {
        super();

        this.outputType = outputType;
        this.invoiceTypes = ImmutableSet.copyOf(invoiceTypes);
    }

    /**
     * Implementations return the rows for one invoice and must never return null.
     */
    @Nonnull
    public abstract Iterable<Iterable<String>> generate(@NonNull final Invoice invoice);

    /**
     * Null is treated as zero, and the value is rounded half-up to two places before formatting,
     * e.g. 2.345 becomes "2.35" and null becomes "0.00".
     */
    @Nonnull
    public static String er2BigDecimalAsString(@Nullable final BigDecimal bd) {
        // and set DecimalFormat scale...
        final BigDecimal bigDecimal = MoreObjects.<BigDecimal>firstNonNull(bd, BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);

        // The shared formatter is mutated on every call, and DecimalFormat is not thread-safe, so
        // calls are serialised on it.
        synchronized (NUMBER_FORMAT) {
            NUMBER_FORMAT.setMinimumFractionDigits(2);
            NUMBER_FORMAT.setMaximumFractionDigits(2);
            return NUMBER_FORMAT.format(bigDecimal);
        }
    }

    @Nonnull
    protected static String invoiceType(@NonNull final Invoice invoice) {
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        // Only three types get a code; every other type, credit vouchers included, yields an empty
        // string, and a null type makes the switch throw a NullPointerException.
        switch (invoiceType) {
            case FINAL_INVOICE:
                return "SR";
            case PARTIAL_FINAL_INVOICE:
                return "TSR";
            case PARTIAL_INVOICE:
                return "ABR";
            default:
                return "";
        }
    }

    @Nonnull
    @VisibleForTesting
    protected static String addressSuffix(@NonNull final Invoice invoice) {
        // A null suffix becomes empty, and outer whitespace is trimmed before inner breaks are
        // replaced, so "A\nB " yields "A B".
        final String addressSuffix = StringUtils.trimToEmpty(invoice.getInvoiceAddressSuffix());

        return ADDRESS_SUFFIX_CM.replaceFrom(addressSuffix, " ");
    }

    /**
     * Joins up to three parts with " - ", skipping a blank name or cost unit; e.g. retention 5,
     * name "R1" and a blank cost unit give "5.00% SB - R1".
     */
    @Nonnull
    public static String accountingText(
            @NonNull final ER2InvoiceInputBucket bucket,
            @NonNull final Function<Invoice, BigDecimal> secRetFN) {
        final Invoice invoice = bucket.getInvoice();

        final String invoiceName = invoice.getInvoiceName();
        final String costUnit = costUnit(bucket);
        final List<String> parts = Lists.newArrayList();

        /* - security retention information */
        final BigDecimal orderSecurityRetentionPercent = secRetFN.<BigDecimal>apply(invoice);
        final BigDecimal securityRetentionPercent = MoreObjects.<BigDecimal>firstNonNull(orderSecurityRetentionPercent, BigDecimal.ZERO);
        // compareTo is used instead of equals so that 0.00 also counts as zero; a null percentage
        // was already mapped to zero and therefore also gives "OHNE SB".
        if (BigDecimal.ZERO.compareTo(securityRetentionPercent) == 0) {
            parts.add("OHNE SB");
        } else {
            final String securityRetentionPercentAsString = er2BigDecimalAsString(securityRetentionPercent);
            // The doubled percent sign emits a literal "%" after the formatted number.
            parts.add("%s%% SB".formatted(securityRetentionPercentAsString));
        }

        /* - invoice name information */
        if (StringUtils.isNotBlank(invoiceName)) {
            parts.add(invoiceName);
        }

        /* - cost unit information */
        if (StringUtils.isNotBlank(costUnit)) {
            parts.add(costUnit);
        }

        return Joiner.on(" - ").join(parts);
    }

    @Nonnull
    protected static String costUnit(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        // Credit vouchers use the order description with every slash removed and then trimmed,
        // e.g. " 12/34 " becomes "1234", and a null description becomes empty; other types
        // delegate to InvoiceHelper.
        if (EInvoiceType.CREDIT_VOUCHER == invoiceType) {
            final String orderDescription = invoice.getOrderDescription();

            return StringUtils.trimToEmpty(StringUtils.remove(orderDescription, "/"));
        } else {
            return InvoiceHelper.costUnitDiamant(er2InvoiceInputBucket);
        }
    }

    @Deprecated
    @Nonnull
    public static String accountingText(
            @NonNull final Invoice invoice,
            @NonNull final Function<Invoice, BigDecimal> secRetFN) {
        // Uses the invoice's retention flag, with null read as false, rather than the percentage
        // to choose the prefix. It always emits all three parts, so a null name or cost unit is
        // printed as "null", and a null percentage prints as 0.00.
        final boolean flagSecurityRetention = MoreObjects.<Boolean>firstNonNull(invoice.getFlagSecurityRetention(), false);

        final String invoiceName = invoice.getInvoiceName();
        final String costUnit = InvoiceHelper.costUnitER2Invoice(invoice);

        if (flagSecurityRetention) {
            return String.format("%s%% SB - %s - %s", er2BigDecimalAsString(secRetFN.<BigDecimal>apply(invoice)), invoiceName, costUnit);
        } else {
            return String.format("OHNE SB - %s - %s", invoiceName, costUnit);
        }
    }

    public EER2OutputType getOutputType() {
        return outputType;
    }

    /**
     * Returns the immutable set built in the constructor.
     */
    public Iterable<EInvoiceType> getInvoiceTypes() {
        return invoiceTypes;
    }
}

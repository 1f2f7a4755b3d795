/*
 * Builds the ER2 export rows for one invoice, but only when the quotation's customer carries the
 * company-group flag; other customers get an empty result. Each row is a list of strings made by
 * walking one enum's constants in declaration order, applying each constant's function to the
 * invoice and trimming the result, with null becoming "". The output is one F record, an optional
 * G record for security retention, a G gross record and a K sender record, in that order. The
 * amount helpers choose a sign from the invoice state, using the inherited NEGATE_INVOICE_STATES
 * set.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Service class to generate an ER2 file for a single invoice using p.305 specs
 */
@Service
@Order
public class ER2ServiceInvoiceCompanyGroupP305 extends ER2InvoiceService {

    /**
     * Passes the COMPANY_GROUP output type and a set holding only the INVOICE type to the
     * superclass.
     */
    public ER2ServiceInvoiceCompanyGroupP305() {
        super(EER2OutputType.COMPANY_GROUP, ImmutableSet.of(EInvoiceType.INVOICE));
    }

    @Override
    @Nonnull
    public Iterable<Iterable<String>> generate(@NonNull final Invoice invoice) {

        // Quotation and customer are dereferenced without checks, so a missing quotation or
        // customer ends in a NullPointerException.
        final Quotation quotation = invoice.getQuotation();
        final Customer  customer  = quotation.getCustomer();

        // A null flag counts as false, so such customers also get the empty list.
        final boolean isCompanyGroup = MoreObjects.firstNonNull(customer.getFlagCompanyGroup(), false);

        final Iterable<Iterable<String>> rows;
        if (isCompanyGroup) {
            rows = er2Rows(invoice);
        } else {
            rows = ImmutableList.of();
        }
        return rows;
    }

    /**
     * Columns of the F record. Declaration order is column order because er2Rows iterates
     * values(), so inserting or moving a constant shifts every later column. Lombok's constructor
     * binds the four arguments to fallback, fn, len and charMatcher in field order.
     */
    @Getter
    @RequiredArgsConstructor
    private enum ER2F {
        TYPE("F", x -> "F", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COMPANY("", x -> "010", 5, INT),
        MISC("", x -> "", 3, STR),
        INVOICE_TYPE("", ER2InvoiceService::invoiceType, 4, STR),
        /**
         * The column value comes from documentType, which always returns ERP.
         */
        DOCUMENT_TYPE("AR", ER2F::documentType, 4, STR),
        /**
         * A null accounting date gives "" through asString. POSTING_DATE uses the MMYYYY pattern
         * instead of DDMMYYYY.
         */
        ACCOUNTING_DATE("", invoice -> asString(InvoiceHelper.accountingDate(invoice), DDMMYYYY), 8, INT),
        POSTING_DATE("", invoice -> asString(InvoiceHelper.postingDate(invoice), MMYYYY), 6, INT),
        INVOICE_NUMBER("", Invoice::getInvoiceNumber, 15, STR),
        DESCRIPTOR_ORDER_NO_OR_VOUCHER_NO_OR_INTERNAL_INV("", Invoice::getInvoiceNumber, 15, STR),
        ACCOUNT_NUMBER("", x -> "950328", 12, STR),
        COUNTER_ACCOUNT_NUMBER("", x -> "", 12, STR),
        TAX_KEY("", x -> "", 3, INT),
        VAT("", x -> "", 3, DEC),
        VALUE_GROSS("", ER2F::grossER2, 16, DEC),
        ACCOUNTING_TEXT("", x -> "", 30, STR),
        FREE_1("", x -> "", 0, STR),
        FREE_2("", x -> "", 0, STR),
        CURRENCY("EUR", x -> "EUR", 3, STR),
        COUNTRY_CODE("", x -> "", 2, STR),
        VAT_NUMBER("", x -> "", 14, STR),
        WW("", x -> "", 2, STR),
        TIME_FOR_PAYMENT_DATE("", ER2F::timeForPayment, 8, STR),
        /**
         * An empty Optional becomes null here, which asString turns into "".
         */
        FINANCE_CASH_DISCOUNT_DATE_1("",
                invoice -> asString(InvoiceHelper.cashDiscountDate1(invoice).orElse(null), DDMMYYYY), 8,
                INT
        ),
        FINANCE_CASH_DISCOUNT_PERCENT_1("", invoice -> ER2InvoiceService.er2BigDecimalAsString(
                invoice.getFinanceCashDiscount1()), 4, DEC),
        FINANCE_CASH_DISCOUNT_DATE_2("",
                invoice -> asString(InvoiceHelper.cashDiscountDate2(invoice).orElse(null), DDMMYYYY), 8,
                INT
        ),
        FINANCE_CASH_DISCOUNT_PERCENT_2("", invoice -> ER2InvoiceService.er2BigDecimalAsString(
                invoice.getFinanceCashDiscount2()), 4, DEC),
        VALUTA("", x -> "", 8, DEC),
        IDENT_ADDRESS("", x -> "", 20, STR),
        INVOICE_TYPE_2("R", x -> "R", 1, STR),
        WARENUMSATZ("", x -> "", 16, DEC),
        ZAHLUNGSART("", x -> "", 1, STR);

        @NonNull
        private final String fallback;
        @NonNull
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        private static String documentType(@NonNull final Invoice invoice) {
            final String invoiceDocument = "ERP";
            return StringUtils.trimToEmpty(invoiceDocument);
        }

        @Nonnull
        private static String asString(@Nullable final LocalDate localDate,
                                       @NonNull final DateTimeFormatter formatter) {
            return null != localDate ? formatter.format(localDate) : "";
        }

        @Nonnull
        private static String timeForPayment(@NonNull final Invoice x) {
            final String    ret;
            final Integer   financeTimeForPayment = x.getFinanceTimeForPayment();
            final LocalDate invoiceDate = x.getInvoiceDate();
            if (null != financeTimeForPayment && null != invoiceDate) {
                final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);
                ret = DDMMYYYY.format(date);
            } else {
                ret = "";
            }
            return ret;
        }

        @Nonnull
        private static String grossER2(@NonNull final Invoice invoice) {
            // The first negation always applies, and the second one only for states in
            // NEGATE_INVOICE_STATES. For example, a gross of 119.00 gives -119.00 in an ordinary
            // state and 119.00 in a listed state. A null state is treated as UNKNOWN.
            final BigDecimal gross         = invoice.getTotalValueGross().negate();
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal valueRecalculated = negateByState ? gross.negate() : gross;
            return er2BigDecimalAsString(valueRecalculated);
        }
    }

    /**
     * Columns of the K sender record, which er2Rows appends as the last row. Declaration order is
     * column order here as well.
     */
    @Getter
    @RequiredArgsConstructor
    private enum ER2K_SENDER {
        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COST_CENTER("", ER2K_SENDER::costCenter, 8, INT),
        COST_UNIT("", ER2K_SENDER::costUnit, 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        /**
         * Same value as the GROSS column of the G gross record, since both use grossWithSecRetER2.
         */
        AMOUNT_NEGATIVE("", ER2ServiceInvoiceCompanyGroupP305::grossWithSecRetER2, 16, DEC),
        REMARKS("", x -> "", 254, STR),
        ;

        @Nonnull
        private static String costCenter(@NonNull final Invoice invoice) {
            // A null address suffix becomes "".
            final String orderAddress = invoice.getInvoiceAddressSuffix();
            return StringUtils.trimToEmpty(orderAddress);
        }

        @Nonnull
        private static String costUnit(@NonNull final Invoice invoice) {
            final String orderNumber = invoice.getOrderNumber();
            // Removes every slash before trimming. For example, " AB/12/7 " becomes "AB127". A
            // null order number stays null through remove and then becomes "".
            return StringUtils.trimToEmpty(StringUtils.remove(orderNumber,"/"));
        }
        @NonNull
        private final String fallback;
        @NonNull
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;
    }

    /**
     * Columns of the security-retention G record. er2Rows emits it only when the invoice's
     * security-retention flag is TRUE, and places it before the gross G record.
     */
    @Getter
    @RequiredArgsConstructor
    private enum ER2G_SEC_RET {
        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", x -> "1420", 12, STR),
        TAX_KEY("", x -> "", 3, DEC),
        VAT("", x -> "", 5, DEC),
        GROSS("", ER2G_SEC_RET::securityRetentionGrossER2, 16, DEC),
        ACCOUNTING_TEXT("", x -> accountingText(x, Invoice::getFulfillmentSecurityRetentionPercent), 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR),
        ;

        private static String securityRetentionGrossER2(final Invoice invoice) {

            // The VAT percent is turned into a rate rounded to two decimals before it is
            // multiplied. For example, net 1000.00 at 19 gives 0.19, then 190.00, then 1190.00. A
            // VAT of 7.5 rounds up to 0.08, giving 80.00 of VAT on 1000.00. Unlike the other
            // amount helpers, no sign change by state is applied.
            final BigDecimal securityRetentionNet     = invoice.getTotalValueNet();
            final BigDecimal vat                      = invoice.getVatPercent();
            final BigDecimal vatValue = securityRetentionNet
                    .multiply(vat
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP))
                    .setScale(2, RoundingMode.HALF_UP);

            final BigDecimal secRetGross       = securityRetentionNet.add(vatValue);
            return er2BigDecimalAsString(secRetGross);
        }
        @NonNull
        private final String fallback;
        @NonNull
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;
    }

    /**
     * Columns of the gross G record. er2Rows always emits it, after the optional
     * security-retention record.
     */
    @Getter
    @RequiredArgsConstructor
    private enum ER2G_GROSS {
        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", x -> "3400", 12, STR),
        /**
         * Fixed tax key 32 alongside the fixed account 3400.
         */
        TAX_KEY("", x -> "32", 3, DEC),
        VAT("", x -> er2BigDecimalAsString(x.getVatPercent()), 5, DEC),
        GROSS("", ER2ServiceInvoiceCompanyGroupP305::grossWithSecRetER2, 16, DEC),
        ACCOUNTING_TEXT("", Invoice::getInvoiceName, 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR),
        ;

        @NonNull
        private final String fallback;
        @NonNull
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;
    }

    @Nonnull
    private Iterable<Iterable<String>> er2Rows(@NonNull final Invoice invoice) {
        // Builds each record's column list first, then adds the rows in the required F, G, K
        // order.
        ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();
        {
            final ImmutableList.Builder<String> fPartsBuilder = ImmutableList.builder();
            for (final ER2F f : ER2F.values()) {
                // trimToEmpty removes surrounding whitespace and maps a null function result to
                // "".
                final String value = StringUtils.trimToEmpty(f.getFn().apply(invoice));
                fPartsBuilder.add(value);
            }
            final ImmutableList<String> fParts = fPartsBuilder.build();
            final ImmutableList.Builder<String> kSenderPartsBuilder = ImmutableList.builder();
            for (final ER2K_SENDER kSender : ER2K_SENDER.values()) {
                final String value = StringUtils.trimToEmpty(kSender.getFn().apply(invoice));
                kSenderPartsBuilder.add(value);
            }
            final ImmutableList<String> kSenderParts = kSenderPartsBuilder.build();
            final ImmutableList.Builder<List<String>> gPartRowsBuilder = ImmutableList.builder();
            // Only an explicit TRUE adds the security-retention row. A null or false flag skips
            // it.
            if (Boolean.TRUE == invoice.getFlagSecurityRetention()) {
                final ImmutableList.Builder<String> gParts1stBuilder = ImmutableList.builder();
                for (final ER2G_SEC_RET g1st : ER2G_SEC_RET.values()) {
                    final String value = StringUtils.trimToEmpty(g1st.getFn().apply(invoice));
                    gParts1stBuilder.add(value);
                }
                final ImmutableList<String> gParts1st = gParts1stBuilder.build();
                if (!gParts1st.isEmpty()) {
                    gPartRowsBuilder.add(gParts1st);
                }
            }
            final ImmutableList.Builder<String> gParts2stBuilder = ImmutableList.builder();
            for (final ER2G_GROSS g2ndGross : ER2G_GROSS.values()) {
                final String value = StringUtils.trimToEmpty(g2ndGross.getFn().apply(invoice));
                gParts2stBuilder.add(value);
            }
            final ImmutableList<String> gParts2nd = gParts2stBuilder.build();
            if (!gParts2nd.isEmpty()) {
                gPartRowsBuilder.add(gParts2nd);
            }
            final ImmutableList<List<String>> gPartRows = gPartRowsBuilder.build();
            // The result is F, security G, gross G, K (four rows) with retention, or F, gross G, K
            // (three rows) without it.
            rowsBuilder.add(fParts);
            rowsBuilder.addAll(gPartRows);
            rowsBuilder.add(kSenderParts);
        }
        return rowsBuilder.build();
    }

    @Nonnull
    private static String grossWithSecRetER2(@NonNull final Invoice invoice) {
        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
        final BigDecimal netWithSecRet = invoice.getTotalValueNet();
        final BigDecimal vat = invoice.getVatValue();
        final BigDecimal grossWithSecRet   = netWithSecRet.add(vat);
        final BigDecimal valueRecalculated = negateByState ? grossWithSecRet.negate() : grossWithSecRet;
        return er2BigDecimalAsString(valueRecalculated);
    }
}

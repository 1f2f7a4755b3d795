/*
 * Turns one credit-voucher Invoice into rows of string fields, one row per list. generate hands
 * off to er2Rows, which walks the constants of four nested enums in declaration order and applies
 * each constant's fn to the invoice. Each result is trimmed to an empty string if null. The rows
 * come out as one F row, then an optional security-retention G row and an always-present gross G
 * row, then one K row. Amount columns are produced by er2BigDecimalAsString. Sign handling depends
 * on the invoice state and type, matched against the NEGATE_INVOICE_STATES and
 * NEGATE_INVOICE_TYPES sets.
 */
package de.minerel.erp.service.service.service.er2.old;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.service.er2.ER2InvoiceService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class ER2ServiceCreditVoucher extends ER2InvoiceService {

    /**
     * Fixes the output type to NORMAL and the invoice type to CREDIT_VOUCHER in the inherited
     * service, so every instance handles only that combination.
     */
    public ER2ServiceCreditVoucher () {
        super(EER2OutputType.NORMAL, EInvoiceType.CREDIT_VOUCHER);
    }

    /**
     * The invoice must not be null; Lombok's NonNull inserts a check that throws
     * NullPointerException before er2Rows runs.
     */
    @Nonnull
    @Override
    public Iterable <Iterable <String>> generate ( @NonNull final Invoice invoice ) {
        return er2Rows(invoice);
    }

    //region ENUM ER2F
    @Getter
    @AllArgsConstructor
    private enum ER2F {
        /**
         * The F row's column order is the declaration order of these constants, because er2Rows
         * iterates values(). Inserting or moving a constant shifts every later column in the
         * output.
         */
        TYPE(
                "F",
                x -> "F",
                1,
                STR
        ),
        ZERO(
                "0",
                x -> "0",
                1,
                STR
        ),
        /**
         * The finance company number is passed through as returned by the invoice. A null becomes
         * an empty column after er2Rows trims it.
         */
        COMPANY(
                "",
                Invoice::getFinanceCompanyNumber,
                5,
                INT
        ),
        MISC(
                "",
                x -> "",
                3,
                STR
        ),
        INVOICE_TYPE(
                "",
                invoice -> invoiceType(invoice),
                4,
                STR
        ),
        DOCUMENT_TYPE(
                "AR",
                ER2F::documentType,
                4,
                STR
        ),
        /**
         * A missing accounting date yields an empty column through asString rather than an
         * exception. POSTING_DATE below works the same way with the MMYYYY formatter.
         */
        ACCOUNTING_DATE(
                "",
                invoice -> asString(
                        InvoiceHelper.accountingDate(invoice),
                        DDMMYYYY
                ),
                8,
                INT
        ),
        POSTING_DATE(
                "",
                invoice -> asString(
                        InvoiceHelper.postingDate(invoice),
                        MMYYYY
                ),
                6,
                INT
        ),
        INVOICE_NUMBER(
                "",
                Invoice::getInvoiceNumber,
                15,
                STR
        ),
        /**
         * Uses the same getter as INVOICE_NUMBER, so both columns carry the invoice number.
         */
        DESCRIPTOR_ORDER_NO_OR_VOUCHER_NO_OR_INTERNAL_INV(
                "",
                Invoice::getInvoiceNumber,
                15,
                STR
        ),
        /**
         * Reads the debtor account number and trims it. A null account number becomes an empty
         * column.
         */
        ACCOUNT_NUMBER(
                "",
                ER2F::accountNumber,
                12,
                STR
        ),
        COUNTER_ACCOUNT_NUMBER(
                "",
                x -> "",
                12,
                STR
        ),
        TAX_KEY(
                "",
                x -> "",
                3,
                INT
        ),
        VAT(
                "",
                x -> "",
                3,
                DEC
        ),
        /**
         * Signed gross amount, computed by grossER2 from the invoice state and type.
         */
        VALUE_GROSS(
                "",
                ER2F::grossER2,
                16,
                DEC
        ),
        /**
         * Delegates to the inherited accountingText, passing the fulfillment security retention
         * percent getter as the value source.
         */
        ACCOUNTING_TEXT(
                "",
                item -> ER2InvoiceService.accountingText(item, Invoice::getFulfillmentSecurityRetentionPercent),
                30,
                STR
        ),
        FREE_1(
                "",
                x -> "",
                0,
                STR
        ),
        FREE_2(
                "",
                x -> "",
                0,
                STR
        ),
        CURRENCY(
                "EUR",
                x -> "EUR",
                3,
                STR
        ),
        COUNTRY_CODE(
                "",
                x -> "",
                2,
                STR
        ),
        VAT_NUMBER(
                "",
                x -> "",
                14,
                STR
        ),
        WW(
                "",
                x -> "",
                2,
                STR
        ),
        /**
         * Due date computed by timeForPayment from the invoice date and the payment term in days.
         */
        TIME_FOR_PAYMENT_DATE(
                "",
                ER2F::timeForPayment,
                8,
                STR
        ),
        /**
         * The cash discount date Optional is unwrapped to null when absent, which asString turns
         * into an empty column. FINANCE_CASH_DISCOUNT_DATE_2 follows the same path.
         */
        FINANCE_CASH_DISCOUNT_DATE_1(
                "",
                invoice -> asString(
                        InvoiceHelper.cashDiscountDate1(invoice).orElse(null),
                        DDMMYYYY
                ),
                8,
                INT
        ),
        /**
         * Discount percentage formatted by er2BigDecimalAsString, the same formatting used for
         * every amount column in this file.
         */
        FINANCE_CASH_DISCOUNT_PERCENT_1(
                "",
                invoice -> er2BigDecimalAsString(invoice.getFinanceCashDiscount1()),
                4,
                DEC
        ),
        FINANCE_CASH_DISCOUNT_DATE_2(
                "",
                invoice -> asString(
                        InvoiceHelper.cashDiscountDate2(invoice).orElse(null),
                        DDMMYYYY
                ),
                8,
                INT
        ),
        FINANCE_CASH_DISCOUNT_PERCENT_2(
                "",
                invoice -> er2BigDecimalAsString(invoice.getFinanceCashDiscount2()),
                4,
                DEC
        ),
        VALUTA(
                "",
                x -> "",
                8,
                DEC
        ),
        IDENT_ADDRESS(
                "",
                x -> "",
                20,
                STR
        ),
        INVOICE_TYPE_2(
                "R",
                x -> "R",
                1,
                STR
        ),
        WARENUMSATZ(
                "",
                x -> "",
                16,
                DEC
        ),
        ZAHLUNGSART(
                "",
                x -> "",
                1,
                STR
        )
        ;

        /**
         * Lombok's AllArgsConstructor adds null checks for the NonNull fields, so every constant
         * must supply a non-null fallback and fn or enum initialisation fails.
         */
        @NonNull
        private final        String                        fallback;
        @NonNull
        private final        Function <Invoice, String>    fn;
        /**
         * Column width for this field, declared alongside the fallback and char matcher. er2Rows
         * itself reads only fn.
         */
        private final        int                           len;
        private final        CharMatcher                   charMatcher;

        private static String documentType(@NonNull final Invoice invoice) {
            return StringUtils.trimToEmpty(
                    "GUN"
            );
        }



        @Nonnull
        private static String accountNumber(@NonNull Invoice invoice) {
            return StringUtils.trimToEmpty(
                    invoice.getFinanceDebtorAccountNumber()
            );
        }

        @Nonnull
        private static String invoiceDescriptor(@NonNull final Invoice invoice) {
            return StringUtils.trimToEmpty(
                    invoice.getOrderNumber()
            );
        }

        /**
         * Returns an empty string for a null date, so optional dates never throw here.
         */
        @Nonnull
        private static String asString(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter ) {
            return ( null != localDate )
                    ? formatter.format(localDate)
                    : ""
                    ;
        }

        /**
         * Example: an invoice date plus a term of 14 days gives the date 14 days later, formatted
         * with DDMMYYYY. If either the term or the invoice date is null, the column is empty.
         */
        @Nonnull
        private static String timeForPayment ( @NonNull final Invoice x ) {

            final Integer   financeTimeForPayment = x.getFinanceTimeForPayment();
            final LocalDate invoiceDate           = x.getInvoiceDate();

            if ( ( null == financeTimeForPayment ) || ( null == invoiceDate ) ) {
                return "";
            }

            final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);
            return DDMMYYYY.format(date);
        }

        /**
         * Starts from the total gross value and negates once for a listed state and once for a
         * listed type. Example: a gross of 100 with a listed state only gives -100. With both a
         * listed state and a listed type it gives 100 again, because the two negations cancel.
         */
        @Nonnull
        private static String grossER2(@NonNull final Invoice invoice) {
            final BigDecimal gross = invoice.getTotalValueGross();

            // Null state and type are replaced with UNKNOWN before the set lookups below.
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final EInvoiceType invoiceType = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);

            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final boolean negateByType  = NEGATE_INVOICE_TYPES.contains(invoiceType);

            final BigDecimal valueRecalculated1 = ( negateByState ) ? gross.negate() : gross;
            final BigDecimal valueRecalculated2 = ( negateByType ) ? valueRecalculated1.negate() : valueRecalculated1;

            return er2BigDecimalAsString(valueRecalculated2);
        }

    }
    //endregion

    //region ENUM ER2K_SENDER
    @Getter
    @AllArgsConstructor
    private enum ER2K_SENDER {
        /**
         * Columns of the K row, which er2Rows always appends last. Column order follows
         * declaration order, as in the F row.
         */
        TYPE(
                "K",
                x -> "K",
                1,
                STR
        ),
        ZERO(
                "0",
                x -> "0",
                1,
                STR
        ),
        /**
         * Cost center, trimmed; a null cost center becomes an empty string through trimToEmpty.
         */
        COST_CENTER(
                "",
                ER2K_SENDER::costCenter,
                8,
                INT
        ),
        /**
         * Example: the order description "12/345" becomes "12345". StringUtils.remove returns null
         * for a null description, and trimToEmpty then turns that into an empty string.
         */
        COST_UNIT(
                "",
                ER2K_SENDER::costUnit,
                12,
                STR
        ),
        COST_CHAR(
                "",
                x -> "",
                1,
                STR
        ),
        VARIABLE_COSTS(
                "",
                x -> "",
                5,
                DEC
        ),
        AMOUNTS(
                "",
                x -> "",
                14,
                DEC
        ),
        MONTHS(
                "",
                x -> "",
                3,
                DEC
        ),
        /**
         * Uses the same unsigned net-plus-VAT amount as the gross G row. Neither the state nor the
         * type is applied here.
         */
        AMOUNT_NEGATIVE(
                "",
                ER2ServiceCreditVoucher::grossWithSecRetER2,
                16,
                DEC
        ),
        REMARKS(
                "",
                x -> "",
                254,
                STR
        )
        ;

        @NonNull
        private final        String             fallback;
        @NonNull
        private final        Function <Invoice, String> fn;
        private final        int                len;
        private final        CharMatcher        charMatcher;

        @Nonnull
        private static String costCenter(@NonNull final Invoice invoice) {
            final String costCenter = invoice.getCostCenter();
            return StringUtils.trimToEmpty(
                    costCenter
            );
        }

        @Nonnull
        private static String costUnit(@NonNull final Invoice invoice) {
            final String orderDescription = invoice.getOrderDescription();
            return StringUtils.trimToEmpty(
                    StringUtils.remove(
                            orderDescription,
                            "/"
                    )
            );
        }

        @Nonnull
        private static String net ( @NonNull final Invoice invoice ) {
            BigDecimal                  value = invoice.getTotalValueNet();
            final EInvoiceState invoiceState  = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = ( negateByState ) ? value.negate() : value;
            return er2BigDecimalAsString(grossRecalculated);
        }

    }
    //endregion

    //region ENUM ER2G_SEC_RET
    @Getter
    @AllArgsConstructor
    private enum ER2G_SEC_RET {
        /**
         * Columns of the G row that er2Rows emits only when the invoice's security retention flag
         * is TRUE.
         */
        TYPE(
                "G",
                x -> "G",
                1,
                STR
        ),
        ZERO(
                "0",
                x -> "0",
                1,
                STR
        ),
        /**
         * The account column is always this fixed literal, independent of the invoice.
         */
        ACCOUNT(
                "",
                x -> "1420",
                12,
                STR
        ),
        TAX_KEY(
                "",
                x -> "",
                3,
                DEC
        ),
        VAT(
                "",
                x -> "",
                5,
                DEC
        ),
        /**
         * The invoice's VAT percent is applied to the summed retention values, as worked in
         * securityRetentionGrossER2.
         */
        GROSS(
                "",
                ER2G_SEC_RET::securityRetentionGrossER2,
                16,
                DEC
        ),
        ACCOUNTING_TEXT(
                "",
                x -> accountingText(x, Invoice::getFulfillmentSecurityRetentionPercent),
                30,
                STR
        ),
        EMPTY(
                "",
                x -> "",
                0,
                STR
        ),
        COMPANY_MOVEMENT_TYPE(
                "",
                x -> "",
                4,
                STR
        ),
        CONNECTED_COMPANY(
                "",
                x -> "",
                10,
                STR
        )
        ;

        @NonNull
        private final        String      fallback;
        @NonNull
        private final        Function <Invoice, String> fn;
        private final        int         len;
        private final        CharMatcher charMatcher;

        /**
         * Example: warranty retention of 600 plus fulfillment retention of 400 gives a net of
         * 1000. At 19 percent the rate becomes 0.19 and the VAT is 190.00, so the result is
         * 1190.00. The rate is first rounded to two decimals HALF_UP, so 7.5 percent is applied as
         * 0.08. Both retention values and the VAT percent must be non-null, or add and divide
         * throw.
         */
        private static String securityRetentionGrossER2(final Invoice invoice) {
            final BigDecimal securityRetentionNet = invoice.getWarrantySecurityRetentionValue().add(invoice.getFulfillmentSecurityRetentionValue());
            final BigDecimal vat = invoice.getVatPercent();
            BigDecimal vatValue = securityRetentionNet.multiply(
                    vat.divide(
                            BigDecimal.valueOf(100),
                            2,
                            RoundingMode.HALF_UP
                    )
            ).setScale(2, RoundingMode.HALF_UP);
            // No state or type negation is applied to the retention amount, unlike grossER2 in the
            // F row.
            final BigDecimal secRetGross = securityRetentionNet.add(vatValue);
            return er2BigDecimalAsString(secRetGross);
        }
    }
    //endregion

    @AllArgsConstructor
    @Getter
    private enum ER2G_GROSS {
        /**
         * Columns of the G row that er2Rows emits for every invoice, after the optional retention
         * row.
         */
        TYPE(
                "G",
                x -> "G",
                1,
                STR
        ),
        ZERO(
                "0",
                x -> "0",
                1,
                STR
        ),
        /**
         * Account, tax key and accounting text come straight from invoice getters. A null in any
         * of them becomes an empty column after trimming.
         */
        ACCOUNT(
                "",
                Invoice::getFinanceAccount,
                12,
                STR
        ),
        TAX_KEY(
                "",
                Invoice::getFinanceTaxKeyValue,
                3,
                DEC
        ),
        /**
         * The VAT percent is formatted like the amount columns.
         */
        VAT(
                "",
                x -> er2BigDecimalAsString(x.getVatPercent()),
                5,
                DEC
        ),
        GROSS(
                "",
                ER2ServiceCreditVoucher::grossWithSecRetER2,
                16,
                DEC
        ),
        ACCOUNTING_TEXT(
                "",
                Invoice::getInvoiceName,
                30,
                STR
        ),
        EMPTY(
                "",
                x -> "",
                0,
                STR
        ),
        COMPANY_MOVEMENT_TYPE(
                "",
                x -> "",
                4,
                STR
        ),
        CONNECTED_COMPANY(
                "",
                x -> "",
                10,
                STR
        )
        ;

        @NonNull
        private final        String               fallback;
        @NonNull
        private final        Function <Invoice, String> fn;
        private final        int                  len;
        private final CharMatcher charMatcher;
    }

    /**
     * Builds all four enum rows from the same invoice, then fixes their output order as F, G rows,
     * K. Each enum is evaluated independently, so a failing getter in any constant aborts the
     * whole result.
     */
    @Nonnull
    private Iterable <Iterable <String>> er2Rows ( @NonNull final Invoice invoice ) {

        final ImmutableList.Builder <Iterable <String>> rowsBuilder = ImmutableList.builder();

        //region F
        final ImmutableList.Builder <String> fPartsBuilder = ImmutableList.builder();
        // Each value is trimmed to empty, so a null returned by a column function becomes an empty
        // string instead of a null element. ImmutableList rejects null elements.
        for ( final ER2F er2F : ER2F.values() ) {
            final String value = StringUtils.trimToEmpty(
                    er2F.getFn()
                        .apply(invoice)
            );
            fPartsBuilder.add(value);
        }
        List <String> fParts = fPartsBuilder.build();
        //endregion


        //region K
        final ImmutableList.Builder <String> kSenderPartsBuilder = ImmutableList.builder();
        for ( final ER2K_SENDER er2KSender : ER2K_SENDER.values() ) {
            final String value = StringUtils.trimToEmpty(
                    er2KSender.getFn()
                              .apply(invoice)
            );
            kSenderPartsBuilder.add(value);
        }
        List <String> kSenderParts = kSenderPartsBuilder.build();
        //endregion


        //region G
        final ImmutableList.Builder <List <String>> gPartRowsBuilder = ImmutableList.builder();

        // 1) Optional G - Sicherheitseinbehalt
        if ( Boolean.TRUE == invoice.getFlagSecurityRetention() ) {
            // The retention row is built only when getFlagSecurityRetention is TRUE. A false or
            // null flag skips it, leaving one G row.
            ImmutableList.Builder <String> gParts1stBuilder = ImmutableList.builder();
            for ( final ER2G_SEC_RET er2G1st : ER2G_SEC_RET.values() ) {
                final String value = StringUtils.trimToEmpty(
                        er2G1st.getFn()
                               .apply(invoice)
                );
                gParts1stBuilder.add(value);
            }
            List <String> gParts1st = gParts1stBuilder.build();
            if ( ! gParts1st.isEmpty() ) {
                gPartRowsBuilder.add(gParts1st);
            }
        }

        // 2) Always G - Brutto Netto
        ImmutableList.Builder <String> gParts2ndBuilder = ImmutableList.builder();
        // The gross G row is built unconditionally, so the result always contains at least three
        // rows.
        for ( final ER2G_GROSS er2G2ndGross : ER2G_GROSS.values() ) {
            final String value = StringUtils.trimToEmpty(
                    er2G2ndGross.getFn()
                                .apply(invoice)
            );
            gParts2ndBuilder.add(value);
        }

        List <String> gParts2nd = gParts2ndBuilder.build();
        if ( ! gParts2nd.isEmpty() ) {
            gPartRowsBuilder.add(gParts2nd);
        }

        List <List <String>> gPartRows = gPartRowsBuilder.build();
        //endregion

        rowsBuilder.add(fParts);
        // Adds the G rows in builder order, so the retention row, when present, precedes the gross
        // row.
        rowsBuilder.addAll(gPartRows);
        rowsBuilder.add(kSenderParts);

        // Result sizes: three rows without security retention, or four rows with it.
        return rowsBuilder.build();
    }

    /**
     * Adds the invoice's stored VAT value to its total net value; nothing is recomputed from the
     * VAT percent. Example: a net of 1000 with a VAT value of 190 gives 1190. A null in either
     * value makes add throw.
     */
    @Nonnull
    private static String grossWithSecRetER2 ( @NonNull final Invoice invoice ) {
        final BigDecimal netWithSecRet = invoice.getTotalValueNet();
        final BigDecimal vat = invoice.getVatValue();
        final BigDecimal grossWithSecRet = netWithSecRet.add(vat);
        return er2BigDecimalAsString(grossWithSecRet);
    }

}

/*
 * Turns one invoice into the rows of an ER2 table export, but only when the quotation's customer
 * is flagged as a company group. Each kind of row is described by a private enum whose constants,
 * in declaration order, are the row's columns. Each column carries a function that reads from an
 * ER2InvoiceInputBucket (or, for the cumulative retention row, from the invoice itself). er2Rows
 * builds one bucket per call, evaluates every row's columns against it, and then joins the rows in
 * a fixed order. Invoice type, the security-retention flag and percentages, and the
 * cost-accounting setting decide which optional rows appear.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.configuration.DiamantConfig;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.service.ConfigService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order
public class ER2ServiceInvoiceCompanyGroupVIA extends ER2InvoiceService {


    // ----------------------------------------------------------------------
    // --- Services and Components
    // ----------------------------------------------------------------------

    private final ConfigService configService;
    /**
     * Read only for its cost-accounting switch, which decides whether the K sender row is built.
     */
    private final DiamantConfig diamantConfig;


    // ----------------------------------------------------------------------
    // --- Service Initialization
    // ----------------------------------------------------------------------

    public ER2ServiceInvoiceCompanyGroupVIA(final ConfigService configService,
                                            final DiamantConfig diamantConfig) {
        // Registers with the base class under the company-group output type, together with a
        // one-element invoice-type set holding CREDIT_VOUCHER.
        super(EER2OutputType.COMPANY_GROUP, ImmutableSet.of(EInvoiceType.CREDIT_VOUCHER));
        this.configService = configService;
        this.diamantConfig = diamantConfig;
    }


    // ----------------------------------------------------------------------
    // --- ER2 table export creation
    // ----------------------------------------------------------------------

    @Override
    @Nonnull
    public Iterable<Iterable<String>> generate(@NonNull final Invoice invoice) {
        // --- rows are only generated for customers flagged as company group
        final Quotation quotation = invoice.getQuotation();
        // The invoice must have a quotation and the quotation a customer, because both are
        // dereferenced with no null check.
        final Customer customer = quotation.getCustomer();
        // A null flag counts as false, so such customers get an empty export rather than an
        // exception.
        final boolean companyGroup = MoreObjects.firstNonNull(customer.getFlagCompanyGroup(), false);
        if (companyGroup) {
            return er2Rows(invoice);
        }
        return ImmutableList.of();
    }

    /**
     * Columns of the F row, in output order. values() returns constants in declaration order, so
     * moving a constant moves its column. The first constructor argument is a fallback, the third
     * a width and the fourth a character class; er2Rows reads only the function.
     */
    private enum ER2F {
        TYPE("F", __ -> "F", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        COMPANY("", __ -> "040", 5, INT),
        MISC("", __ -> "", 3, STR),
        INVOICE_TYPE("", __ -> "", 4, STR),
        DOCUMENT_TYPE("AR", __ -> "AR", 4, STR),
        /**
         * A null accounting date becomes an empty column through asString rather than throwing.
         */
        ACCOUNTING_DATE("", bucket -> asString(InvoiceHelper.accountingDate(bucket.getInvoice()), DDMMYYYY), 8, INT),
        /**
         * Only month and year are written, using the MMYYYY formatter rather than DDMMYYYY.
         */
        POSTING_DATE("", bucket -> asString(InvoiceHelper.postingDate(bucket.getInvoice()), MMYYYY), 6, INT),
        INVOICE_NUMBER("", bucket -> bucket.getInvoice().getInvoiceNumber(), 15, STR),
        DESCRIPTOR_ORDER_NO_OR_VOUCHER_NO_OR_INTERNAL_INV("", __ -> "", 15, STR),
        ACCOUNT_NUMBER("", __ -> "10010", 12, STR),
        COUNTER_ACCOUNT_NUMBER("", __ -> "", 12, STR),
        TAX_KEY("", __ -> "", 3, INT),
        VAT_PERCENT("", __ -> "", 3, DEC),
        /**
         * Takes the invoice's due gross value as it is, with no sign change based on state or
         * type.
         */
        VALUE_GROSS("", bucket -> er2BigDecimalAsString(bucket.getInvoice().getInvoiceDueValueGross()), 16, DEC),
        ACCOUNTING_TEXT("", ER2F::accountingText, 30, STR),
        FREE_1("", __ -> "", 0, STR),
        FREE_2("", __ -> "", 0, STR),
        CURRENCY("EUR", __ -> "EUR", 3, STR),
        COUNTRY_CODE("", __ -> "", 2, STR),
        VAT_NUMBER("", __ -> "", 14, STR),
        WW("", __ -> "", 2, STR),
        /**
         * Due date for payment is derived from the invoice date, not stored; see timeForPayment.
         */
        TIME_FOR_PAYMENT_DATE("", ER2F::timeForPayment, 8, STR),
        /**
         * An empty Optional is turned into null so that asString writes an empty column for a
         * missing discount date.
         */
        FINANCE_CASH_DISCOUNT_DATE_1("", bucket -> asString(InvoiceHelper.cashDiscountDate1(bucket.getInvoice()).orElse(null), DDMMYYYY), 8, INT),
        FINANCE_CASH_DISCOUNT_PERCENT_1("", bucket -> er2BigDecimalAsString(bucket.getInvoice().getFinanceCashDiscount1()), 4, DEC),
        FINANCE_CASH_DISCOUNT_DATE_2("", bucket -> asString(InvoiceHelper.cashDiscountDate2(bucket.getInvoice()).orElse(null), DDMMYYYY), 8, INT),
        FINANCE_CASH_DISCOUNT_PERCENT_2("", bucket -> er2BigDecimalAsString(bucket.getInvoice().getFinanceCashDiscount2()), 4, DEC),
        VALUTA("", __ -> "", 8, DEC),
        IDENT_ADDRESS("", __ -> "", 20, STR),
        INVOICE_TYPE_2("R", __ -> "R", 1, STR),
        WARENUMSATZ("", __ -> "", 16, DEC),
        ZAHLUNGSART("", __ -> "", 1, STR),
        ;
        /**
         * Trims the accounting text; a null text becomes an empty column.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            return StringUtils.trimToEmpty(invoice.getFinanceAccountingText());
        }

        /**
         * Shared by the date columns: null yields an empty string, otherwise the date is rendered
         * with the given formatter.
         */
        @Nonnull
        private static String asString(@Nullable final LocalDate localDate,
                                       @NonNull final DateTimeFormatter formatter) {
            return null != localDate ? formatter.format(localDate) : "";
        }

        /**
         * Adds the payment term in days to the invoice date. For example, a term of 30 gives the
         * date 30 days after the invoice date, formatted day-month-year. If either the term or the
         * invoice date is null, it returns an empty column instead.
         */
        @Nonnull
        private static String timeForPayment(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final Integer financeTimeForPayment = invoice.getFinanceTimeForPayment();
            final LocalDate invoiceDate = invoice.getInvoiceDate();
            if (null == financeTimeForPayment || null == invoiceDate) {
                return "";
            }
            final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);
            return DDMMYYYY.format(date);
        }

        /**
         * Per-column settings set once by the constructor; the getters below only expose them.
         */
        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2F(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Columns of the K row. er2Rows builds this row only when cost accounting is enabled in the
     * configuration.
     */
    private enum ER2K_SENDER {
        TYPE("K", __ -> "K", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        /**
         * The cost-center column reuses the base class's addressSuffix of the invoice.
         */
        COST_CENTER("", ER2K_SENDER::costCenter, 8, INT),
        COST_UNIT("", bucket -> bucket.getInvoice().getOrderNumber(), 12, STR),
        COST_CHAR("", __ -> "", 1, STR),
        VARIABLE_COSTS("", __ -> "", 5, DEC),
        AMOUNTS("", __ -> "", 14, DEC),
        MONTHS("", __ -> "", 3, DEC),
        /**
         * Signed net amount; see net for how the sign is chosen.
         */
        AMOUNT_NEGATIVE("", ER2K_SENDER::net, 16, DEC),
        REMARKS("", __ -> "", 254, STR),
        ;
        @Nonnull
        private static String costCenter(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            return addressSuffix(invoice);
        }

        ER2K_SENDER(@NonNull final String fallback,
                    @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                    final int len,
                    final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        /**
         * The net total is negated first for every type except INTERNAL_INVOICE, then negated
         * again if the state is in NEGATE_INVOICE_STATES. For example, a net of 100 on a
         * non-internal invoice in a non-negating state gives -100, but gives 100 when the state
         * negates. An internal invoice in a negating state also gives -100.
         */
        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();

            final EInvoiceType invoiceType = invoice.getInvoiceType();
            // Internal invoices keep their sign at this step; every other type starts out negated.
            final boolean initialNegate = EInvoiceType.INTERNAL_INVOICE != invoiceType;

            final BigDecimal value = initialNegate ? invoice.getTotalValueNet().negate() : invoice.getTotalValueNet();

            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            // A null state is mapped to UNKNOWN first, so the set lookup always gets a value.
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? value.negate() : value;
            return er2BigDecimalAsString(grossRecalculated);
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Columns of the A row, built from the invoice's address fields. er2Rows leaves this row out
     * for credit vouchers and internal invoices.
     */
    private enum ER2A {
        TYPE("A", __ -> "A", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        INVOICE_NAME("", bucket -> bucket.getInvoice().getInvoiceName(), 30, STR),
        ADDRESS_SUFFIX("", bucket -> addressSuffix(bucket.getInvoice()), 30, STR),
        CONTACT("", bucket -> bucket.getInvoice().getContactPerson(), 30, STR),
        STREET("", ER2A::streetAndStreetNo, 30, STR),
        ZIP_AND_CITY("", ER2A::zipAndCity, 30, STR),
        BANK_CODE("", __ -> "", 8, INT),
        BANK_ACCOUNT("", __ -> "", 30, INT),
        BANK_IBAN("", __ -> "", 34, STR),
        BANK_BIC("", __ -> "", 11, STR),
        FAX("", __ -> "", 25, STR),
        MAIL("", __ -> "", 50, STR),
        BANK_ACCOUNT_NAME("", __ -> "", 30, STR),
        ;
        /**
         * Trims the street and number, joins them with one space, and trims again. If only one
         * part is set, the join leaves no leading or trailing space.
         */
        @Nonnull
        private static String streetAndStreetNo(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String street = StringUtils.trimToEmpty(invoice.getInvoiceStreet());
            final String streetNo = StringUtils.trimToEmpty(invoice.getInvoiceStreetNo());
            return StringUtils.trimToEmpty(String.format("%s %s", street, streetNo));
        }

        /**
         * Same join-and-trim rule as the street column, applied to zip code and city.
         */
        @Nonnull
        private static String zipAndCity(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String zip = StringUtils.trimToEmpty(invoice.getInvoiceZip());
            final String invoiceCity = StringUtils.trimToEmpty(invoice.getInvoiceCity());
            return StringUtils.trimToEmpty(String.format("%s %s", zip, invoiceCity));
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2A(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Columns of the single G row that books the counter account. The account and tax key are
     * constants, and the VAT percent comes from the invoice.
     */
    private enum ER2G_COUNTER_ACCOUNT {
        TYPE("G", __ -> "G", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        ACCOUNT("", __ -> "8337", 12, STR),
        TAX_KEY("", __ -> "46", 3, DEC),
        VAT("", bucket -> er2BigDecimalAsString(bucket.getInvoice().getVatPercent()), 5, DEC),
        /**
         * The invoice's total gross is always negated here, whatever its state or type.
         */
        GROSS("", bucket -> er2BigDecimalAsString(bucket.getInvoice().getTotalValueGross().negate()), 16, DEC),
        ACCOUNTING_TEXT("", __ -> "", 30, STR),
        EMPTY("", __ -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", __ -> "", 4, STR),
        CONNECTED_COMPANY("", __ -> "", 10, STR),
        ;
        /**
         * Credit vouchers use the invoice name. Every other type falls back to
         * fromCCToAddressSuffix, which is non-empty only for internal invoices.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (EInvoiceType.CREDIT_VOUCHER == invoiceType) {
                return invoice.getInvoiceName();
            }

            return fromCCToAddressSuffix(bucket);
        }

        ER2G_COUNTER_ACCOUNT(@NonNull final String fallback,
                             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                             final int len,
                             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * For an internal invoice it returns the address suffix and the trimmed cost center joined by
     * " an ". For example, suffix S and cost center 4711 give "S an 4711". All other invoice types
     * get an empty string.
     */
    @Nonnull
    private static String fromCCToAddressSuffix(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        if (EInvoiceType.INTERNAL_INVOICE == invoiceType) {
            final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
            final String addressSuffix = addressSuffix(invoice);
            return String.format("%s an %s", addressSuffix, costCenter);
        }
        return "";
    }

    /**
     * Columns of the G row for the warranty security retention. er2Rows adds this row only when
     * retention is flagged and the warranty percent is non-zero.
     */
    private enum ER2G_SEC_RET_WARRANTY {
        TYPE("G", __ -> "G", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        /**
         * The invoice's finance tax key must be non-null, because its warranty retention account
         * is read directly.
         */
        ACCOUNT("", bucket -> bucket.getInvoice().getFinanceTaxKey().getWarrantySecurityRetentionAccount(), 12, STR),
        TAX_KEY("", __ -> "", 3, DEC),
        VAT("", __ -> "", 5, DEC),
        GROSS("", ER2G_SEC_RET_WARRANTY::securityRetention, 16, DEC),
        ACCOUNTING_TEXT("", ER2G_SEC_RET_WARRANTY::accountingText, 30, STR),
        EMPTY("", __ -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", __ -> "", 4, STR),
        CONNECTED_COMPANY("", __ -> "", 10, STR),
        ;
        /**
         * Builds the text through the base class's accountingText, passing it the warranty
         * retention percent getter.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            return ER2InvoiceService.accountingText(bucket, Invoice::getWarrantySecurityRetentionPercent);
        }

        /**
         * Writes the stored warranty retention value without any sign change.
         */
        @Nonnull
        private static String securityRetention(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            return er2BigDecimalAsString(invoice.getWarrantySecurityRetentionValue());
        }

        ER2G_SEC_RET_WARRANTY(@NonNull final String fallback,
                              @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                              final int len,
                              final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Columns of the G row for the fulfillment security retention. er2Rows adds this row only when
     * retention is flagged and the fulfillment percent is non-zero.
     */
    private enum ER2G_SEC_RET_FULFILLMENT {
        TYPE("G", __ -> "G", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        ACCOUNT("", bucket -> bucket.getInvoice().getFinanceTaxKey().getFulfillmentSecurityRetentionAccount(), 12, STR),
        TAX_KEY("", __ -> "", 3, DEC),
        VAT("", __ -> "", 5, DEC),
        GROSS("", ER2G_SEC_RET_FULFILLMENT::securityRetention, 16, DEC),
        ACCOUNTING_TEXT("", ER2G_SEC_RET_FULFILLMENT::accountingText, 30, STR),
        EMPTY("", __ -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", __ -> "", 4, STR),
        CONNECTED_COMPANY("", __ -> "", 10, STR),
        ;
        /**
         * Same as the warranty text, but based on the fulfillment retention percent.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            return ER2InvoiceService.accountingText(bucket, Invoice::getFulfillmentSecurityRetentionPercent);
        }

        @Nonnull
        private static String securityRetention(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            return er2BigDecimalAsString(invoice.getFulfillmentSecurityRetentionValue());
        }

        ER2G_SEC_RET_FULFILLMENT(@NonNull final String fallback,
                                 @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                                 final int len,
                                 final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Columns of the G row for the cumulative fulfillment retention. It books to the same
     * fulfillment retention account as the row above.
     */
    private enum ER2G_SEC_RET_CUMULATIVE {
        TYPE("G", __ -> "G", 1, STR),
        ZERO("0", __ -> "0", 1, STR),
        /**
         * Unlike the other enums, these functions take the Invoice directly, so er2Rows calls them
         * with the invoice rather than the bucket.
         */
        ACCOUNT("", invoice -> invoice.getFinanceTaxKey().getFulfillmentSecurityRetentionAccount(), 12, STR),
        TAX_KEY("", __ -> "", 3, DEC),
        VAT("", __ -> "", 5, DEC),
        GROSS("", invoice -> er2BigDecimalAsString(invoice.getFulfillmentSecurityRetentionCumulativeValue()), 16, DEC),
        /**
         * This column's text is a fixed German phrase and does not depend on the invoice.
         */
        ACCOUNTING_TEXT("", invoice -> "zzgl. bisherige Sicherheitseinbehalte", 30, STR),
        EMPTY("", __ -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", __ -> "", 4, STR),
        CONNECTED_COMPANY("", __ -> "", 10, STR),
        ;

        /**
         * The function type here is Function<Invoice, String>. Changing it to take the bucket
         * would require changing the call in er2Rows as well.
         */
        ER2G_SEC_RET_CUMULATIVE(@NonNull final String fallback,
                                @NonNull final Function<Invoice, String> fn,
                                final int len,
                                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        private final String fallback;
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<Invoice, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }


    private enum ER2I {
        TYPE("I", __ -> "I", 2, STR),
        ZERO("0", __ -> "0", 1, STR),
        VALUE("", ER2Helper::measurementNumbers, 254, STR),
        ;

        ER2I(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        public String getFallback() {
            return fallback;
        }

        public Function<ER2InvoiceInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }

    }

    @Nonnull
    private Iterable<Iterable<String>> er2Rows(@NonNull final Invoice invoice) {

        final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
        // One bucket, combining the configured stage or entity number prefix with the invoice, is
        // shared by every column function below.
        final ER2InvoiceInputBucket er2InvoiceInputBucket = ER2InvoiceInputBucket.of(stageOrEntityNumberPrefix, invoice);

        final EInvoiceType invoiceType = invoice.getInvoiceType();

        final ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();

        final ImmutableList.Builder<String> fPartsBuilder = ImmutableList.builder();
        // Iterating values() keeps the columns in declaration order, which is the layout of the
        // exported row.
        for (final ER2F er2F : ER2F.values()) {
            // trimToEmpty turns a null from a column function into an empty string, so the row
            // never holds null.
            final String value = StringUtils.trimToEmpty(er2F.getFn().apply(er2InvoiceInputBucket));
            fPartsBuilder.add(value);
        }
        final ImmutableList<String> fParts = fPartsBuilder.build();

        final ImmutableList.Builder<String> iPartsBuilder = ImmutableList.builder();
        for (final ER2I er2I : ER2I.values()) {
            final String value = StringUtils.trimToEmpty(er2I.getFn().apply(er2InvoiceInputBucket));
            iPartsBuilder.add(value);
        }
        final ImmutableList<String> iParts = iPartsBuilder.build();


        // Kept as a list of rows, though it always holds exactly one, so it can be appended with
        // addAll like the retention rows.
        final ImmutableList.Builder<Iterable<String>> er2GCounterAccountBuilder = ImmutableList.builder();


        final ImmutableList.Builder<String> er2gInvoiceRow1stBuilder = ImmutableList.builder();
        for (final ER2G_COUNTER_ACCOUNT er2GCounterAccount : ER2G_COUNTER_ACCOUNT.values()) {
            final String value = StringUtils.trimToEmpty(er2GCounterAccount.getFn().apply(er2InvoiceInputBucket));
            er2gInvoiceRow1stBuilder.add(value);
        }
        final ImmutableList<String> er2gInvoiceRow1st = er2gInvoiceRow1stBuilder.build();
        er2GCounterAccountBuilder.add(er2gInvoiceRow1st);

        final ImmutableList<Iterable<String>> er2GCounterAccount = er2GCounterAccountBuilder.build();


        final ImmutableList.Builder<String> kSenderPartsBuilder = ImmutableList.builder();
        // When cost accounting is disabled the list stays empty, and that empty list is what later
        // suppresses the K row.
        if (diamantConfig.isInvoiceCostAccountingEnabled()) {
            for (final ER2K_SENDER er2KSENDER : ER2K_SENDER.values()) {
                final String value = StringUtils.trimToEmpty(er2KSENDER.getFn().apply(er2InvoiceInputBucket));
                kSenderPartsBuilder.add(value);
            }
        }
        final ImmutableList<String> kSenderParts = kSenderPartsBuilder.build();


        final ImmutableList.Builder<Iterable<String>> er2GSecurityRetentionRowsBuilder = ImmutableList.builder();
        // A null retention flag is treated as false, which skips all three retention rows.
        final boolean flagSecurityRetention = MoreObjects.firstNonNull(invoice.getFlagSecurityRetention(), false);
        if (flagSecurityRetention) {

            // compareTo ignores scale, so 0 and 0.00 both count as zero. When the flag is set the
            // percent must be non-null, or this call throws.
            if (invoice.getWarrantySecurityRetentionPercent().compareTo(BigDecimal.ZERO) != 0) {
                final ImmutableList.Builder<String> er2gSecRetWarrantyRowBuilder = ImmutableList.builder();
                for (final ER2G_SEC_RET_WARRANTY er2GSecRetWarranty : ER2G_SEC_RET_WARRANTY.values()) {
                    final String value = StringUtils.trimToEmpty(er2GSecRetWarranty.getFn().apply(er2InvoiceInputBucket));
                    er2gSecRetWarrantyRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetWarrantyRow = er2gSecRetWarrantyRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetWarrantyRow);
            }

            // The fulfillment percent is checked on its own, so an invoice can produce the
            // warranty row, the fulfillment row, both, or neither.
            if (invoice.getFulfillmentSecurityRetentionPercent().compareTo(BigDecimal.ZERO) != 0) {
                final ImmutableList.Builder<String> er2gSecRetFulfillmentRowBuilder = ImmutableList.builder();
                for (final ER2G_SEC_RET_FULFILLMENT er2GSecRetFulfillment : ER2G_SEC_RET_FULFILLMENT.values()) {
                    final String value = StringUtils.trimToEmpty(er2GSecRetFulfillment.getFn().apply(er2InvoiceInputBucket));
                    er2gSecRetFulfillmentRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetFulfillmentRow = er2gSecRetFulfillmentRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetFulfillmentRow);
            }

            // The cumulative row depends on the cumulative retention value, not on a percent. It
            // also requires a non-null value whenever the flag is set.
            final BigDecimal fulfillmentSecurityRetentionCumulativeValue = invoice.getFulfillmentSecurityRetentionCumulativeValue();
            if (fulfillmentSecurityRetentionCumulativeValue.compareTo(BigDecimal.ZERO) != 0) {
                final ImmutableList.Builder<String> er2gSecRetCumulativeRowBuilder = ImmutableList.builder();
                for (final ER2G_SEC_RET_CUMULATIVE er2GSecRetCumulative : ER2G_SEC_RET_CUMULATIVE.values()) {
                    // Applied to the invoice itself, matching the Function<Invoice, String> type
                    // of this enum.
                    final String value = StringUtils.trimToEmpty(er2GSecRetCumulative.getFn().apply(invoice));
                    er2gSecRetCumulativeRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetCumulativeRow = er2gSecRetCumulativeRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetCumulativeRow);
            }
        }
        final ImmutableList<Iterable<String>> er2GSecurityRetentionRows = er2GSecurityRetentionRowsBuilder.build();


        final ImmutableList.Builder<String> aPartsBuilder = ImmutableList.builder();
        for (final ER2A er2A : ER2A.values()) {
            final String value = StringUtils.trimToEmpty(er2A.getFn().apply(er2InvoiceInputBucket));
            aPartsBuilder.add(value);
        }

        final ImmutableList<String> aParts = aPartsBuilder.build();


        // Output order is F, I, the retention G rows, the counter-account G row, K, and then A.
        // Rows are only added in this block, so changing their order here changes the file layout.
        rowsBuilder.add(fParts);

        if (EInvoiceType.INTERNAL_INVOICE != invoiceType) {
            rowsBuilder.add(iParts);
        }

        // Zero to three retention rows, always placed before the counter-account row.
        rowsBuilder.addAll(er2GSecurityRetentionRows);

        // G - buchen Gegenkonto
        rowsBuilder.addAll(er2GCounterAccount);

        // K - Sender Info
        if (!kSenderParts.isEmpty()) {
            // Added only when the cost-accounting loop above produced columns.
            rowsBuilder.add(kSenderParts);
        }

        // A - Receiver Info
        if (EInvoiceType.CREDIT_VOUCHER != invoiceType && EInvoiceType.INTERNAL_INVOICE != invoiceType) {
            // Only invoice types other than credit vouchers and internal invoices get the receiver
            // address row.
            rowsBuilder.add(aParts);
        }

        return rowsBuilder.build();
    }


    /**
     * Adds the VAT value to the net total and formats the sum. For example, net 100 and VAT 19
     * give 119. Both values must be non-null.
     */
    @Nonnull
    private static String netWithSecRetER2(@NonNull final Invoice invoice) {
        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal vat = invoice.getVatValue();
        final BigDecimal netWithSecRet = totalValueNet.add(vat);
        return er2BigDecimalAsString(netWithSecRet);
    }


    /**
     * Computes a signed amount from the value picked out by valueFN, with a different rule per
     * invoice type, and negate flips the result at the end. Credit vouchers apply state-based and
     * type-based negation. Final and partial-final invoices add the closed invoices' gross totals.
     * Every other type uses grossBasedOnState, which ignores valueFN.
     */
    @Nonnull
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static String valueByState(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket,
                                       @NonNull final Function<Invoice, BigDecimal> valueFN,
                                       final boolean negate) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final BigDecimal value = valueFN.apply(invoice);

        final BigDecimal finalValue;

        if (EInvoiceType.CREDIT_VOUCHER == invoiceType) {
            // --- depending on the state we have to maybe switch algebraic sign
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            // The state-based and type-based negations are independent, so when both apply they
            // cancel each other out.
            final boolean negateByType = NEGATE_INVOICE_TYPES.contains(invoiceType);

            final BigDecimal valueRecalculated1 = negateByState ? value.negate() : value;
            // For example, a value of 50 with a negating state, a negating type and negate false
            // goes from 50 to -50 and back to 50.
            final BigDecimal valueRecalculated2 = negateByType ? valueRecalculated1.negate() : valueRecalculated1;
            finalValue = negate ? valueRecalculated2.negate() : valueRecalculated2;
        } else if (EInvoiceType.FINAL_INVOICE == invoiceType || EInvoiceType.PARTIAL_FINAL_INVOICE == invoiceType) {

            // A null set of closed invoices is treated as empty, so their sum is zero.
            final Set<Invoice> closedInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), ImmutableSet.of());

            final BigDecimal closedDueValue = closedInvoices
                    .stream()
                    .map(Invoice::getTotalValueGross)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // For example, a value of 500 with closed invoices of 200 and 300 gross gives 1000
            // before the optional negation.
            final BigDecimal calculatedTotalValueGross = value.add(closedDueValue);

            finalValue = negate ? calculatedTotalValueGross.negate() : calculatedTotalValueGross;
        } else {
            // Here valueFN's result is not used; the amount is the total gross with its
            // state-based sign.
            final BigDecimal dueValueGrossRecalculated = grossBasedOnState(er2InvoiceInputBucket);
            finalValue = negate ? dueValueGrossRecalculated.negate() : dueValueGrossRecalculated;
        }

        return er2BigDecimalAsString(finalValue);
    }

    /**
     * Returns the invoice's total gross, negated when its state, with null treated as UNKNOWN, is
     * in NEGATE_INVOICE_STATES.
     */
    @Nonnull
    private static BigDecimal grossBasedOnState(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();

        final BigDecimal totalValueGross = invoice.getTotalValueGross();

        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
        return negateByState ? totalValueGross.negate() : totalValueGross;
    }

}

/*
 * Turns one invoice into the ordered rows of an ER2 export, each row being a list of string
 * columns. Each row kind is an enum whose constants, in declaration order, supply the columns
 * through a function applied to an input bucket (or, for T rows, to a closed invoice). er2Rows
 * walks the values() of the row enums it uses and trims each result to empty. It then decides
 * which rows to emit, and in what order, from the invoice type and the cost-accounting flag.
 * Amount signs come from the invoice type and from whether the invoice state is in
 * NEGATE_INVOICE_STATES.
 */
package de.minerel.erp.service.service.service.er2.old;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.configuration.DiamantConfig;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.er2.ER2InvoiceService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import static de.minerel.erp.service.helper.InvoiceHelper.accountingDate;
import static de.minerel.erp.service.helper.InvoiceHelper.cashDiscountDate1;
import static de.minerel.erp.service.helper.InvoiceHelper.cashDiscountDate2;
import static de.minerel.erp.service.helper.InvoiceHelper.postingDate;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.CUMULATIVE_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.CUSTOMER_VOUCHER;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.FINAL_CUMULATIVE_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.FINAL_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.INTERNAL_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.INTERNAL_VOUCHER;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.PARTIAL_CUMULATIVE_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.PARTIAL_FINAL_INVOICE;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.PARTIAL_INVOICE;
import static java.lang.String.format;

/**
 * <h1>ER2 Service Other</h1>
 *
 * <p>Generates the ER2 rows (F, I, ZB, K, G, A and T records)
 * for the supported invoice types.</p>
 *
 */
public class ER2ServiceOther extends ER2InvoiceService {

    /**
     * Columns of the F row, the first row emitted for every invoice. Each constant holds a
     * fallback, a function producing the raw value, a field length and a character matcher;
     * er2Rows applies the function and trims its result, so a null from any function becomes an
     * empty column. Constant order is column order, so inserting or moving a constant shifts every
     * later column. Several functions branch on INTERNAL_INVOICE and swap accounts and texts for
     * internal postings.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2F {

        TYPE("F", x -> "F", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COMPANY("", x -> x.getInvoice().getFinanceCompanyNumber(), 5, INT),
        MISC("", x -> "", 3, STR),
        INVOICE_TYPE("", ER2F::invoiceType, 4, STR),
        DOCUMENT_TYPE("AR", ER2F::documentType, 4, STR),
        /**
         * Both dates pass through asString, so a null date from the helper yields an empty column
         * instead of an exception.
         */
        ACCOUNTING_DATE("", x -> asString(accountingDate(x.getInvoice()), DDMMYYYY), 8, INT),
        POSTING_DATE("", x -> asString(postingDate(x.getInvoice()), MMYYYY), 6, INT),
        INVOICE_NUMBER("", x -> x.getInvoice().getInvoiceNumber(), 15, STR),
        DESCRIPTOR_ORDER_NO_OR_VOUCHER_NO_OR_INTERNAL_INV("", ER2F::invoiceDescriptor, 15, STR),
        ACCOUNT_NUMBER("", ER2F::accountNumber, 12, STR),
        COUNTER_ACCOUNT_NUMBER("", ER2F::counterAccountNumber, 12, STR),

        /**
         * The finance tax key is dereferenced without a null check, and the F row is built for
         * every invoice, so each invoice passed to generate needs a finance tax key.
         */
        TAX_KEY("", x -> x.getInvoice().getFinanceTaxKey().getTaxKey(), 3, INT),
        VAT("", x -> er2BigDecimalAsString(x.getInvoice().getVatPercent()), 3, DEC),
        VALUE_GROSS("", ER2F::gross, 16, DEC),
        ACCOUNTING_TEXT("", ER2F::accountingText, 30, STR),

        FREE_1("", x -> "", 0, STR),
        FREE_2("", x -> "", 0, STR),
        CURRENCY("EUR", x -> "EUR", 3, STR),
        COUNTRY_CODE("", x -> "", 2, STR),
        VAT_NUMBER("", x -> "", 14, STR),
        WW("", x -> "", 2, STR),
        TIME_FOR_PAYMENT_DATE("", ER2F::timeForPayment, 8, STR),
        /**
         * orElse(null) turns an absent cash discount date into null, which asString renders as an
         * empty column.
         */
        FINANCE_CASH_DISCOUNT_DATE_1("", x -> asString(cashDiscountDate1(x.getInvoice()).orElse(null), DDMMYYYY), 8, INT),
        FINANCE_CASH_DISCOUNT_PERCENT_1("", x -> er2BigDecimalAsString(x.getInvoice().getFinanceCashDiscount1()), 4, DEC),
        FINANCE_CASH_DISCOUNT_DATE_2("", x -> asString(cashDiscountDate2(x.getInvoice()).orElse(null), DDMMYYYY), 8, INT),
        FINANCE_CASH_DISCOUNT_PERCENT_2("", x -> er2BigDecimalAsString(x.getInvoice().getFinanceCashDiscount2()), 4, DEC),
        VALUTA("", x -> "", 8, DEC),
        IDENT_ADDRESS("", x -> "", 20, STR),
        INVOICE_TYPE_2("R", x -> "R", 1, STR),
        WARENUMSATZ("", x -> "", 16, DEC),

        ZAHLUNGSART("", x -> "", 1, STR);

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        /**
         * Internal invoices get the composed text from fromCCToAddressSuffix; every other type
         * uses the invoice's finance accounting text, trimmed, with null becoming empty.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return ER2ServiceOther.fromCCToAddressSuffix(er2InvoiceInputBucket);
            }

            return StringUtils.trimToEmpty(invoice.getFinanceAccountingText());
        }

        /**
         * Yields SA for internal invoices and AR for all other types, the same value as the AR
         * fallback declared on DOCUMENT_TYPE.
         */
        private static String documentType(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty("SA");
            }

            return StringUtils.trimToEmpty("AR");
        }

        /**
         * Counterpart of accountNumber: internal invoices leave the counter account empty (their
         * account column carries the tax key's counter account instead), while other types put the
         * finance account here.
         */
        @Nonnull
        private static String counterAccountNumber(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty("");
            }

            return StringUtils.trimToEmpty(invoice.getFinanceAccount());
        }

        /**
         * For internal invoices the account column takes the counter account of the finance tax
         * key; for all other types it takes the debtor account number. Null values become empty
         * strings.
         */
        @Nonnull
        private static String accountNumber(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty(invoice.getFinanceTaxKey().getCounterAccount());
            }

            return StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
        }

        /**
         * Internal invoices and internal vouchers are described by their voucher number, every
         * other type by its order number. Both checks return the same field and differ only in
         * which type matched.
         */
        @Nonnull
        private static String invoiceDescriptor(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty(invoice.getVoucherNumber());
            }

            if (INTERNAL_VOUCHER == invoice.getInvoiceType()) {
                return StringUtils.trimToEmpty(invoice.getVoucherNumber());
            }

            return StringUtils.trimToEmpty(invoice.getOrderNumber());
        }

        /**
         * Formats a date with the given formatter and maps a null date to an empty string, so an
         * optional date leaves its column blank.
         */
        @Nonnull
        private static String asString(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {

            return null != localDate ? formatter.format(localDate) : "";
        }

        /**
         * Computes the payment due date as the invoice date plus the finance time for payment in
         * days, formatted with DDMMYYYY. For example, an invoice dated the 1st of a month with 14
         * days yields the 15th. A missing day count or invoice date yields an empty column rather
         * than a failure.
         */
        @Nonnull
        private static String timeForPayment(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final Integer financeTimeForPayment = invoice.getFinanceTimeForPayment();
            final LocalDate invoiceDate = invoice.getInvoiceDate();

            if (null == financeTimeForPayment || null == invoiceDate) {

                return "";
            }

            // A negative day count moves the date backwards; the null check above is needed
            // because unboxing a null Integer here would throw.
            final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);

            return DDMMYYYY.format(date);
        }

        /**
         * Renders the state-adjusted gross total from grossBasedOnState through
         * er2BigDecimalAsString.
         */
        @Nonnull
        private static String gross(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final BigDecimal grossRecalculated = grossBasedOnState(er2InvoiceInputBucket);

            return er2BigDecimalAsString(grossRecalculated);
        }

        /**
         * Returns the gross total, negated when the invoice state is in NEGATE_INVOICE_STATES. A
         * gross of 119.00 with such a state becomes -119.00; with any other state it stays 119.00.
         */
        @Nonnull
        private static BigDecimal grossBasedOnState(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();

            final BigDecimal gross = invoice.getTotalValueGross();
            // A null state is replaced by UNKNOWN, so the set lookup always receives a real
            // constant and a missing state is treated exactly like UNKNOWN.
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? gross.negate() : gross;

            return grossRecalculated;
        }

        /**
         * Maps FINAL_INVOICE to SR, PARTIAL_FINAL_INVOICE to TSR and PARTIAL_INVOICE to ABR; every
         * other type falls through to an empty code. Switching on a null type throws a
         * NullPointerException, so the invoice type must be set.
         */
        @Nonnull
        private static String invoiceType(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            switch (invoiceType) {
                case FINAL_INVOICE:
                    return "SR";
                case PARTIAL_FINAL_INVOICE:
                    return "TSR";
                case PARTIAL_INVOICE:
                    return "ABR";
            }
            return "";
        }

        /**
         * Stores the four per-column settings; the getters below return them unchanged.
         */
        ER2F(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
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
     * Columns of the sending cost-accounting K row, built only when invoice cost accounting is
     * enabled. Its amount carries the opposite sign to the ER2K_RECIPIENT amount for the same
     * invoice.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2K_SENDER {

        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COST_CENTER("", ER2K_SENDER::costCenter, 8, INT),
        COST_UNIT("", InvoiceHelper::costUnitDiamant, 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        AMOUNT_NEGATIVE("", ER2K_SENDER::net, 16, DEC),
        REMARKS("", x -> "", 254, STR),;

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        /**
         * Internal invoices put the address suffix in the sender's cost center column, while other
         * types use their own cost center, trimmed. The recipient row always takes the invoice's
         * cost center, so for an internal invoice the sender and recipient rows carry the address
         * suffix and the cost center respectively.
         */
        @Nonnull
        private static String costCenter(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if (INTERNAL_INVOICE == invoiceType) {
                return addressSuffix(invoice);
            }

            return StringUtils.trimToEmpty(invoice.getCostCenter());
        }

        ER2K_SENDER(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        /**
         * Sign rule for the sender amount: start from the net total, negate it unless the invoice
         * is internal, then negate again if the state is in NEGATE_INVOICE_STATES. With a net of
         * 100.00, an ordinary invoice in a normal state gives -100.00 and one in a negating state
         * gives 100.00. An internal invoice gives 100.00 or -100.00 respectively.
         */
        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            final boolean initialNegate = INTERNAL_INVOICE != invoiceType;
            final BigDecimal value = initialNegate ? invoice.getTotalValueNet().negate() : invoice.getTotalValueNet();
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? value.negate() : value;

            return er2BigDecimalAsString(grossRecalculated);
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
     * Builds the text "<address suffix> an <cost center>" for internal invoices; for example,
     * suffix X and cost center 4711 give "X an 4711". Other types get an empty string. It is a
     * static member of the outer class, referenced from the F row accounting text and from the G
     * row remarks.
     */
    @Nonnull
    private static String fromCCToAddressSuffix(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        if (INTERNAL_INVOICE == invoiceType) {
            // Only the cost center is trimmed here; the address suffix goes into the text as
            // addressSuffix returns it.
            final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
            final String addressSuffix = addressSuffix(invoice);

            return format("%s an %s", addressSuffix, costCenter);
        }

        return "";
    }

    /**
     * Columns of the receiving K row, built when cost accounting is enabled but emitted only for
     * internal invoices. It differs from ER2K_SENDER in taking the cost center directly and in its
     * sign rule, and it ends with a zero-length FREE column in place of REMARKS.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2K_RECIPIENT {

        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * The raw cost center may be null or padded; er2Rows trims it to empty afterwards.
         */
        COST_CENTER("", x -> x.getInvoice().getCostCenter(), 8, INT),
        COST_UNIT("", InvoiceHelper::costUnitDiamant, 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        AMOUNT_NEGATIVE("", ER2K_RECIPIENT::net, 16, DEC),
        FREE("", x -> "", 0, STR);

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2K_RECIPIENT(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        /**
         * Mirror of ER2K_SENDER.net: the initial negation applies only to internal invoices, and
         * the state negation is the same, so for any invoice the two K amounts have opposite
         * signs. A net of 100.00 on an internal invoice in a normal state gives -100.00 here and
         * 100.00 in the sender row. ER2G reuses this method for its amount.
         */
        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            final boolean initialNegate = INTERNAL_INVOICE == invoiceType;
            final BigDecimal value = initialNegate ? invoice.getTotalValueNet().negate() : invoice.getTotalValueNet();
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? value.negate() : value;

            return er2BigDecimalAsString(grossRecalculated);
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
     * Columns of the address row, emitted for every type except INTERNAL_INVOICE. Name, address
     * suffix and contact come straight from the invoice, the street and city lines are composed,
     * and the bank, fax and mail columns are always empty.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2A {

        TYPE("A", x -> "A", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        INVOICE_NAME("", x -> x.getInvoice().getInvoiceName(), 30, STR),
        ADDRESS_SUFFIX("", x -> addressSuffix(x.getInvoice()), 30, STR),
        CONTACT("", x -> x.getInvoice().getContactPerson(), 30, STR),
        STREET("", ER2A::streetAndStreetNo, 30, STR),
        ZIP_AND_CITY("", ER2A::zipAndCity, 30, STR),
        BANK_CODE("", x -> "", 8, INT),
        BANK_ACCOUNT("", x -> "", 30, INT),
        BANK_IBAN("", x -> "", 34, STR),
        BANK_BIC("", x -> "", 11, STR),
        FAX("", x -> "", 25, STR),
        MAIL("", x -> "", 50, STR),
        BANK_ACCOUNT_NAME("", x -> "", 30, STR),;

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2A(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        /**
         * Trims street and house number separately, joins them with one space, then trims the
         * result, so a missing part leaves no stray space. "Main Street" and "" give "Main
         * Street", and two missing parts give an empty string.
         */
        @Nonnull
        private static String streetAndStreetNo(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String street = StringUtils.trimToEmpty(invoice.getInvoiceStreet());
            final String streetNo = StringUtils.trimToEmpty(invoice.getInvoiceStreetNo());

            return StringUtils.trimToEmpty(format("%s %s", street, streetNo));
        }

        /**
         * Same joining rule as streetAndStreetNo, applied to postal code and city; a city without
         * a postal code gives just the city, with no leading space.
         */
        @Nonnull
        private static String zipAndCity(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String zip = StringUtils.trimToEmpty(invoice.getInvoiceZip());
            final String invoiceCity = StringUtils.trimToEmpty(invoice.getInvoiceCity());

            return StringUtils.trimToEmpty(format("%s %s", zip, invoiceCity));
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
     * Columns of a T row, one per closed invoice of a final or partial final invoice. Unlike the
     * other row enums, its functions take the closed Invoice itself rather than the bucket, so
     * they report that invoice's number and gross total without any state-based negation.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2T {

        TYPE("T", x -> "T", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        INVOICE_NUMBER("", Invoice::getInvoiceNumber, 15, STR),
        PRICE_GROSS("", item -> er2BigDecimalAsString(item.getTotalValueGross()), 16, DEC),
        CHARGE_BACK("", x -> "", 1, STR);

        private final String fallback;
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2T(@NonNull final String fallback, @NonNull final Function<Invoice, String> fn, final int len, final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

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

    /**
     * Columns of the ZB row: the fixed markers ZB, 0, BK and Text1, followed by ER2Helper.value.
     * For internal invoices er2Rows emits this same row twice, once after the sender part and once
     * after the G row.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2ZB {

        TYPE("ZB", x -> "ZB", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        BK("BK", x -> "BK", 2, STR),
        TEXT1("Text1", x -> "Text1", 254, STR),
        VALUE("", ER2Helper::value, 254, STR);

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2ZB(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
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
     * Columns of the G row emitted for internal invoices. Account, tax key and VAT come from the
     * finance tax key, the amount reuses ER2K_RECIPIENT.net so it matches the recipient K amount,
     * and the remarks reuse the text from fromCCToAddressSuffix.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2G {

        TYPE("G", x -> "G", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * er2Rows builds this row for every invoice, not only internal ones, so this unchecked tax
         * key access also requires a finance tax key on invoices whose G row is dropped.
         */
        COUNTER_ACCOUNT("0", x -> x.getInvoice().getFinanceTaxKey().getAccount(), 4, STR),
        FREE_1("", x -> x.getInvoice().getFinanceTaxKey().getTaxKey(), 1, STR),
        FREE_2("", x -> er2BigDecimalAsString(x.getInvoice().getFinanceTaxKey().getVat()), 4, DEC),
        AMOUNT_NEGATIVE("", ER2K_RECIPIENT::net, 16, DEC),
        REMARKS("", ER2ServiceOther::fromCCToAddressSuffix, 254, STR);

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2G(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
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
     * Columns describing a security retention booking, computed from an Invoice directly. Its
     * gross is the negated sum of the warranty and fulfillment retention values, and its text
     * prefixes the finance accounting text.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2G_SEC_RET {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", x -> "1420", 12, STR),
        TAX_KEY("", x -> "", 3, DEC),
        VAT("", x -> "", 5, DEC),
        /**
         * Example: a warranty retention of 50.00 plus a fulfillment retention of 25.00 gives
         * -75.00. A null in either value throws, because add is called on one and with the other.
         */
        GROSS("", x -> er2BigDecimalAsString(x.getWarrantySecurityRetentionValue().add(x.getFulfillmentSecurityRetentionValue()).negate()), 16,
                DEC),
        /**
         * %% is the format escape for a literal percent sign, so the text reads "5% SB - "
         * followed by the accounting text; String.format writes a null text as the word null.
         */
        ACCOUNTING_TEXT("", x -> format("5%% SB - %s", x.getFinanceAccountingText()), 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2G_SEC_RET(@NonNull final String fallback, @NonNull final Function<Invoice, String> fn, final int len,
                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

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

    /**
     * G row columns for a gross booking taken straight from an Invoice: finance account, tax key
     * value, VAT percent, unadjusted gross total and accounting text. Unlike ER2F, its gross is
     * not negated by state.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2G_GROSS {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", Invoice::getFinanceAccount, 12, STR),
        TAX_KEY("", Invoice::getFinanceTaxKeyValue, 3, DEC),
        VAT("", x -> er2BigDecimalAsString(x.getVatPercent()), 5, DEC),
        GROSS("", x -> er2BigDecimalAsString(x.getTotalValueGross()), 16, DEC),
        ACCOUNTING_TEXT("", Invoice::getFinanceAccountingText, 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;
        private final Function<Invoice, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2G_GROSS(@NonNull final String fallback, @NonNull final Function<Invoice, String> fn, final int len, final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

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

    @SuppressWarnings("ThisEscapedInObjectConstruction")
    private enum ER2I {

        TYPE("I", x -> "I", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        VALUE("", ER2Helper::value, 254, STR);

        private final String fallback;
        private final Function<ER2InvoiceInputBucket, String> fn;
        private final int len;
        private final CharMatcher charMatcher;

        ER2I(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len,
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
     * Passes the NORMAL output type and a set of nine invoice types to ER2InvoiceService, then
     * keeps the two configs that er2Rows reads.
     */
    @SuppressWarnings("WeakerAccess")
    public ER2ServiceOther(final ConfigService configService, final DiamantConfig diamantConfig) {
        super(EER2OutputType.NORMAL, ImmutableSet.of(CUSTOMER_VOUCHER, INTERNAL_VOUCHER, PARTIAL_INVOICE, PARTIAL_FINAL_INVOICE, FINAL_INVOICE,
                PARTIAL_CUMULATIVE_INVOICE, FINAL_CUMULATIVE_INVOICE, CUMULATIVE_INVOICE, INVOICE));

        this.configService = configService;
        this.diamantConfig = diamantConfig;
    }

    /**
     * Supplies the stage or entity number prefix placed into the bucket on each er2Rows call.
     */
    private final ConfigService configService;
    /**
     * Its invoice cost accounting flag decides whether the K rows are built at all.
     */
    private final DiamantConfig diamantConfig;

    /**
     * Override of the superclass generator. Each call builds a fresh bucket and a fresh row list,
     * and the instance holds no per-invoice state.
     */
    @Nonnull
    @Override
    public Iterable<Iterable<String>> generate(@NonNull final Invoice invoice) {
        return er2Rows(invoice);
    }

    /**
     * Builds every row kind eagerly, then assembles them. Ordinary invoices give F, I, ZB, the
     * sender K row if cost accounting is on, A, and for final or partial final invoices one T row
     * per closed invoice. Internal invoices give F, ZB, sender K, the G row, ZB again and
     * recipient K, with no I, A or T rows. Because all enums are evaluated before assembly, a
     * function that throws fails the whole call, even if its row would be dropped.
     */
    @Nonnull
    private Iterable<Iterable<String>> er2Rows(@NonNull final Invoice invoice) {
        final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
        // All row enums used here except ER2T read from this single bucket, so prefix and invoice
        // stay fixed for the whole call.
        final ER2InvoiceInputBucket er2InvoiceInputBucket = ER2InvoiceInputBucket.of(stageOrEntityNumberPrefix, invoice);
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();

        final ImmutableList.Builder<String> fPartsBuilder = ImmutableList.builder();
        for (final ER2F er2F : ER2F.values()) {
            // Trimming maps null to empty and strips padding, so every column is a non-null
            // string; values() order defines column order.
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

        final ImmutableList.Builder<List<String>> gPartRowsBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> gPartsBuilder = ImmutableList.builder();

        for (final ER2G er2G : ER2G.values()) {
            final String value = StringUtils.trimToEmpty(er2G.getFn().apply(er2InvoiceInputBucket));
            gPartsBuilder.add(value);
        }

        final ImmutableList<String> gParts = gPartsBuilder.build();

        // only one
        gPartRowsBuilder.add(gParts);

        final ImmutableList<List<String>> gPartRows = gPartRowsBuilder.build();
        final ImmutableList.Builder<String> kSenderPartsBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> kRecipientPartsBuilder = ImmutableList.builder();

        // With cost accounting off, both K builders stay empty; the isEmpty checks during assembly
        // rely on this instead of re-reading the flag.
        if (diamantConfig.isInvoiceCostAccountingEnabled()) {

            for (final ER2K_SENDER er2KSENDER : ER2K_SENDER.values()) {
                final String value = StringUtils.trimToEmpty(er2KSENDER.getFn().apply(er2InvoiceInputBucket));
                kSenderPartsBuilder.add(value);
            }
            for (final ER2K_RECIPIENT er2KRecipient : ER2K_RECIPIENT.values()) {
                final String value = StringUtils.trimToEmpty(er2KRecipient.getFn().apply(er2InvoiceInputBucket));
                kRecipientPartsBuilder.add(value);
            }
        }

        final ImmutableList<String> kSenderParts = kSenderPartsBuilder.build();
        final ImmutableList<String> kRecipientParts = kRecipientPartsBuilder.build();
        final ImmutableList.Builder<String> aPartsBuilder = ImmutableList.builder();

        for (final ER2A er2A : ER2A.values()) {
            final String value = StringUtils.trimToEmpty(er2A.getFn().apply(er2InvoiceInputBucket));
            aPartsBuilder.add(value);
        }

        final ImmutableList<String> aParts = aPartsBuilder.build();

        final ImmutableList.Builder<String> zbPartsBuilder = ImmutableList.builder();

        for (final ER2ZB er2ZB : ER2ZB.values()) {
            final String value = StringUtils.trimToEmpty(er2ZB.getFn().apply(er2InvoiceInputBucket));
            zbPartsBuilder.add(value);
        }

        final ImmutableList<String> zbParts = zbPartsBuilder.build();

        final ImmutableList.Builder<Iterable<String>> tPartsBuilder = ImmutableList.builder();

        // Only final and partial final invoices list their closed invoices as T rows; a null
        // collection of closed invoices is treated as empty and yields no T rows.
        if (EInvoiceType.FINAL_INVOICE == invoiceType || EInvoiceType.PARTIAL_FINAL_INVOICE == invoiceType) {
            final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(er2InvoiceInputBucket.getInvoice().getClosedInvoices(), ImmutableSet
                    .of());
            for (final Invoice closingInvoice : closingInvoices) {
                final ImmutableList.Builder<String> tChildPartsBuilder = ImmutableList.builder();
                for (final ER2T er2t : ER2T.values()) {
                    final String value = StringUtils.trimToEmpty(er2t.getFn().apply(closingInvoice));
                    tChildPartsBuilder.add(value);
                }
                final ImmutableList<String> tChildParts = tChildPartsBuilder.build();
                tPartsBuilder.add(tChildParts);
            }
        }

        final ImmutableList<Iterable<String>> tParts = tPartsBuilder.build();

        // The order of these adds is the output order, and the F row always comes first.
        rowsBuilder.add(fParts);
        if (EInvoiceType.INTERNAL_INVOICE != invoiceType) {
            rowsBuilder.add(iParts);
        }
        rowsBuilder.add(zbParts);
        if (!kSenderParts.isEmpty()) {
            rowsBuilder.add(kSenderParts);
        }
        // Internal invoices add the G row and repeat the identical ZB list before the recipient K
        // row.
        if (EInvoiceType.INTERNAL_INVOICE == invoiceType) {
            rowsBuilder.addAll(gPartRows);
            rowsBuilder.add(zbParts);
            if (!kRecipientParts.isEmpty()) {
                rowsBuilder.add(kRecipientParts);
            }
        }
        if (EInvoiceType.INTERNAL_INVOICE != invoiceType) {
            rowsBuilder.add(aParts);
        }
        // Same condition as the T build above, so for every other type tParts is already empty.
        if (EInvoiceType.FINAL_INVOICE == invoiceType || EInvoiceType.PARTIAL_FINAL_INVOICE == invoiceType) {
            rowsBuilder.addAll(tParts);
        }

        return rowsBuilder.build();
    }

}

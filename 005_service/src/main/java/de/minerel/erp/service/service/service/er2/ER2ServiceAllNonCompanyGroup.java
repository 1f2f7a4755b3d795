/*
 * Turns one invoice into the rows of an ER2 export, where each row is a list of trimmed text
 * fields. Each nested enum describes one kind of row. Its constants, in declaration order, are the
 * row's columns, and each one carries a function that reads that column's value, plus a fallback,
 * a length and a character matcher. generate hands the invoice to er2Rows. er2Rows evaluates every
 * column function of the F, I, counter-account and A rows, and the K and retention rows where they
 * apply. It then keeps and orders the rows by invoice type, by the security-retention flag and
 * percentages, and by the cost-accounting switch in DiamantConfig. The sign of each amount comes
 * from the invoice type and state, through valueByState and the two K-row net helpers.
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
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.service.ConfigService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.helper.InvoiceHelper.accountingDate;
import static de.minerel.erp.service.helper.InvoiceHelper.cashDiscountDate1;
import static de.minerel.erp.service.helper.InvoiceHelper.cashDiscountDate2;
import static de.minerel.erp.service.helper.InvoiceHelper.postingDate;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.CREDIT_VOUCHER;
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

/**
 * A Spring bean. Ordered.HIGHEST_PRECEDENCE ranks it before other ordered beans of the same type
 * wherever Spring sorts them.
 */
@Service
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ER2ServiceAllNonCompanyGroup
        extends ER2InvoiceService {

    // <editor-fold defaultstate="collapsed" desc="Unit ER2 Logic">

    private final ConfigService configService;

    /**
     * Read only through isInvoiceCostAccountingEnabled, which decides whether K rows are built at
     * all.
     */
    private final DiamantConfig diamantConfig;

    /**
     * Spring injects both collaborators. configService supplies the stage or entity number prefix
     * that er2Rows puts into every input bucket.
     */
    public ER2ServiceAllNonCompanyGroup(final ConfigService configService, final DiamantConfig diamantConfig) {

        // Hands ER2InvoiceService the NORMAL output type and an immutable set of ten invoice
        // types.
        super(EER2OutputType.NORMAL, ImmutableSet.of(
                CREDIT_VOUCHER,
                CUSTOMER_VOUCHER,
                INTERNAL_VOUCHER,
                PARTIAL_INVOICE, PARTIAL_FINAL_INVOICE, FINAL_INVOICE,
                PARTIAL_CUMULATIVE_INVOICE,
                FINAL_CUMULATIVE_INVOICE,
                CUMULATIVE_INVOICE,
                INVOICE
        ));

        this.configService = configService;
        this.diamantConfig = diamantConfig;
    }

    /**
     * The F row opens every export. values() yields constants in declaration order, so reordering
     * or inserting constants moves columns in the output. Each constant takes the fallback, the
     * value function, the declared length and one of the STR, INT or DEC matchers that are
     * referenced unqualified.
     */
    private enum ER2F {

        /**
         * TYPE and ZERO return fixed text whatever the invoice, so every F row starts with "F" and
         * "0".
         */
        TYPE("F", x -> "F", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * May yield null. er2Rows passes every column result through trimToEmpty, which turns null
         * into "".
         */
        COMPANY("", x -> x.getInvoice().getFinanceCompanyNumber(), 5, INT),
        MISC("", x -> "", 3, STR),
        INVOICE_TYPE("", ER2F::invoiceType, 4, STR),
        DOCUMENT_TYPE("AR", ER2F::documentType, 4, STR),
        /**
         * asString maps a null accounting date to "" rather than failing, and otherwise formats it
         * with DDMMYYYY.
         */
        ACCOUNTING_DATE("", er -> asString(accountingDate(er.getInvoice()), DDMMYYYY), 8, INT),
        /**
         * Only month and year of the posting date are written, in the MMYYYY format.
         */
        POSTING_DATE("", er -> asString(postingDate(er.getInvoice()), MMYYYY), 6, INT),
        INVOICE_NUMBER("", er -> er.getInvoice().getInvoiceNumber(), 15, STR),
        DESCRIPTOR_ORDER_NO_OR_VOUCHER_NO_OR_INTERNAL_INV("", ER2F::invoiceDescriptor, 15, STR),
        ACCOUNT_NUMBER("", ER2F::accountNumber, 12, STR),
        COUNTER_ACCOUNT_NUMBER("", x -> "", 12, STR),
        TAX_KEY("", x -> "", 3, INT),
        VAT_PERCENT("", x -> "", 3, DEC),
        /**
         * Due gross with negate=false. For final and partial final invoices, valueByState adds the
         * closed invoices' gross totals to this value.
         */
        VALUE_GROSS("", x -> valueByState(x, Invoice::getInvoiceDueValueGross, false), 16, DEC),
        ACCOUNTING_TEXT("", ER2F::accountingText, 30, STR),
        FREE_1("", x -> "", 0, STR),
        FREE_2("", x -> "", 0, STR),
        CURRENCY("EUR", x -> "EUR", 3, STR),
        COUNTRY_CODE("", x -> "", 2, STR),
        VAT_NUMBER("", x -> "", 14, STR),
        WW("", x -> "", 2, STR),
        TIME_FOR_PAYMENT_DATE("", ER2F::timeForPayment, 8, STR),
        /**
         * The cash discount date is optional. orElse(null) lets asString turn an absent date into
         * an empty column.
         */
        FINANCE_CASH_DISCOUNT_DATE_1("", x -> asString(cashDiscountDate1(x.getInvoice())
                .orElse(null), DDMMYYYY), 8, INT),
        /**
         * er2BigDecimalAsString formats the stored discount percentage, and the second discount
         * below works the same way.
         */
        FINANCE_CASH_DISCOUNT_PERCENT_1("", x -> er2BigDecimalAsString(x
                .getInvoice()
                .getFinanceCashDiscount1()), 4, DEC),
        FINANCE_CASH_DISCOUNT_DATE_2("", x -> asString(cashDiscountDate2(x.getInvoice())
                .orElse(null), DDMMYYYY), 8, INT),
        FINANCE_CASH_DISCOUNT_PERCENT_2("", x -> er2BigDecimalAsString(x
                .getInvoice()
                .getFinanceCashDiscount2()), 4, DEC),
        VALUTA("", x -> "", 8, DEC),
        IDENT_ADDRESS("", x -> "", 20, STR),
        /**
         * Always "R", for every invoice type, unlike INVOICE_TYPE, which varies.
         */
        INVOICE_TYPE_2("R", x -> "R", 1, STR),
        WARENUMSATZ("", x -> "", 16, DEC), // net turnover
        ZAHLUNGSART("", x -> "", 1, STR); // payment type

        private final String fallback;

        /**
         * Computes the column value from the bucket. er2Rows reads only this function from each
         * constant, so the fallback, length and matcher do not affect what it emits.
         */
        private final Function<ER2InvoiceInputBucket, String> fn;

        /**
         * Declared column length, e.g. 15 for INVOICE_NUMBER. er2Rows itself neither pads nor cuts
         * values to it.
         */
        private final int len;

        private final CharMatcher charMatcher;

        /**
         * Internal invoices get "<address suffix> an <cost center>". Credit vouchers get the
         * superclass text built with the warranty retention percent. All other types get the
         * trimmed finance accounting text, with null becoming "".
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(INTERNAL_INVOICE == invoiceType) {
                return fromCCToAddressSuffix(er2InvoiceInputBucket);
            } else if(CREDIT_VOUCHER == invoiceType) {
                // The class qualifier is required: inside ER2F the simple name accountingText
                // finds this one-argument method first, which hides the inherited two-argument
                // overload.
                return ER2ServiceAllNonCompanyGroup.accountingText(er2InvoiceInputBucket, Invoice::getWarrantySecurityRetentionPercent);
            } else {
                return StringUtils.trimToEmpty(invoice.getFinanceAccountingText());
            }
        }

        /**
         * Internal invoices map to "SA" and credit vouchers to "GUN". Every other type maps to
         * "AR", which matches the fallback given for DOCUMENT_TYPE.
         */
        private static String documentType(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty("SA");
            } else if(CREDIT_VOUCHER == invoiceType) {
                return StringUtils.trimToEmpty("GUN");
            } else {
                return StringUtils.trimToEmpty("AR");
            }

        }

        /**
         * For internal invoices the account comes from the finance tax key's counter account, so
         * the tax key must be non-null there. Other types use the debtor account number.
         */
        @Nonnull
        private static String accountNumber(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty(invoice.getFinanceTaxKey().getCounterAccount());
            } else {
                return StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
            }
        }

        /**
         * Internal invoices and internal vouchers carry their voucher number, and credit vouchers
         * repeat their invoice number. Every other type carries the order number, and null becomes
         * "" in each case.
         */
        @Nonnull
        private static String invoiceDescriptor(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(INTERNAL_INVOICE == invoiceType) {
                return StringUtils.trimToEmpty(invoice.getVoucherNumber());
            } else if(INTERNAL_VOUCHER == invoice.getInvoiceType()) {
                return StringUtils.trimToEmpty(invoice.getVoucherNumber());
            } else if(CREDIT_VOUCHER == invoice.getInvoiceType()) {
                return StringUtils.trimToEmpty(invoice.getInvoiceNumber());
            } else {
                return StringUtils.trimToEmpty(invoice.getOrderNumber());
            }
        }

        /**
         * Shared by the date columns so that a missing date gives an empty column instead of a
         * NullPointerException from the formatter.
         */
        @Nonnull
        private static String asString(@Nullable final LocalDate localDate,
                                       @NonNull final DateTimeFormatter formatter) {
            return null != localDate
                    ? formatter.format(localDate)
                    : "";
        }

        /**
         * Due date equals the invoice date plus the payment term in days, formatted as DDMMYYYY.
         * For example, a 14-day term lands two weeks after the invoice date. If either input is
         * null, the column is empty.
         */
        @Nonnull
        private static String timeForPayment(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final Integer financeTimeForPayment = invoice.getFinanceTimeForPayment();
            final LocalDate invoiceDate = invoice.getInvoiceDate();
            if(null != financeTimeForPayment && null != invoiceDate) {
                final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);
                return DDMMYYYY.format(date);
            } else {
                return "";
            }

        }

        /**
         * The switch throws NullPointerException on a null invoice type, and this runs for every
         * invoice, so the type must be set. Only the three final and partial types get a code, and
         * all others get "".
         */
        @Nonnull
        private static String invoiceType(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            return switch(invoiceType) {
                case FINAL_INVOICE -> "SR";
                case PARTIAL_INVOICE -> "ABR";
                case PARTIAL_FINAL_INVOICE -> "TSR";
                default -> "";
            };

        }

        ER2F(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Cost row for the sending side. Its columns are computed only when cost accounting is
     * enabled, and then the row is added for every invoice type.
     */
    private enum ER2K_SENDER {

        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * Internal invoices use the address suffix as their cost center. Other types use the
         * invoice's trimmed cost center.
         */
        COST_CENTER("", ER2K_SENDER::costCenter, 8, INT),
        /**
         * Uses the inherited costUnit, whereas the recipient row uses
         * InvoiceHelper.costUnitDiamant.
         */
        COST_UNIT("", ER2InvoiceService::costUnit, 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        /**
         * Signed net amount, computed by net below. The other amount columns stay empty.
         */
        AMOUNT_NEGATIVE("", ER2K_SENDER::net, 16, DEC),
        REMARKS("", x -> "", 254, STR);

        private final String fallback;

        private final Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        @Nonnull
        private static String costCenter(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(INTERNAL_INVOICE == invoiceType) {
                return addressSuffix(invoice);
            } else {
                return StringUtils.trimToEmpty(invoice.getCostCenter());
            }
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
         * Credit vouchers skip all sign logic and return net plus VAT. Other types return the net
         * total, flipped once for non-internal types and once more if the state is in
         * NEGATE_INVOICE_STATES. getTotalValueNet must be non-null.
         */
        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if(CREDIT_VOUCHER == invoiceType) {
                return netWithSecRetER2(invoice);
            }

            // Worked example: a normal invoice with net 100 starts at -100, while an internal
            // invoice with net 100 starts at 100.
            final boolean initialNegate = INTERNAL_INVOICE != invoiceType;

            final BigDecimal value = initialNegate
                    ? invoice.getTotalValueNet()
                            .negate()
                    : invoice.getTotalValueNet();
            // A null state is treated as UNKNOWN, so it is flipped only if UNKNOWN is in
            // NEGATE_INVOICE_STATES.
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);

            // A second flip for listed states. A normal invoice with net 100 and a listed state
            // therefore ends at 100 again.
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = (negateByState)
                    ? value.negate()
                    : value;

            return er2BigDecimalAsString(grossRecalculated);
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Builds "<address suffix> an <cost center>", e.g. "S an 100" for suffix "S" and cost center
     * "100". Types other than internal invoices get "". As a result, the counter-account text is
     * empty for every type except credit vouchers and internal invoices.
     */
    @Nonnull
    private static String fromCCToAddressSuffix(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        if(INTERNAL_INVOICE == invoiceType) {
            final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
            final String addressSuffix = addressSuffix(invoice);
            return String.format("%s an %s", addressSuffix, costCenter);
        } else {
            return "";
        }
    }

    /**
     * Cost row for the receiving side. er2Rows adds it only for internal invoices with cost
     * accounting enabled, after the sender row.
     */
    private enum ER2K_RECIPIENT {

        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * The raw cost center, untrimmed here. er2Rows trims it and maps null to "".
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

        /**
         * Mirrors the sender's sign for internal invoices. Net 250 with an unlisted state gives
         * 250 on the sender row and -250 here. Here a flip happens only for internal invoices, and
         * then once more for listed states.
         */
        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {

            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            // True only for internal invoices, the opposite of the sender's initialNegate.
            final boolean initialNegate = INTERNAL_INVOICE == invoiceType;

            final BigDecimal value = initialNegate
                    ? invoice.getTotalValueNet()
                            .negate()
                    : invoice.getTotalValueNet();
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);

            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = (negateByState)
                    ? value.negate()
                    : value;

            return er2BigDecimalAsString(grossRecalculated);
        }

        ER2K_RECIPIENT(@NonNull final String fallback,
                       @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                       final int len,
                       final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Address row, built from the invoice's own name and address fields. It is computed for every
     * invoice but only emitted for types other than credit vouchers and internal invoices.
     */
    private enum ER2A {

        TYPE("A", x -> "A", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        INVOICE_NAME("", x -> x.getInvoice().getInvoiceName(), 30, STR),
        /**
         * Uses the same address suffix helper as the internal-invoice cost center and accounting
         * text.
         */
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
        BANK_ACCOUNT_NAME("", x -> "", 30, STR);

        private final String fallback;

        private final Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        /**
         * Trims each part, joins them with one space and trims again, so a missing part leaves no
         * stray space. For example, street "Main" with an empty number gives "Main".
         */
        @Nonnull
        private static String streetAndStreetNo(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String street = StringUtils.trimToEmpty(invoice.getInvoiceStreet());
            final String streetNo = StringUtils.trimToEmpty(invoice.getInvoiceStreetNo());
            return StringUtils.trimToEmpty(String.format("%s %s", street, streetNo));
        }

        /**
         * Same join-and-trim rule for postcode and city. When both are empty the result is "".
         */
        @Nonnull
        private static String zipAndCity(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final String zip = StringUtils.trimToEmpty(invoice.getInvoiceZip());
            final String invoiceCity = StringUtils.trimToEmpty(invoice.getInvoiceCity());
            return StringUtils.trimToEmpty(String.format("%s %s", zip, invoiceCity));
        }

        ER2A(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * One T row per closed invoice of a final or partial final invoice. Its functions take the
     * closed Invoice itself, not the input bucket.
     */
    private enum ER2T {

        TYPE("T", x -> "T", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        INVOICE_NUMBER("", Invoice::getInvoiceNumber, 15, STR),
        /**
         * The closed invoice's total gross, unsigned. The same values are summed into the F and
         * counter-account gross by valueByState.
         */
        PRICE_GROSS("", item -> er2BigDecimalAsString(item.getTotalValueGross()), 16, DEC),
        CHARGE_BACK("", x -> "", 1, STR);

        private final String fallback;

        private final Function<Invoice, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        ER2T(@NonNull final String fallback,
             @NonNull final Function<Invoice, String> fn,
             final int len,
             final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<Invoice, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Counter-account G row. er2Rows always builds exactly one and places it after the retention
     * rows.
     */
    private enum ER2G_COUNTER_ACCOUNT {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", x -> x.getInvoice().getFinanceAccount(), 12, STR),
        /**
         * The finance tax key value of the invoice, read directly and not through the tax key
         * object.
         */
        TAX_KEY("", x -> x.getInvoice().getFinanceTaxKeyValue(), 3, DEC),
        VAT("", x -> er2BigDecimalAsString(x
                .getInvoice()
                .getVatPercent()), 5, DEC),
        /**
         * Total gross with negate=true, so with all other flips equal it carries the opposite sign
         * of the F row's VALUE_GROSS.
         */
        GROSS("", ER2G_COUNTER_ACCOUNT::gross, 16, DEC),
        ACCOUNTING_TEXT("", ER2G_COUNTER_ACCOUNT::accountingText, 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;

        private final Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        @Nonnull
        private static String gross(@NonNull final ER2InvoiceInputBucket bucket) {
            return valueByState(bucket, Invoice::getTotalValueGross, true);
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

        /**
         * Credit vouchers use the invoice name. Every other type goes through
         * fromCCToAddressSuffix, which is non-empty only for internal invoices.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(CREDIT_VOUCHER == invoiceType) {
                return invoice.getInvoiceName();
            } else {
                return fromCCToAddressSuffix(bucket);
            }
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Warranty retention G row. er2Rows adds it only when the retention flag is set and the
     * warranty percent is non-zero.
     */
    private enum ER2G_SEC_RET_WARRANTY {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * Reads the retention account from the finance tax key, which must therefore be non-null
         * whenever this row is built.
         */
        ACCOUNT("", x -> x
                .getInvoice()
                .getFinanceTaxKey()
                .getWarrantySecurityRetentionAccount(), 12, STR),
        TAX_KEY("", x -> "", 3, DEC),
        VAT("", x -> "", 5, DEC),
        GROSS("", ER2G_SEC_RET_WARRANTY::securityRetention, 16, DEC),
        ACCOUNTING_TEXT("", ER2G_SEC_RET_WARRANTY::accountingText, 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;

        private final Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        /**
         * Qualified for the same reason as in ER2F: the local one-argument method would otherwise
         * hide the inherited overload.
         */
        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            return ER2InvoiceService.accountingText(bucket, Invoice::getWarrantySecurityRetentionPercent);
        }

        /**
         * Credit vouchers get the retention value grossed up with VAT. Other types get the stored
         * retention value as is. For credit vouchers the retention value and VAT percent must both
         * be non-null.
         */
        @Nonnull
        private static String securityRetention(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if(CREDIT_VOUCHER == invoiceType) {
                final BigDecimal securityRetentionNet = invoice.getWarrantySecurityRetentionValue();
                final BigDecimal vat = invoice.getVatPercent();
                // The percent is first reduced to a rate with two decimals, HALF_UP. Net 500.00 at
                // 19 gives a rate of 0.19, VAT 95.00 and gross 595.00. A percent of 7.5 becomes a
                // rate of 0.08 before multiplying.
                final BigDecimal vatValue = securityRetentionNet.multiply(
                                                                        vat.divide(
                                                                                BigDecimal.valueOf(100L),
                                                                                2,
                                                                                RoundingMode.HALF_UP
                                                                        )
                                                                )
                        .setScale(2,
                                RoundingMode.HALF_UP
                        );
                final BigDecimal secRetGross = securityRetentionNet.add(vatValue);
                return er2BigDecimalAsString(secRetGross);
            } else {
                return er2BigDecimalAsString(invoice.getWarrantySecurityRetentionValue());
            }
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

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * Fulfillment retention G row. It is built like the warranty row but from the fulfillment
     * account, value and percent, and only when that percent is non-zero.
     */
    private enum ER2G_SEC_RET_FULFILLMENT {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        ACCOUNT("", x -> x
                .getInvoice()
                .getFinanceTaxKey()
                .getFulfillmentSecurityRetentionAccount(), 12, STR),
        TAX_KEY("", x -> "", 3, DEC),
        VAT("", x -> "", 5, DEC),
        GROSS("", ER2G_SEC_RET_FULFILLMENT::securityRetention, 16, DEC),
        ACCOUNTING_TEXT("", ER2G_SEC_RET_FULFILLMENT::accountingText, 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;

        private final
        Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final
        CharMatcher charMatcher;

        ER2G_SEC_RET_FULFILLMENT(@NonNull final String fallback,
                                 @NonNull final
                                 Function<ER2InvoiceInputBucket, String> fn,
                                 final int len,
                                 final
                                 CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        @Nonnull
        private static String accountingText(@NonNull final ER2InvoiceInputBucket bucket) {
            return ER2InvoiceService.accountingText(
                    bucket,
                    Invoice::getFulfillmentSecurityRetentionPercent
            );
        }

        /**
         * Same computation as the warranty variant, but on the fulfillment retention value.
         */
        @Nonnull
        private static String securityRetention(@NonNull final ER2InvoiceInputBucket bucket) {
            final Invoice invoice = bucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            if(CREDIT_VOUCHER == invoiceType) {

                final BigDecimal securityRetentionNet = invoice.getFulfillmentSecurityRetentionValue();
                final BigDecimal vat = invoice.getVatPercent();
                final BigDecimal vatValue = securityRetentionNet.multiply(
                                                                        vat.divide(
                                                                                BigDecimal.valueOf(100L),
                                                                                2,
                                                                                RoundingMode.HALF_UP
                                                                        )
                                                                )
                        .setScale(2,
                                RoundingMode.HALF_UP
                        );
                final BigDecimal secRetGross = securityRetentionNet.add(vatValue);
                return er2BigDecimalAsString(secRetGross);

            } else {

                return er2BigDecimalAsString(invoice.getFulfillmentSecurityRetentionValue());
            }
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    /**
     * G row for earlier retentions. Its functions take the Invoice directly. er2Rows adds it only
     * when the retention flag is set and the cumulative value is non-zero.
     */
    private enum ER2G_SEC_RET_CUMULATIVE {

        TYPE("G", x -> "G", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        /**
         * Books to the fulfillment retention account, the same account as the fulfillment row.
         */
        ACCOUNT("", x -> x
                .getFinanceTaxKey()
                .getFulfillmentSecurityRetentionAccount(), 12, STR),
        TAX_KEY("", x -> "", 3, DEC),
        VAT("", x -> "", 5, DEC),
        /**
         * The cumulative value is written unsigned, without any type or state flip.
         */
        GROSS("", x -> er2BigDecimalAsString(x
                .getFulfillmentSecurityRetentionCumulativeValue()), 16, DEC),
        ACCOUNTING_TEXT("", x -> "zzgl. bisherige Sicherheitseinbehalte", 30, STR),
        EMPTY("", x -> "", 0, STR),
        COMPANY_MOVEMENT_TYPE("", x -> "", 4, STR),
        CONNECTED_COMPANY("", x -> "", 10, STR);

        private final String fallback;

        private final Function<Invoice, String> fn;

        private final int len;

        private final CharMatcher charMatcher;

        ER2G_SEC_RET_CUMULATIVE(@NonNull final String fallback,
                                @NonNull final Function<Invoice, String> fn,
                                final int len,
                                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<Invoice, String> getFn() {return fn;}

        public int getLen() {return len;}

        public CharMatcher getCharMatcher() {return charMatcher;}
    }

    private enum ER2I {

        TYPE("I", x -> "I", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        VALUE("", ER2Helper::value, 254, STR);

        private final String fallback;

        private final Function<ER2InvoiceInputBucket, String> fn;

        private final int len;

        private final
        CharMatcher charMatcher;

        ER2I(@NonNull final String fallback,
             @NonNull final Function<ER2InvoiceInputBucket, String> fn,
             final int len,
             final
             CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {return fallback;}

        public Function<ER2InvoiceInputBucket, String> getFn() {return fn;}

        public int getLen() {return len;}

        public
        CharMatcher getCharMatcher() {return charMatcher;}
    }

    // </editor-fold>

    @Nonnull
    private Iterable<Iterable<String>> er2Rows(@NonNull final Invoice invoice) {
        // er2Rows runs every column function of each row kind up front and only then chooses which
        // rows to emit. An exception in any of those functions therefore aborts the whole invoice,
        // even for a row that would have been dropped.
        final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
        // Bundles the prefix with the invoice. All bucket-based column functions read from this
        // one object.
        final ER2InvoiceInputBucket er2InvoiceInputBucket = ER2InvoiceInputBucket.of(stageOrEntityNumberPrefix, invoice);
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        final ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();

        // F
        final ImmutableList.Builder<String> fPartsBuilder = ImmutableList.builder();
        // Values are collected in declaration order and trimmed, with null becoming "". This gives
        // the F row its column order.
        for(final ER2F er2F : ER2F.values()) {
            final String value = StringUtils.trimToEmpty(er2F
                    .getFn()
                    .apply(er2InvoiceInputBucket));
            fPartsBuilder.add(value);
        }
        final ImmutableList<String> fParts = fPartsBuilder.build();

        // I
        final ImmutableList.Builder<String> iPartsBuilder = ImmutableList.builder();
        for(final ER2I er2I : ER2I.values()) {
            final String value = StringUtils.trimToEmpty(er2I
                    .getFn()
                    .apply(er2InvoiceInputBucket));
            iPartsBuilder.add(value);
        }
        final ImmutableList<String> iParts = iPartsBuilder.build();

        // G_COUNTER_ACCOUNT
        final ImmutableList.Builder<Iterable<String>> er2GCounterAccountBuilder = ImmutableList.builder();

        // Exactly one counter-account row is built. It is wrapped in a list so it can be appended
        // with addAll like the retention rows.
        final ImmutableList.Builder<String> er2gInvoiceRow1stBuilder = ImmutableList.builder();
        for(final ER2G_COUNTER_ACCOUNT er2GCounterAccount : ER2G_COUNTER_ACCOUNT.values()) {
            final String value = StringUtils.trimToEmpty(er2GCounterAccount
                    .getFn()
                    .apply(er2InvoiceInputBucket));
            er2gInvoiceRow1stBuilder.add(value);
        }
        final ImmutableList<String> er2gInvoiceRow1st = er2gInvoiceRow1stBuilder.build();

        er2GCounterAccountBuilder.add(er2gInvoiceRow1st);
        final ImmutableList<Iterable<String>> er2GCounterAccount = er2GCounterAccountBuilder.build();

        // K_SENDER and K_RECIPIENT
        final ImmutableList.Builder<String> kSenderPartsBuilder = ImmutableList.builder();
        // Both K builders stay empty when cost accounting is off. The isEmpty checks below rely on
        // that to leave the K rows out.
        final ImmutableList.Builder<String> kRecipientPartsBuilder = ImmutableList.builder();

        // K rows are only built when cost accounting is enabled
        if(diamantConfig.isInvoiceCostAccountingEnabled()) {
            for(final ER2K_SENDER er2KSENDER : ER2K_SENDER.values()) {
                final String value = StringUtils.trimToEmpty(er2KSENDER
                        .getFn()
                        .apply(er2InvoiceInputBucket));
                kSenderPartsBuilder.add(value);
            }
            for(final ER2K_RECIPIENT er2KRecipient : ER2K_RECIPIENT.values()) {
                final String value = StringUtils.trimToEmpty(er2KRecipient
                        .getFn()
                        .apply(er2InvoiceInputBucket));
                kRecipientPartsBuilder.add(value);
            }
        }

        final ImmutableList<String> kSenderParts = kSenderPartsBuilder.build();
        final ImmutableList<String> kRecipientParts = kRecipientPartsBuilder.build();

        // Security Retention
        final ImmutableList.Builder<Iterable<String>> er2GSecurityRetentionRowsBuilder = ImmutableList.builder();

        // A null flag counts as false, so no retention rows are built.
        final boolean flagSecurityRetention = MoreObjects.firstNonNull(invoice.getFlagSecurityRetention(), false);
        if(flagSecurityRetention) {

            // A null percent counts as zero and suppresses the warranty row.
            final BigDecimal warrantySecurityRetentionPercent = MoreObjects.firstNonNull(invoice.getWarrantySecurityRetentionPercent(),
                    BigDecimal.ZERO
            );
            // compareTo ignores scale, so 0.00 also counts as zero, which BigDecimal.equals would
            // not treat as equal to ZERO.
            if(0 != warrantySecurityRetentionPercent.compareTo(BigDecimal.ZERO)) {
                final ImmutableList.Builder<String> er2gSecRetWarrantyRowBuilder = ImmutableList.builder();
                for(final ER2G_SEC_RET_WARRANTY er2GSecRetWarranty : ER2G_SEC_RET_WARRANTY.values()) {
                    final String value = StringUtils.trimToEmpty(er2GSecRetWarranty
                            .getFn()
                            .apply(er2InvoiceInputBucket));
                    er2gSecRetWarrantyRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetWarrantyRow = er2gSecRetWarrantyRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetWarrantyRow);
            }

            // The same null-as-zero rule applies to the fulfillment percent.
            final BigDecimal fulfillmentSecurityRetentionPercent = MoreObjects.firstNonNull(invoice.getFulfillmentSecurityRetentionPercent(),
                    BigDecimal.ZERO
            );
            if(0 != fulfillmentSecurityRetentionPercent.compareTo(BigDecimal.ZERO)) {
                final ImmutableList.Builder<String> er2gSecRetFulfillmentRowBuilder = ImmutableList.builder();
                for(final ER2G_SEC_RET_FULFILLMENT er2GSecRetFulfillment : ER2G_SEC_RET_FULFILLMENT.values()) {
                    final String value = StringUtils.trimToEmpty(er2GSecRetFulfillment
                            .getFn()
                            .apply(er2InvoiceInputBucket));
                    er2gSecRetFulfillmentRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetFulfillmentRow = er2gSecRetFulfillmentRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetFulfillmentRow);
            }

            // The cumulative row is keyed on the value, not on a percent.
            final BigDecimal fulfillmentSecurityRetentionCumulativeValue = MoreObjects.firstNonNull(invoice.getFulfillmentSecurityRetentionCumulativeValue(),
                    BigDecimal.ZERO
            );
            if(0 != fulfillmentSecurityRetentionCumulativeValue.compareTo(BigDecimal.ZERO)) {
                final ImmutableList.Builder<String> er2gSecRetCumulativeRowBuilder = ImmutableList.builder();
                for(final ER2G_SEC_RET_CUMULATIVE er2GSecRetCumulative : ER2G_SEC_RET_CUMULATIVE.values()) {
                    final String value = StringUtils.trimToEmpty(er2GSecRetCumulative
                            .getFn()
                            .apply(invoice));
                    er2gSecRetCumulativeRowBuilder.add(value);
                }
                final ImmutableList<String> er2gSecRetCumulativeRow = er2gSecRetCumulativeRowBuilder.build();
                er2GSecurityRetentionRowsBuilder.add(er2gSecRetCumulativeRow);
            }

        }

        final ImmutableList<Iterable<String>> er2GSecurityRetentionRows = er2GSecurityRetentionRowsBuilder.build();

        // A
        final ImmutableList.Builder<String> aPartsBuilder = ImmutableList.builder();
        for(final ER2A er2A : ER2A.values()) {
            final String value = StringUtils.trimToEmpty(er2A
                    .getFn()
                    .apply(er2InvoiceInputBucket));
            aPartsBuilder.add(value);
        }
        final ImmutableList<String> aParts = aPartsBuilder.build();

        // T
        final ImmutableList.Builder<Iterable<String>> tPartsBuilder = ImmutableList.builder();
        // T rows exist only for final and partial final invoices. A null closed-invoice set
        // becomes empty and yields no T rows.
        if(FINAL_INVOICE == invoiceType || PARTIAL_FINAL_INVOICE == invoiceType) {

            final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(er2InvoiceInputBucket
                    .getInvoice()
                    .getClosedInvoices(), ImmutableSet.of());

            for(final Invoice closingInvoice : closingInvoices) {
                final ImmutableList.Builder<String> tChildPartsBuilder = ImmutableList.builder();
                for(final ER2T er2t : ER2T.values()) {
                    final String value = StringUtils.trimToEmpty(er2t
                            .getFn()
                            .apply(closingInvoice));
                    tChildPartsBuilder.add(value);
                }
                final ImmutableList<String> tChildParts = tChildPartsBuilder.build();
                tPartsBuilder.add(tChildParts);
            }

        }
        final ImmutableList<Iterable<String>> tParts = tPartsBuilder.build();

        // Emitted order: F, I, retention G rows (warranty, fulfillment, cumulative),
        // counter-account G, K sender, K recipient, A, then T rows.
        rowsBuilder.add(fParts);

        // wenn Innenrechnung, dann keine I-Zeile
        if(INTERNAL_INVOICE != invoiceType) {
            rowsBuilder.add(iParts);
        }

        // Retention rows always come before the single counter-account row.
        rowsBuilder.addAll(er2GSecurityRetentionRows);
        rowsBuilder.addAll(er2GCounterAccount);

        // Present only when cost accounting is enabled, for every invoice type.
        if(!kSenderParts.isEmpty())
            rowsBuilder.add(kSenderParts);

        // wenn Innenrechnung, dann soll der K-Satz des Empfängers ausgespielt werden (immer nur ein einziger K-Satz)
        if((INTERNAL_INVOICE == invoiceType) && !kRecipientParts.isEmpty()) {
            // Internal invoices add the recipient K row. Its net carries the opposite sign of the
            // sender's.
            rowsBuilder.add(kRecipientParts);
        }

        // wenn Gutschrift oder Innenrechnung, dann kein A-Satz
        if((CREDIT_VOUCHER != invoiceType) && (INTERNAL_INVOICE != invoiceType)) {
            // Credit vouchers and internal invoices get no A row.
            rowsBuilder.add(aParts);
        }

        // Repeats the type check used to build tParts. tParts is empty for other types in any
        // case.
        if(FINAL_INVOICE == invoiceType || PARTIAL_FINAL_INVOICE == invoiceType) {
            rowsBuilder.addAll(tParts);
        }

        // Immutable list of immutable rows. Each row holds only non-null, trimmed strings.
        return rowsBuilder.build();
    }

    /**
     * Returns net total plus the VAT amount, e.g. 100 + 19 = 119, with no sign change. Only the
     * sender K row uses it, for credit vouchers. Both values must be non-null.
     */
    @Nonnull
    private static String netWithSecRetER2(@NonNull final Invoice invoice) {
        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal vat = invoice.getVatValue();
        final BigDecimal netWithSecRet = totalValueNet.add(vat);
        return er2BigDecimalAsString(netWithSecRet);
    }

    /**
     * Picks a sign and base for an amount column. Credit vouchers flip by state, then by type,
     * then by negate. Final and partial final invoices add the closed invoices' gross and flip
     * only by negate. All other types flip by state, then by negate.
     */
    @Nonnull
    private static String valueByState(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket,
                                       @NonNull final Function<Invoice, BigDecimal> valueFN,
                                       final boolean negate) {
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        // valueFN must yield a non-null value, since every branch negates it or adds to it.
        final BigDecimal value = valueFN.apply(invoice);

        final BigDecimal finalValue;
        if(CREDIT_VOUCHER == invoiceType) {

            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            // If both sets contain the voucher's state and type, the two flips cancel and only
            // negate decides the sign.
            final boolean negateByType = NEGATE_INVOICE_TYPES.contains(invoiceType);

            final BigDecimal valueRecalculated1 = (negateByState)
                    ? value.negate()
                    : value;
            final BigDecimal valueRecalculated2 = (negateByType)
                    ? valueRecalculated1.negate()
                    : valueRecalculated1;

            finalValue = (negate)
                    ? valueRecalculated2.negate()
                    : valueRecalculated2;
        } else if(FINAL_INVOICE == invoiceType || PARTIAL_FINAL_INVOICE == invoiceType) {
            // da müssen die Teilrechnung(en) mit drauf gerechnet werden
            final Set<Invoice> closedInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), ImmutableSet.of());
            // Sums the closed invoices' total gross, starting from zero. An empty set adds
            // nothing, but a closed invoice with a null gross fails the reduce.
            final BigDecimal closedDueValue = closedInvoices
                    .stream()
                    .map(Invoice::getTotalValueGross)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Example: total gross 1000 with closed invoices of 300 and 200 gives 1500. The
            // counter-account row, with negate=true, writes -1500. Invoice state is ignored in
            // this branch.
            final BigDecimal calculatedTotalValueGross = value.add(closedDueValue);
            finalValue = (negate)
                    ? calculatedTotalValueGross.negate()
                    : calculatedTotalValueGross;

        } else {

            // Here the value from valueFN is adjusted by state, so the F row carries the due
            // gross and the counter account row carries the total gross.
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            // A null state is treated as UNKNOWN and flips the value only if UNKNOWN is listed in
            // NEGATE_INVOICE_STATES.
            final BigDecimal dueValueGrossRecalculated = NEGATE_INVOICE_STATES.contains(invoiceState)
                    ? value.negate()
                    : value;
            finalValue = (negate)
                    ? dueValueGrossRecalculated.negate()
                    : dueValueGrossRecalculated;

        }

        // Every branch ends in er2BigDecimalAsString, so all three paths are formatted the same
        // way.
        return er2BigDecimalAsString(finalValue);
    }

    /**
     * Public entry point. It returns the rows from er2Rows unchanged, one inner iterable per
     * export line.
     */
    @Override
    @Nonnull
    public Iterable<Iterable<String>> generate(
            @NonNull final Invoice invoice) {
        return er2Rows(invoice);
    }
}

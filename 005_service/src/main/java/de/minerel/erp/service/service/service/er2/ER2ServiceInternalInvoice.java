/*
 * Turns one invoice into the rows of an ER2 export, each row a list of string columns. Every
 * record kind (F, K sender, K recipient, A, ZB, G, I) is a private enum whose constants, in
 * declaration order, are its columns; each constant carries a fallback, a length, a character
 * matcher and a function that computes the column. generate delegates to er2Rows, which wraps the
 * invoice with the configured stage or entity number prefix, applies each column function, trims
 * the results and emits the rows in a fixed order. Amount signs depend on the invoice type and on
 * whether its state is in NEGATE_INVOICE_STATES.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.service.ConfigService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * ER2 export for internal invoices.
 */
@Service
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ER2ServiceInternalInvoice extends ER2InvoiceService {

    /**
     * Supplies the stage or entity number prefix; er2Rows asks for it on every call instead of
     * caching it in this bean.
     */
    private final ConfigService configService;

    @Autowired
    public ER2ServiceInternalInvoice(
            @NonNull final ConfigService configService
    ) {
        // Fixes this exporter's output type and invoice type in the base class; the column
        // functions below still read the invoice's own type, so their sign logic also covers other
        // types.
        super(EER2OutputType.NORMAL, EInvoiceType.INTERNAL_INVOICE);
        this.configService = configService;
    }

    @Override
    @Nonnull
    public Iterable<Iterable<String>> generate(@NonNull final Invoice invoice) {
        // Rows come back as an immutable list of immutable lists; er2Rows defines their order.
        return er2Rows(invoice);
    }

    //region F - Rechnungswesen - FI

    private enum ER2F {
        /**
         * Constants are the F record's columns in output order: er2Rows walks values() in
         * declaration order, so moving a constant moves its column. Constant columns such as TYPE
         * and ZERO return the same text as their fallback.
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
         * Company number comes straight from the invoice; a null becomes an empty column once
         * er2Rows trims it.
         */
        COMPANY(
                "",
                x -> x.getInvoice().getFinanceCompanyNumber(),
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
                ER2F::invoiceType,
                4,
                STR
        ),
        /**
         * The fallback holds AR, while documentType always yields SA, so the value er2Rows writes
         * is SA.
         */
        DOCUMENT_TYPE(  // belegart
                "AR",
                ER2F::documentType,
                4,
                STR
        ),
        /**
         * asString turns a null date into an empty column; otherwise the DDMMYYYY formatter
         * renders it.
         */
        ACCOUNTING_DATE(
                "",
                x -> asString(InvoiceHelper.accountingDate(x.getInvoice()), DDMMYYYY),
                8,
                INT
        ),
        /**
         * Posting date uses the MMYYYY formatter rather than the day-precise one used for the
         * accounting date.
         */
        POSTING_DATE(
                "",
                x -> asString(InvoiceHelper.postingDate(x.getInvoice()), MMYYYY),
                6,
                INT
        ),
        INVOICE_NUMBER(
                "",
                x -> x.getInvoice().getInvoiceNumber(),
                15,
                STR
        ),
        ORDER_NUMBER(
                "",
                x -> "",
                15,
                STR
        ),
        /**
         * accountNumber fills this column from the tax key's counter account, while
         * COUNTER_ACCOUNT_NUMBER below always stays empty.
         */
        ACCOUNT_NUMBER(
                "",
                ER2F::accountNumber,
                12,
                STR
        ),
        COUNTER_ACCOUNT_NUMBER(
                "",
                ER2F::counterAccountNumber,
                12,
                STR
        ),
        /**
         * The tax key is read through the invoice's finance tax key, so an invoice without one
         * makes this function throw NullPointerException.
         */
        TAX_KEY(
                "",
                x -> x.getInvoice().getFinanceTaxKey().getTaxKey(),
                3,
                INT
        ),
        VAT(
                "",
                x -> ER2InvoiceService.er2BigDecimalAsString(x.getInvoice().getVatPercent()),
                3,
                DEC
        ),
        /**
         * gross yields the total gross with the state-based sign flip applied.
         */
        VALUE_GROSS(
                "",
                ER2F::gross,
                16,
                DEC
        ),
        /**
         * Same text as the G record's REMARKS, since both come from fromCCToAddressSuffix.
         */
        ACCOUNTING_TEXT(
                "",
                ER2F::accountingText,
                30,
                STR
        ),
        /**
         * Free columns carry len 0 and always produce an empty value.
         */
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
         * timeForPayment is empty unless both the payment term and the invoice date are set.
         */
        TIME_FOR_PAYMENT_DATE(
                "",
                ER2F::timeForPayment,
                8,
                STR
        ),
        /**
         * An absent optional cash discount date maps to null, which asString renders as an empty
         * column.
         */
        FINANCE_CASH_DISCOUNT_DATE_1(
                "",
                x -> asString(InvoiceHelper.cashDiscountDate1(x.getInvoice()).orElse(null), DDMMYYYY),
                8,
                INT
        ),
        FINANCE_CASH_DISCOUNT_PERCENT_1(
                "",
                x -> ER2InvoiceService.er2BigDecimalAsString(x.getInvoice().getFinanceCashDiscount1()),
                4,
                DEC
        ),
        FINANCE_CASH_DISCOUNT_DATE_2(
                "",
                x -> asString(InvoiceHelper.cashDiscountDate2(x.getInvoice()).orElse(null), DDMMYYYY),
                8,
                INT
        ),
        FINANCE_CASH_DISCOUNT_PERCENT_2(
                "",
                x -> ER2InvoiceService.er2BigDecimalAsString(x.getInvoice().getFinanceCashDiscount2()),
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
        );

        /**
         * @param er2InvoiceInputBucket the input bucket
         * @return "Text der Buchhaltung"-Feld
         */
        @Nonnull
        private static String accountingText(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            // Delegates to the outer class helper, so the F accounting text and the G remarks
            // always match.
            return fromCCToAddressSuffix(er2InvoiceInputBucket);
        }

        private static String documentType(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            // Returns the fixed SA; trimToEmpty leaves it unchanged.
            final String documentType = "SA";
            return StringUtils.trimToEmpty(documentType);
        }

        @Nonnull
        private static String counterAccountNumber(@NonNull ER2InvoiceInputBucket er2InvoiceInputBucket) {
            // Always empty.
            return StringUtils.trimToEmpty("");
        }

        @Nonnull
        private static String accountNumber(@NonNull ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            // Reads the counter account of the finance tax key; null becomes empty and surrounding
            // whitespace is cut.
            return StringUtils.trimToEmpty(invoice.getFinanceTaxKey().getCounterAccount());
        }

        @Nonnull
        private static String invoiceDescriptor(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            return StringUtils.trimToEmpty(invoice.getVoucherNumber());
        }

        @Nonnull
        private static String asString(
                @Nullable final LocalDate localDate,
                @NonNull final DateTimeFormatter formatter
        ) {
            // A missing date becomes an empty string instead of reaching format.
            return null != localDate ? formatter.format(localDate) : "";
        }

        @Nonnull
        private static String timeForPayment(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final Integer financeTimeForPayment = invoice.getFinanceTimeForPayment();

            final LocalDate invoiceDate = invoice.getInvoiceDate();
            // Both the payment term in days and the invoice date are needed; with either missing
            // the column is empty. Example: a term of 30 gives the invoice date plus 30 days,
            // formatted with DDMMYYYY; plusDays also accepts a negative term and moves the date
            // backwards.
            if (null != financeTimeForPayment && null != invoiceDate) {
                final LocalDate date = invoiceDate.plusDays(financeTimeForPayment);
                return DDMMYYYY.format(date);
            }
            return "";
        }

        @Nonnull
        private static String gross(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            // The sign is decided in grossBasedOnState and the text form comes from the base class
            // helper.
            final BigDecimal grossRecalculated = grossBasedOnState(er2InvoiceInputBucket);
            return ER2InvoiceService.er2BigDecimalAsString(grossRecalculated);
        }

        @Nonnull
        private static BigDecimal grossBasedOnState(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final BigDecimal gross = invoice.getTotalValueGross();

            // negate the value for the states in NEGATE_INVOICE_STATES
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            // A null state is treated as UNKNOWN, so the lookup never sees null. Example: gross
            // 119.00 with a state in NEGATE_INVOICE_STATES becomes -119.00, any other state keeps
            // 119.00. Unlike the net amounts, the gross sign ignores the invoice type.
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? gross.negate() : gross;
            return grossRecalculated;
        }

        @Nonnull
        private static String invoiceType(final @NonNull ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();

            // Types without a case, including INTERNAL_INVOICE, give an empty column; a null type
            // makes the switch throw NullPointerException.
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

        /**
         * Default text for the column; for the constant columns it equals what fn returns.
         */
        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2F(
                @NonNull final String fallback,
                @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                final int len,
                final CharMatcher charMatcher
        ) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion

    //region K - Kostenstelle - Sender

    private enum ER2K_SENDER {
        /**
         * K sender columns in output order; the cost center comes from the address suffix and the
         * cost unit from the order number, whereas the recipient row takes the invoice's own cost
         * center.
         */
        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COST_CENTER("", x -> costCenter(x), 8, INT),
        COST_UNIT("", x -> x.getInvoice().getOrderNumber(), 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        /**
         * net gives the sender amount with the opposite sign of the recipient amount.
         */
        AMOUNT_NEGATIVE("", ER2K_SENDER::net, 16, DEC),
        REMARKS("", x -> "", 254, STR);

        @Nonnull
        private static String costCenter(
                @NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket
        ) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            // The sender cost center is the base class address suffix, the same value the A record
            // and the accounting text use.
            return ER2InvoiceService.addressSuffix(invoice);
        }

        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            // For an internal invoice the net keeps its sign; every other type starts negated.
            // Example: net 100.00 on an internal invoice stays 100.00 and becomes -100.00 if the
            // state is in NEGATE_INVOICE_STATES. The recipient net starts from the opposite sign,
            // so the two K rows always carry opposite amounts.
            final boolean initialNegate = EInvoiceType.INTERNAL_INVOICE != invoiceType;
            final BigDecimal value = initialNegate ? invoice.getTotalValueNet().negate() : invoice.getTotalValueNet();

            // negate the value for the states in NEGATE_INVOICE_STATES
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            // A null state counts as UNKNOWN, so the lookup never receives null; this second
            // negation applies on top of the type-based one.
            final BigDecimal grossRecalculated = negateByState ? value.negate() : value;

            return ER2InvoiceService.er2BigDecimalAsString(grossRecalculated);
        }

        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2K_SENDER(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len, final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion Sender

    //region K - Kostenstelle - Empfänger

    @Nonnull
    private static String fromCCToAddressSuffix(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
        // Builds "<address suffix> an <cost center>", e.g. suffix 4711 and cost center 1200 give
        // "4711 an 1200"; a null cost center leaves "4711 an ", which er2Rows trims to "4711 an".
        final Invoice invoice = er2InvoiceInputBucket.getInvoice();
        final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
        final String addressSuffix = ER2InvoiceService.addressSuffix(invoice);
        return String.format("%s an %s", addressSuffix, costCenter);
    }

    private enum ER2K_RECIPIENT {
        /**
         * K recipient columns; the cost center is the invoice's own cost center and the cost unit
         * comes from InvoiceHelper.costUnitDiamant.
         */
        TYPE("K", x -> "K", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        COST_CENTER("", x -> x.getInvoice().getCostCenter(), 8, INT),
        COST_UNIT("", InvoiceHelper::costUnitDiamant, 12, STR),
        COST_CHAR("", x -> "", 1, STR),
        VARIABLE_COSTS("", x -> "", 5, DEC),
        AMOUNTS("", x -> "", 14, DEC),
        MONTHS("", x -> "", 3, DEC),
        AMOUNT_NEGATIVE("", ER2K_RECIPIENT::net, 16, DEC),
        FREE("", x -> "", 0, STR);

        @Nonnull
        private static String net(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
            final Invoice invoice = er2InvoiceInputBucket.getInvoice();

            final EInvoiceType invoiceType = invoice.getInvoiceType();
            // Mirror of the sender rule: an internal invoice starts negated. Example: net 100.00
            // gives -100.00, flipped back to 100.00 when the state is in NEGATE_INVOICE_STATES.
            // The G record reuses this function, so its amount always equals the recipient's.
            final boolean initialNegate = EInvoiceType.INTERNAL_INVOICE == invoiceType;
            final BigDecimal value = initialNegate ? invoice.getTotalValueNet().negate() : invoice.getTotalValueNet();

            // negate the value for the states in NEGATE_INVOICE_STATES
            final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
            final boolean negateByState = NEGATE_INVOICE_STATES.contains(invoiceState);
            final BigDecimal grossRecalculated = negateByState ? value.negate() : value;

            return ER2InvoiceService.er2BigDecimalAsString(grossRecalculated);
        }

        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2K_RECIPIENT(@NonNull final String fallback, @NonNull final Function<ER2InvoiceInputBucket, String> fn, final int len, final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }
    }

    //endregion RECIPIENT

    //region A - Anschrift

    private enum ER2A {
        /**
         * A record columns; unlike the other enums the functions take the Invoice itself, which is
         * why er2Rows passes the invoice and not the bucket.
         */
        TYPE("A", x -> "A", 1, STR),
        ZERO("0", x -> "0", 1, STR),
        INVOICE_NAME("", Invoice::getInvoiceName, 30, STR),
        ADDRESS_SUFFIX("", ER2InvoiceService::addressSuffix, 30, STR),
        CONTACT("", Invoice::getContactPerson, 30, STR),
        STREET("", ER2A::streetAndStreetNo, 30, STR),
        ZIP_AND_CITY("", ER2A::zipAndCity, 30, STR),
        BANK_CODE("", x -> "", 8, INT),
        BANK_ACCOUNT("", x -> "", 30, INT),
        BANK_IBAN("", x -> "", 34, STR),
        BANK_BIC("", x -> "", 11, STR),
        FAX("", x -> "", 25, STR),
        MAIL("", x -> "", 50, STR),
        BANK_ACCOUNT_NAME("", x -> "", 30, STR);

        @Nonnull
        private static String streetAndStreetNo(@NonNull final Invoice invoice) {
            final String street = StringUtils.trimToEmpty(invoice.getInvoiceStreet());
            final String streetNo = StringUtils.trimToEmpty(invoice.getInvoiceStreetNo());
            // The joining space disappears when one side is empty: street "Main" with no number
            // gives "Main", and only a number gives just the number; both empty give "".
            return StringUtils.trimToEmpty(String.format("%s %s", street, streetNo));
        }

        @Nonnull
        private static String zipAndCity(@NonNull final Invoice invoice) {
            final String zip = StringUtils.trimToEmpty(invoice.getInvoiceZip());
            final String invoiceCity = StringUtils.trimToEmpty(invoice.getInvoiceCity());
            // Same joining as the street: zip and city separated by one space, empty when both are
            // missing.
            return StringUtils.trimToEmpty(String.format("%s %s", zip, invoiceCity));
        }

        @Getter
        private final String fallback;
        @Getter
        private final Function<Invoice, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2A(
                @NonNull final String fallback,
                @NonNull final Function<Invoice, String> fn,
                final int len,
                final CharMatcher charMatcher
        ) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion

    //region ZB - Zahlungsbedingungen

    private enum ER2ZB {
        /**
         * ZB columns: the first three are constants, and VALUE comes from ER2Helper.value on the
         * bucket.
         */
        TYPE("ZB", x -> "ZB", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        BK("BK", x -> "BK", 2, STR),
        TEXT1("Text1", x -> "Text1", 254, STR),
        VALUE("", ER2Helper::value, 254, STR);

        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2ZB(
                @NonNull final String fallback,
                @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                final int len,
                final CharMatcher charMatcher
        ) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion

    //region G Gegenkonto

    private enum ER2G {
        /**
         * COUNTER_ACCOUNT, FREE_1 and FREE_2 all read through the finance tax key, so an invoice
         * without one fails here with NullPointerException.
         */
        TYPE("G", x -> "G", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        COUNTER_ACCOUNT("0", x -> x.getInvoice().getFinanceTaxKey().getAccount(), 4, STR),
        FREE_1("", x -> x.getInvoice().getFinanceTaxKey().getTaxKey(), 1, STR),
        FREE_2("", x -> ER2InvoiceService.er2BigDecimalAsString(x.getInvoice().getFinanceTaxKey().getVat()), 4, DEC),
        /**
         * Reuses the recipient net, so the G amount always equals the K recipient amount.
         */
        AMOUNT_NEGATIVE("", ER2K_RECIPIENT::net, 16, DEC),
        /**
         * Remarks share fromCCToAddressSuffix with the F accounting text.
         */
        REMARKS("", ER2ServiceInternalInvoice::fromCCToAddressSuffix, 254, STR);


        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2G(
                @NonNull final String fallback,
                @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                final int len,
                final CharMatcher charMatcher
        ) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion

    //region I - Hinweis

    private enum ER2I {
        /**
         * A constant type and zero followed by ER2Helper.value, the same value source as the ZB
         * record's VALUE.
         */
        TYPE("I", x -> "I", 2, STR),
        ZERO("0", x -> "0", 1, STR),
        VALUE("", ER2Helper::value, 254, STR);

        @Getter
        private final String fallback;
        @Getter
        private final Function<ER2InvoiceInputBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        ER2I(
                @NonNull final String fallback,
                @NonNull final Function<ER2InvoiceInputBucket, String> fn,
                final int len,
                final CharMatcher charMatcher
        ) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

    }

    //endregion

    @Nonnull
    private Iterable<Iterable<String>> er2Rows(@NonNull final Invoice invoice) {
        // The prefix is fetched on every export and bundled with the invoice into the bucket that
        // every column function reads.
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();
        final ER2InvoiceInputBucket er2InvoiceInputBucket = ER2InvoiceInputBucket.of(stageOrEntityNumberPrefix, invoice);

        final ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();

        final ImmutableList.Builder<String> fPartsBuilder = ImmutableList.builder();
        // Each loop follows the same pattern: walk the enum in declaration order, apply the column
        // function and trim, so a null becomes an empty string, which ImmutableList.Builder would
        // otherwise reject with NullPointerException.
        for (final ER2F er2F : ER2F.values()) {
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

        final ImmutableList.Builder<String> kSenderPartsBuilder = ImmutableList.builder();
        for (final ER2K_SENDER er2KSENDER : ER2K_SENDER.values()) {
            final String value = StringUtils.trimToEmpty(er2KSENDER.getFn().apply(er2InvoiceInputBucket));
            kSenderPartsBuilder.add(value);
        }
        final ImmutableList<String> kSenderParts = kSenderPartsBuilder.build();

        // G rows are collected as a list of rows so addAll can place them between the sender row
        // and the second ZB row; one G row is built.
        final ImmutableList.Builder<List<String>> gPartRowsBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> gPartsBuilder = ImmutableList.builder();
        for (final ER2G er2G : ER2G.values()) {
            final String value = StringUtils.trimToEmpty(er2G.getFn().apply(er2InvoiceInputBucket));
            gPartsBuilder.add(value);
        }
        final ImmutableList<String> gParts = gPartsBuilder.build();
        gPartRowsBuilder.add(gParts);
        final ImmutableList<List<String>> gPartRows = gPartRowsBuilder.build();

        final ImmutableList.Builder<String> kRecipientPartsBuilder = ImmutableList.builder();
        for (final ER2K_RECIPIENT er2KRecipient : ER2K_RECIPIENT.values()) {
            final String value = StringUtils.trimToEmpty(er2KRecipient.getFn().apply(er2InvoiceInputBucket));
            kRecipientPartsBuilder.add(value);
        }
        final ImmutableList<String> kRecipientParts = kRecipientPartsBuilder.build();

        final ImmutableList.Builder<String> aPartsBuilder = ImmutableList.builder();
        // The A functions take the invoice, not the bucket.
        for (final ER2A er2A : ER2A.values()) {
            final String value = StringUtils.trimToEmpty(er2A.getFn().apply(invoice));
            aPartsBuilder.add(value);
        }
        final ImmutableList<String> aParts = aPartsBuilder.build();

        final ImmutableList.Builder<String> zbPartsBuilder = ImmutableList.builder();
        for (final ER2ZB er2ZB : ER2ZB.values()) {
            final String value = StringUtils.trimToEmpty(er2ZB.getFn().apply(er2InvoiceInputBucket));
            zbPartsBuilder.add(value);
        }
        final ImmutableList<String> zbParts = zbPartsBuilder.build();

        // the main content
        rowsBuilder.add(fParts);
        // Row order is F, ZB, K sender, G, ZB, K recipient; the same immutable ZB list appears
        // twice, around the sender and G rows.
        rowsBuilder.add(zbParts);
        rowsBuilder.add(kSenderParts);
        rowsBuilder.addAll(gPartRows);
        rowsBuilder.add(zbParts);
        rowsBuilder.add(kRecipientParts);

        // The result is immutable, so callers cannot reorder or extend the rows.
        return rowsBuilder.build();
    }

}

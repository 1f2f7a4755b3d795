package de.minerel.erp.service.service.route.impl;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.common.response.invoice.InvoicePageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.configuration.FileStoreConfig;
import de.minerel.erp.service.model.internal.invoice.EEndOfDayType;
import de.minerel.erp.service.model.internal.invoice.EInvoiceSortOption;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.invoice.InvoiceCalculators;
import de.minerel.erp.service.service.calculator.measurement.MeasurementCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.InvoiceAttachmentHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.InvoiceSupplementHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.mapper.InvoicePrintMapper;
import de.minerel.erp.service.service.mapper.MeasurementCumulativePrintMapper;
import de.minerel.erp.service.service.mapper.MeasurementMapper;
import de.minerel.erp.service.service.route.ER2Route;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.DMSService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.FileStoreService;
import de.minerel.erp.service.service.service.InvoiceService;
import de.minerel.erp.service.service.service.MeasurementService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.pdf.ImageToPdfConverter;
import de.minerel.erp.service.service.service.pdf.PdfExtractor;
import de.minerel.erp.service.service.service.pdf.ZugferdService;
import de.minerel.erp.service.service.service.print.InvoicePrintService;
import de.minerel.erp.service.service.service.print.MeasurementCumulativePrintService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.xls.EndOfDayXlsExportService;
import de.minerel.erp.service.service.validator.Validators;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static de.lanneria.common.helper.DateTimeHelper.today;
import static de.minerel.erp.service.model.internal.invoice.EEndOfDayType.NONE;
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

@Service
public class InvoiceRouteImpl implements InvoiceRoute {

    private static final Logger log = LogManager.getLogger(InvoiceRouteImpl.class);
    /**
     * Default value used for fixed positions, in the currency's smallest unit of 0.01.
     */
    static final BigDecimal DEFAULT_FIX_POSITION_VALUE = BigDecimal.valueOf(0.01);
    /**
     * Default tolerance for value differences, here 2.00.
     */
    static final BigDecimal DEFAULT_MAX_VALUE_DIFF = BigDecimal.valueOf(2.00d);
    static final int INVOICE_DMS_STORE__PUSH_SIZE = 3;
    static final CharMatcher DIGIT_MATCHER = CharMatcher.inRange('0', '9').precomputed();

    /**
     * Null elements are skipped when joining, so a list with nulls gives no empty slots.
     */
    static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();
    static final Joiner ID_JOINER = Joiner.on(",").skipNulls();
    static final Joiner POSITION_ID_ERROR_MSG_JOINER = Joiner.on(", ").skipNulls();

    /**
     * Splits a comma list of ids and trims spaces around each entry; empty entries are kept.
     */
    static final Splitter CLOSING_INVOICE_IDS_SPLITTER = Splitter.on(',').trimResults();
    static final Splitter INVOICE_ATTACHMENT_IDS_SPLITTER = Splitter.on(',').trimResults();

    /**
     * Only accounted or cancelled invoices are pushed to the DMS.
     */
    private static final Set<EInvoiceState> DMS_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED, EInvoiceState.CANCELLED);
    /**
     * Only accounted or cancelled invoices are pushed to the file store.
     */
    private static final Set<EInvoiceState> STORE_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED, EInvoiceState.CANCELLED);

    /**
     * Invoice types that can take part in a cumulative invoice.
     */
    static final Set<EInvoiceType> CUMULATIVE_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE, EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceType.FINAL_INVOICE);
    /**
     * Only partial final and final invoices may close a cumulative series.
     */
    static final Set<EInvoiceType> ALLOWED_CLOSING_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceType.FINAL_INVOICE);
    /**
     * Only invoices still in accounting may be deleted.
     */
    static final Set<EInvoiceState> INVOICE_DELETABLE_STATES = ImmutableSet.of(EInvoiceState.IN_ACCOUNTING);

    static final Set<EInvoiceType> INVOICE_CANCELLATION__VOUCHER_CREATE_INVOICE_TYPES = ImmutableSet.of(
            EInvoiceType.PARTIAL_INVOICE,
            EInvoiceType.PARTIAL_FINAL_INVOICE,
            EInvoiceType.FINAL_INVOICE,
            EInvoiceType.INVOICE
    );

    /**
     * Types listed in the daily end-of-day report; internal invoices are reported per month
     * instead.
     */
    static final Set<EInvoiceType> END_OF_DAY_EXTERNAL__INVOICE_TYPES = ImmutableSet.of(
            INTERNAL_VOUCHER,
            PARTIAL_INVOICE,
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE,
            INVOICE
    );
    static final Set<EInvoiceType> END_OF_DAY_INTERNAL__INVOICE_TYPES = ImmutableSet.of(
            INTERNAL_INVOICE
    );

    /**
     * Cumulative invoices and customer vouchers are absent here but present in the file-store set,
     * so these two push sets differ.
     */
    static final Set<EInvoiceType> DMS_PUSH__INVOICE_TYPES = ImmutableSet.of(
            CREDIT_VOUCHER,
            INTERNAL_INVOICE,
            INTERNAL_VOUCHER,
            PARTIAL_INVOICE,
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE,
            INVOICE
    );

    static final Set<EInvoiceType> STORE_PUSH__INVOICE_TYPES = ImmutableSet.of(
            CREDIT_VOUCHER,
            CUSTOMER_VOUCHER,
            INTERNAL_VOUCHER,
            PARTIAL_INVOICE,
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE,
            PARTIAL_CUMULATIVE_INVOICE,
            FINAL_CUMULATIVE_INVOICE,
            CUMULATIVE_INVOICE,
            INVOICE,
            INTERNAL_INVOICE
    );

    /**
     * A consumer that does nothing, for callers that require a consumer but have no work to do.
     */
    static final Consumer<Invoice> NO_OP = invoice -> {
        // do nth
    };

    private final EnaioConfig enaioConfig;
    private final FileStoreConfig fileStoreConfig;

    private final StageHelperService stageHelperService;

    private final InvoiceAttachmentHandler invoiceAttachmentHandler;

    private final InvoiceSupplementHandler invoiceSupplementHandler;

    private ApplicationEventPublisher applicationEventPublisher;

    private final ApplicationConfig applicationConfig;

    private final ConfigService configService;

    private final DateTimeHelperService dateTimeHelperService;

    private final EntityFactory entityFactory;
    private final MessageService messageService;

    private final FileStoreHandler fileStoreHandler;

    private final FileStoreMapper fileStoreMapper;

    private final InvoiceMapper mapper;
    private final InvoiceHandler handler;

    private final ConfigurationCompanyHandler configurationCompanyHandler;

    private final MeasurementMapper measurementMapper;

    private final TaxKeyHandler taxKeyHandler;

    private final InvoiceService service;

    private final InvoiceCalculators invoiceCalculators;

    private final InvoicePrintService invoicePrintService;

    private final InvoicePrintMapper invoicePrintMapper;

    private final MeasurementCumulativePrintMapper measurementCumulativePrintMapper;

    private final MeasurementCumulativePrintService measurementCumulativePrintService;

    private final MeasurementCalculators measurementCalculators;

    private final MeasurementService measurementService;

    private final StageHandler stageHandler;

    private final UserService userService;

    private final DMSService dmsService;

    private final FileStoreService fileStoreService;

    private final EndOfDayXlsExportService endOfDayXlsService;

    private final ZugferdService zugferdService;

    private final Validators validators;

    private final AddressHandler addressHandler;

    private final MeasurementHandler measurementHandler;

    private final UserHandler userHandler;

    private final PdfExtractor pdfExtractor;

    private final ER2Route er2Route;
    private final PDFHelperService pdfHelperService;
    private final HistoryItemRoute historyItemRoute;
    private final ImageToPdfConverter imageToPdfConverter;

    private static final Iterable<EInvoiceType> CREDIT_VOUCHER_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.CREDIT_VOUCHER);

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public InvoiceCommon byId(final long invoiceId) {

        // Access is checked before the invoice is loaded, so an unauthorised caller learns nothing
        // about whether the id exists.
        validateReadAccess();

        final Invoice invoice = handler.byIdFailing(invoiceId);
        // The closed-invoice lookup is built from the loaded invoice and handed to the mapper,
        // which applies it while mapping.
        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoice);

        final InvoiceCommon common = mapper.map(invoice, closedInvoiceFN);

        return common;
    }

    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public InvoicePageCommon page(
            final int page,
            final int size,
            @NonNull final String filterText,
            @Nullable final LocalDate invoiceDateFrom,
            @Nullable final LocalDate invoiceDateTo,
            @Nullable final LocalDate postingDateFrom,
            @Nullable final LocalDate postingDateTo,
            @Nullable final LocalDate updatedOnDateFrom,
            @Nullable final LocalDate updatedOnDateTo,
            @Nullable final Boolean filterER2Downloaded,
            final boolean optionEndOfDay,
            @NonNull final String endOfDayTypeCand,
            @Nullable final LocalDate endOfDayDate,
            @NonNull final String filterInvoiceStateCandidate,
            @Nullable final Long filterStageId,
            @Nullable final Long filterPrimaryResponsibleUserId,
            @NonNull final String sortOptionCandidate) {

        validateReadAccess();

        // An unknown end-of-day type resolves to NONE, which matches neither end-of-day branch.
        final EEndOfDayType endOfDayType = EEndOfDayType.lookup(endOfDayTypeCand, NONE);

        // Only free text and the invoice date range count as a manual filter; posting, update,
        // stage and user filters alone fall through to the state-only branch.
        final boolean anyManualFilterSet = StringUtils.isNotBlank(filterText)
                || null != invoiceDateFrom
                || null != invoiceDateTo;

        final Iterable<EInvoiceState> invoiceStates;
        final Iterable<EInvoiceType> invoiceTypes;
        final LocalDate postingDateFromFinal;
        final LocalDate postingDateToFinal;
        final LocalDate cancellationDatePeriodFromFinal;
        final LocalDate cancellationDatePeriodToFinal;
        final LocalDate invoiceStateChangeSinceFrom;
        final LocalDate invoiceStateChangeSinceTo;

        // Branch order sets precedence: an end-of-day request ignores the manual filter and the
        // state filter entirely, and the manual filter only applies when end of day is off or its
        // type resolves to NONE.
        if (optionEndOfDay && EEndOfDayType.DAY == endOfDayType) {
            // day based
            invoiceStates = ImmutableSet.of(
                    EInvoiceState.ACCOUNTED,
                    EInvoiceState.CANCELLED
            );
            invoiceTypes = END_OF_DAY_EXTERNAL__INVOICE_TYPES;
            // With no end-of-day date given, the day report covers today; both bounds get the same
            // date, so the state-change window is a single day, for example 2024-03-05 to
            // 2024-03-05.
            invoiceStateChangeSinceFrom = MoreObjects.firstNonNull(endOfDayDate, today());
            invoiceStateChangeSinceTo = MoreObjects.firstNonNull(endOfDayDate, today());
            cancellationDatePeriodFromFinal = null;
            cancellationDatePeriodToFinal = null;
            postingDateFromFinal = postingDateFrom;
            postingDateToFinal = postingDateTo;
        } else if (optionEndOfDay && EEndOfDayType.MONTH == endOfDayType) {
            // month based
            invoiceStates = ImmutableSet.of(
                    EInvoiceState.ACCOUNTED,
                    EInvoiceState.CANCELLED
            );
            invoiceTypes = END_OF_DAY_INTERNAL__INVOICE_TYPES;
            // The month report takes the whole calendar month of the reference date: a date of
            // 2024-02-14 gives 2024-02-01 to 2024-02-29 for both posting and cancellation periods.
            final LocalDate referenceDate = MoreObjects.firstNonNull(endOfDayDate, today());
            final YearMonth referenceMonth = YearMonth.from(referenceDate);
            invoiceStateChangeSinceFrom = null;
            invoiceStateChangeSinceTo = null;
            cancellationDatePeriodFromFinal = referenceMonth.atDay(1);
            cancellationDatePeriodToFinal = referenceMonth.atEndOfMonth();
            // Any posting dates passed by the caller are discarded here and replaced by the month
            // bounds.
            postingDateFromFinal = referenceMonth.atDay(1);
            postingDateToFinal = referenceMonth.atEndOfMonth();
        } else if (anyManualFilterSet) {
            // manual filter overrides
            if (StringUtils.isNotBlank(filterInvoiceStateCandidate)) {
                invoiceStates = EInvoiceState
                        .lookup(filterInvoiceStateCandidate)
                        .map(ImmutableSet::of)
                        .orElse(ImmutableSet.of());
            } else {
                invoiceStates = EInvoiceState.INVOICE_STATES_FOR_MANUAL_FILTER;
            }
            // An empty type set is passed for all non-end-of-day queries; how the handler reads an
            // empty set is decided there.
            invoiceTypes = ImmutableSet.of();
            invoiceStateChangeSinceFrom = null;
            invoiceStateChangeSinceTo = null;
            cancellationDatePeriodFromFinal = null;
            cancellationDatePeriodToFinal = null;
            postingDateFromFinal = postingDateFrom;
            postingDateToFinal = postingDateTo;
        } else {
            // invoice state only
            invoiceStates = EInvoiceState
                    .lookup(filterInvoiceStateCandidate)
                    .map(ImmutableSet::of)
                    .orElse(ImmutableSet.of());
            invoiceTypes = ImmutableSet.of();
            invoiceStateChangeSinceFrom = null;
            invoiceStateChangeSinceTo = null;
            cancellationDatePeriodFromFinal = null;
            cancellationDatePeriodToFinal = null;
            postingDateFromFinal = postingDateFrom;
            postingDateToFinal = postingDateTo;
        }

        // A stage or user id that resolves to nothing yields an empty list, the same value passed
        // when no filter was given.
        final Iterable<Quotation> stages = null != filterStageId
                ? stageHandler.allByIds(ImmutableSet.of(filterStageId))
                : ImmutableList.of();

        final Iterable<User> primaryResponsibleUsers = null != filterPrimaryResponsibleUserId
                ? userHandler.allByIds(ImmutableSet.of(filterPrimaryResponsibleUserId))
                : ImmutableList.of();

        // An unknown or blank sort candidate falls back to newest id first.
        final EInvoiceSortOption invoiceSortOption = EInvoiceSortOption.lookup(sortOptionCandidate, EInvoiceSortOption.ID_DESC);

        final Page<Invoice> invoices = handler.page(
                page,
                size,
                StringUtils.trimToEmpty(filterText),
                invoiceDateFrom,
                invoiceDateTo,
                postingDateFromFinal,
                postingDateToFinal,
                cancellationDatePeriodFromFinal,
                cancellationDatePeriodToFinal,
                updatedOnDateFrom,
                updatedOnDateTo,
                invoiceStateChangeSinceFrom,
                invoiceStateChangeSinceTo,
                filterER2Downloaded,
                optionEndOfDay,
                endOfDayType,
                stages,
                primaryResponsibleUsers,
                invoiceStates,
                invoiceTypes,
                invoiceSortOption);

        return mapper.map(invoices);
    }

    @Override
    @Nonnull
    @Transactional
    public InvoiceCommon update(@NonNull final InvoiceUpdateRequest updateRequest) {

        InvoiceCommon common;

        // The lock is on the class object, so all updates in this JVM, new or existing, run one at
        // a time; the access check and the whole update happen inside it.
        synchronized (InvoiceRouteImpl.class) {

            validateWriteAccess();

            // A request without an id starts from a fresh entity, so both overloads share the same
            // update path.
            final Invoice invoice = entityFactory.invoice();

            common = updateInvoice(invoice, updateRequest);
        }

        return common;
    }

    @Override
    @Nonnull
    @Transactional
    public InvoiceCommon update(long id, @NonNull final InvoiceUpdateRequest updateRequest) {

        InvoiceCommon common;

        // The lock is taken before the invoice is loaded, so the loaded state cannot be changed by
        // another update in this JVM until this one finishes.
        synchronized (InvoiceRouteImpl.class) {

            validateWriteAccess();

            // Fails when no invoice with this id exists, before any change is applied.
            final Invoice invoice = handler.byIdFailing(id);

            common = updateInvoice(invoice, updateRequest);

        }

        return common;
    }
}

/*
 * Manages invoices from creation through to archiving. It looks invoices up, filters and pages
 * them, and creates or updates them from requests while keeping the linked measurements and their
 * positions in step. It also accounts, cancels, deletes and resets invoices, imports credit
 * voucher PDFs, and prints single invoices, ZIP bundles, ER2 exports and XLS lists. Most writes
 * follow the same path: check privileges, load entities through the handlers, build update
 * buckets, merge them with the mapper, persist, recalculate totals, and persist again while
 * publishing an InvoiceChangeMessage. The update, import, accounting and cancellation paths set
 * the DMS, company-group and file-store export states back to NOT_EXPORTED. The batch push methods
 * pick up invoices in that state later.
 */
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

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.invoice.InvoicePositionUpdateItem;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionsUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.multipart.MultipartFile;
import de.minerel.erp.common.response.invoice.CreditVoucherImportResultListCommon;
import de.minerel.erp.service.model.internal.invoice.CreditVoucherImportResult;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceAttachmentType;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import com.google.common.collect.Range;
import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.common.request.invoice.InvoiceCancelRequest;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteResponse;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteResponse;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSResult;
import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import java.nio.file.Path;
import java.util.stream.Collectors;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreResult;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Address;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import de.minerel.erp.common.response.invoice.ClosingInvoiceListCommon;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.invoice.CumulativePrintBucket;
import de.minerel.erp.service.model.internal.invoice.DailySaleOutInvoice;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintInfo;
import de.minerel.erp.service.model.internal.print.payroll.MeasurementCumulativePrintConfiguration;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceOutputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import java.awt.Color;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.google.common.collect.ImmutableMultimap;
import de.minerel.erp.common.request.invoice.InvoicePositionCustomUpdateItem;
import de.minerel.erp.common.request.invoice.InvoicePositionMeasurementUpdateItem;
import de.minerel.erp.common.request.invoice.InvoiceSupplementUpdateItem;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.internal.eventbus.InvoiceChangeMessage;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.invoice.InvoiceSupplementUpdateBucket;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintConfiguration;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintInfo;
import java.io.ByteArrayInputStream;
import org.apache.commons.compress.utils.Lists;
import com.google.common.primitives.Longs;
import de.minerel.erp.service.helper.FileStoreHelper;
import de.minerel.erp.service.model.exception.request.MissingPrivilegeException;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import lombok.Getter;
import lombok.val;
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
import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.Streams.stream;
import static de.lanneria.common.helper.DateTimeHelper.now;
import static de.minerel.erp.service.model.internal.invoice.EImportResultType.INFO;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceAttachmentType.ATTACHMENT;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState.NOT_EXPORTED;
import static de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType.MEASUREMENT_POSITION;
import static org.apache.commons.lang3.StringUtils.replace;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * Spring service whose constructor is generated by Lombok from every final instance field. The
 * static sets below decide which invoice states and types each filter, print, push or cancellation
 * branch applies to. Several public methods wrap their work in a block synchronized on this class
 * object, so updates, accounting and printing run one after another within the same JVM.
 */
@Service
@RequiredArgsConstructor
public class InvoiceRouteImpl implements InvoiceRoute {

    private static final Logger log = LogManager.getLogger(InvoiceRouteImpl.class);
    /**
     * Unit price of the correction position built by fixDifference. The missing net amount divided
     * by this price gives the position's quantity, so a difference of 1.37 becomes 137 units at
     * 0.01.
     */
    static final BigDecimal DEFAULT_FIX_POSITION_VALUE = BigDecimal.valueOf(0.01);
    /**
     * Largest absolute gap between expected and calculated net value that fixDifference will still
     * bridge. A gap of exactly 2.00 passes, because only a compareTo result above zero is
     * rejected.
     */
    static final BigDecimal DEFAULT_MAX_VALUE_DIFF = BigDecimal.valueOf(2.00d);
    /**
     * Batch size handed to the handler queries that select invoices not yet exported, both for the
     * DMS pushes and for the file-store push. Each scheduled call therefore handles at most this
     * many invoices per target.
     */
    static final int INVOICE_DMS_STORE__PUSH_SIZE = 3;
    /**
     * Keeps only the characters '0' to '9'. extractIds uses it to strip anything else from each
     * token before parsing, so "7a" still yields 7.
     */
    static final CharMatcher DIGIT_MATCHER = CharMatcher.inRange('0', '9').precomputed();

    /**
     * Joins names and messages for user-facing error texts with ", ", dropping null elements
     * instead of failing on them.
     */
    static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();
    /**
     * Joins the IDs that exportToER2AsZIP could not find into the value carried by the not-found
     * exception.
     */
    static final Joiner ID_JOINER = Joiner.on(",").skipNulls();
    /**
     * Joins the position IDs that positionUpdateBuckets could not match, for its not-found
     * exception.
     */
    static final Joiner POSITION_ID_ERROR_MSG_JOINER = Joiner.on(", ").skipNulls();

    /**
     * Splits the comma-separated closing invoice IDs sent to closingList and trims each token.
     * Empty tokens are kept here and dropped later in extractIds.
     */
    static final Splitter CLOSING_INVOICE_IDS_SPLITTER = Splitter.on(',').trimResults();
    static final Splitter INVOICE_ATTACHMENT_IDS_SPLITTER = Splitter.on(',').trimResults();

    /**
     * Only invoices in these states are sent to the DMS, both by the batch selection in
     * pushToDMS() and by the per-invoice checks.
     */
    private static final Set<EInvoiceState> DMS_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED, EInvoiceState.CANCELLED);
    private static final Set<EInvoiceState> STORE_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED, EInvoiceState.CANCELLED);

    /**
     * Cumulative printing in generateInvoice is honoured only for these types. For any other type
     * the cumulative flag is ignored and an empty cumulative bucket is used.
     */
    static final Set<EInvoiceType> CUMULATIVE_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE, EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceType.FINAL_INVOICE);
    /**
     * closingList returns candidates only when the current invoice type is one of these. For any
     * other type it returns an empty list.
     */
    static final Set<EInvoiceType> ALLOWED_CLOSING_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceType.FINAL_INVOICE);
    /**
     * delete refuses invoices outside these states, so only invoices still in accounting can be
     * removed.
     */
    static final Set<EInvoiceState> INVOICE_DELETABLE_STATES = ImmutableSet.of(EInvoiceState.IN_ACCOUNTING);

    /**
     * When a cancellation asks for a customer voucher, one is created only for these types. For
     * other types the flag is silently ignored.
     */
    static final Set<EInvoiceType> INVOICE_CANCELLATION__VOUCHER_CREATE_INVOICE_TYPES = ImmutableSet.of(
            EInvoiceType.PARTIAL_INVOICE,
            EInvoiceType.PARTIAL_FINAL_INVOICE,
            EInvoiceType.FINAL_INVOICE,
            EInvoiceType.INVOICE
    );

    /**
     * Types listed by page in day-based end-of-day mode.
     */
    static final Set<EInvoiceType> END_OF_DAY_EXTERNAL__INVOICE_TYPES = ImmutableSet.of(
            INTERNAL_VOUCHER,
            PARTIAL_INVOICE,
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE,
            INVOICE
    );
    /**
     * Types listed by page in month-based end-of-day mode.
     */
    static final Set<EInvoiceType> END_OF_DAY_INTERNAL__INVOICE_TYPES = ImmutableSet.of(
            INTERNAL_INVOICE
    );

    /**
     * Types eligible for DMS pushes. Unlike the file-store set, it does not include customer
     * vouchers or the cumulative invoice types.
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

    /**
     * Types eligible for the file-store push. It covers every type in the DMS set plus customer
     * vouchers and the three cumulative types.
     */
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
     * Callback that changes nothing. It is passed to applyAccountingAndPersist when a voucher is
     * accounted during cancellation, because the voucher takes no print options from a request.
     */
    static final Consumer<Invoice> NO_OP = invoice -> {
        // do nth
    };

    /**
     * Its enabled and company-group-copy switches gate the DMS pushes, and it supplies the target
     * folder paths.
     */
    private final EnaioConfig enaioConfig;
    /**
     * Its invoice file-store switch gates pushToStore for each invoice.
     */
    private final FileStoreConfig fileStoreConfig;

    private final StageHelperService stageHelperService;

    private final InvoiceAttachmentHandler invoiceAttachmentHandler;

    private final InvoiceSupplementHandler invoiceSupplementHandler;

    /**
     * Publishes an InvoiceChangeMessage after each persist made through updateAndEmitMessage.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    private final ApplicationConfig applicationConfig;

    private final ConfigService configService;

    private final DateTimeHelperService dateTimeHelperService;

    private final EntityFactory entityFactory;
    private final MessageService messageService;

    private final FileStoreHandler fileStoreHandler;

    private final FileStoreMapper fileStoreMapper;

    /**
     * mapper turns request buckets into entities and entities into response objects. handler loads
     * and persists invoices and runs the invoice-specific queries.
     */
    private final InvoiceMapper mapper;
    private final InvoiceHandler handler;

    private final ConfigurationCompanyHandler configurationCompanyHandler;

    private final MeasurementMapper measurementMapper;

    private final TaxKeyHandler taxKeyHandler;

    /**
     * Supplies invoice numbers during accounting, either reusing a free number or taking the next
     * one in sequence.
     */
    private final InvoiceService service;

    /**
     * Recalculates invoice totals, taking the cumulative invoices of related stages into account.
     */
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

    /**
     * Single-element set that folderPath uses to send credit vouchers to their own DMS folder.
     */
    private static final Iterable<EInvoiceType> CREDIT_VOUCHER_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.CREDIT_VOUCHER);

    /**
     * Read-only lookup that requires INVOICE__READ and fails if the ID is unknown. The invoice is
     * mapped together with a predicate that marks which invoices it has closed.
     */
    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public InvoiceCommon byId(final long invoiceId) {

        validateReadAccess();

        final Invoice invoice = handler.byIdFailing(invoiceId);
        // Built from the invoice's closed invoices, so the mapped response can flag each
        // referenced invoice as closed by this one.
        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoice);

        final InvoiceCommon common = mapper.map(invoice, closedInvoiceFN);

        return common;
    }

    /**
     * Pages invoices using one of four filter modes. Day-based end-of-day, month-based end-of-day,
     * a manual filter (when text or an invoice date is set) and state-only each yield their own
     * set of states, types and date windows. These, together with the resolved stage and user
     * entities and the sort option, go to the handler's page query.
     */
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

        // An unknown end-of-day candidate becomes NONE. With end-of-day switched on but type NONE,
        // neither end-of-day branch matches and the manual or state-only branch applies.
        final EEndOfDayType endOfDayType = EEndOfDayType.lookup(endOfDayTypeCand, NONE);

        // Only free text and the invoice date bounds count as a manual filter. Posting or
        // updated-on dates alone do not switch to the manual branch.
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

        // Day mode lists accounted and cancelled external invoices whose state changed on a single
        // day, endOfDayDate or today if none is given. The caller's posting date bounds pass
        // through unchanged.
        if (optionEndOfDay && EEndOfDayType.DAY == endOfDayType) {
            // day based
            invoiceStates = ImmutableSet.of(
                    EInvoiceState.ACCOUNTED,
                    EInvoiceState.CANCELLED
            );
            invoiceTypes = END_OF_DAY_EXTERNAL__INVOICE_TYPES;
            // From and to use the same day, so the state-change window covers exactly one date.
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
            // Month mode lists accounted and cancelled internal invoices and ignores the caller's
            // posting dates. Both the posting and the cancellation windows are forced onto the
            // reference month.
            invoiceTypes = END_OF_DAY_INTERNAL__INVOICE_TYPES;
            final LocalDate referenceDate = MoreObjects.firstNonNull(endOfDayDate, today());
            final YearMonth referenceMonth = YearMonth.from(referenceDate);
            invoiceStateChangeSinceFrom = null;
            invoiceStateChangeSinceTo = null;
            // atDay(1) and atEndOfMonth span the whole month, so a reference day in the middle of
            // the month covers day 1 through day 28, 29, 30 or 31, whichever ends that month.
            cancellationDatePeriodFromFinal = referenceMonth.atDay(1);
            cancellationDatePeriodToFinal = referenceMonth.atEndOfMonth();
            postingDateFromFinal = referenceMonth.atDay(1);
            postingDateToFinal = referenceMonth.atEndOfMonth();
        } else if (anyManualFilterSet) {
            // manual filter overrides
            if (StringUtils.isNotBlank(filterInvoiceStateCandidate)) {
                // A non-blank but unrecognised state candidate results in an empty state set, not
                // the default manual set.
                invoiceStates = EInvoiceState
                        .lookup(filterInvoiceStateCandidate)
                        .map(ImmutableSet::of)
                        .orElse(ImmutableSet.of());
            } else {
                // A blank candidate falls back to the predefined set of states for manual
                // filtering.
                invoiceStates = EInvoiceState.INVOICE_STATES_FOR_MANUAL_FILTER;
            }
            // The manual and state-only branches pass no type restriction.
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
            // Any blank or unknown state candidate gives an empty state set here, as in the manual
            // branch. How the handler treats an empty set is decided by its query.
            invoiceTypes = ImmutableSet.of();
            invoiceStateChangeSinceFrom = null;
            invoiceStateChangeSinceTo = null;
            cancellationDatePeriodFromFinal = null;
            cancellationDatePeriodToFinal = null;
            postingDateFromFinal = postingDateFrom;
            postingDateToFinal = postingDateTo;
        }

        // The optional stage and responsible-user IDs are resolved to entities. When an ID is
        // absent, an empty list is passed instead.
        final Iterable<Quotation> stages = null != filterStageId
                ? stageHandler.allByIds(ImmutableSet.of(filterStageId))
                : ImmutableList.of();

        final Iterable<User> primaryResponsibleUsers = null != filterPrimaryResponsibleUserId
                ? userHandler.allByIds(ImmutableSet.of(filterPrimaryResponsibleUserId))
                : ImmutableList.of();

        // An unknown sort candidate falls back to descending ID order.
        final EInvoiceSortOption invoiceSortOption = EInvoiceSortOption.lookup(sortOptionCandidate, EInvoiceSortOption.ID_DESC);

        // Free text is trimmed to empty before querying, so a null or whitespace-only filter
        // reaches the handler as "".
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

    /**
     * Creates an invoice from a request, starting from a fresh entity supplied by entityFactory.
     * The whole update runs in the class-wide lock, so it cannot interleave with other updates,
     * accounting or printing in this JVM.
     */
    @Override
    @Nonnull
    @Transactional
    public InvoiceCommon update(@NonNull final InvoiceUpdateRequest updateRequest) {

        InvoiceCommon common;

        // The write-privilege check runs inside the lock, before any entity is created.
        synchronized (InvoiceRouteImpl.class) {

            validateWriteAccess();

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

        synchronized (InvoiceRouteImpl.class) {

            validateWriteAccess();

            // Same flow as creation, but starting from the stored invoice. An unknown ID fails
            // before any change is made.
            final Invoice invoice = handler.byIdFailing(id);

            common = updateInvoice(invoice, updateRequest);

        }

        return common;
    }

    /**
     * Shared body of both update endpoints. In order, it validates the stage and measurements,
     * persists any new measurement positions, builds the invoice bucket, merges and persists the
     * invoice, recalculates it, sets the initial state, publishes the change, and finally switches
     * the states of added and removed measurements.
     */
    @Nonnull
    private InvoiceCommon updateInvoice(@NonNull final Invoice invoice, @NonNull final InvoiceUpdateRequest updateRequest) {
        // The stage comes from the request, not from the stored invoice, so a request can move an
        // invoice to another stage as long as that stage passes the accountability check.
        final Quotation stage = this.stageHandler.byIdFailing(updateRequest.getQuotationId());

        // Accountability check
        this.validateAccountability(invoice, stage, updateRequest);

        // merge into JPA entity, and also fill missing MeasurementPositions
        final Map<InvoicePositionUpdateItem, MeasurementPosition> updateItemMeasurementPositionMap = this.createMissingMeasurementPositions(invoice, stage, updateRequest);
        // The bucket is built again here. createMissingMeasurementPositions may have persisted new
        // measurement positions, and this bucket should see the measurements in their updated
        // form.
        final InvoiceUpdateBucket updateBucket = this.updateBucket(invoice, stage, updateRequest);
        // Only new invoices (ID still null) are blocked from being customer vouchers. An existing
        // invoice passes this check regardless of the type requested.
        if (null == invoice.getId() && EInvoiceType.CUSTOMER_VOUCHER == updateBucket.getInvoiceType()) {
            throw new BusinessRuleValidationException("Keine manuelle Erstellung von Kundengutschriften möglich", ImmutableList.of());
        }
        // A null position list counts as no positions, so every custom position not listed is
        // dropped by the merge.
        final List<InvoicePositionUpdateItem> invoicePositions = MoreObjects.firstNonNull(updateRequest.getInvoicePositions(), ImmutableList.of());
        final InvoicePositionsUpdateBucket invoicePositionsUpdateBucket = this.positionUpdateBuckets(updateBucket, updateItemMeasurementPositionMap, invoicePositions);
        // The map from createMissingMeasurementPositions lets the position buckets reuse the
        // measurement positions just persisted, instead of creating new ones a second time.
        final Invoice invoiceMerged = this.mapper.merge(updateBucket, invoicePositionsUpdateBucket);
        // very important: mark export as 'not exported'
        invoiceMerged.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoiceMerged.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoiceMerged.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);
        // Persisted before calculating, so the calculator works on a managed entity with IDs
        // assigned.
        final Invoice invoiceUpdated = this.handler.update(invoiceMerged);

        // calculations
        final Iterable<Invoice> cumulativeInvoices = this.cumulativeInvoices(invoiceUpdated);
        // The cumulative invoices come from every stage sharing the stage's quotation number, so
        // partial and final invoices are calculated against their predecessors.
        this.invoiceCalculators.standard().calculateAndApply(invoiceUpdated, cumulativeInvoices, false);
        // Only an invoice with no state or UNKNOWN is moved to IN_ACCOUNTING. An existing state
        // such as ACCOUNTED is left unchanged by an update.
        final EInvoiceState currentInvoiceState = invoice.getInvoiceState();
        if (null == currentInvoiceState || Objects.equals(EInvoiceState.UNKNOWN, currentInvoiceState)) {
            invoice.setInvoiceState(EInvoiceState.IN_ACCOUNTING);
            invoice.setInvoiceStateSince(DateTimeHelper.now());
        }

        // Persists again and publishes the change event, so listeners see the recalculated totals
        // and the initial state.
        final Invoice invoiceEmitted = this.updateAndEmitMessage(invoiceUpdated);

        // Measurements still on the invoice take the state derived from the invoice state.
        // Measurements removed by this request are reset to TEMPORARY and unlinked. Both groups
        // are persisted one by one.
        final Iterable<Measurement> measurementsWithNewState = this.applyMeasurementState(invoiceEmitted, updateBucket.getMeasurementsToRemove());
        measurementsWithNewState.forEach(this.measurementHandler::update);

        // The predicate is taken from the persisted invoice, so the response marks exactly the
        // closed invoices that were saved.
        final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(invoiceEmitted);
        return this.mapper.map(invoiceEmitted, closedInvoiceFN);

    }

    /**
     * Enforces three rules before any write happens. The stage type must be invoice-accountable,
     * the stage state must be accountable, and every newly requested measurement must be in a
     * state that allows invoicing. Each failure throws a BusinessRuleValidationException whose
     * translated message names the offending value and the accepted alternatives.
     */
    private void validateAccountability(@NonNull final Invoice invoice, @NonNull final Quotation stage, @NonNull final InvoiceUpdateRequest updateRequest) {
        final EQStageType stageType = stage.getStageType();
        final EQStageState stageState = stage.getStageState();
        // The message lists every accountable stage type by its translated name, so the user sees
        // both the rejected value and the valid choices.
        final boolean isCommissionableType = Iterables.contains(EQStageType.INVOICE_ACCOUNTABLE_STAGE_TYPES, stageType);

        if (!isCommissionableType) {
            final String notValidStageTypeName = this.messageService.get(stageType);
            final ImmutableList<String> requiredStateTypes = Streams.stream(EQStageType.INVOICE_ACCOUNTABLE_STAGE_TYPES)
                    .map(this.messageService::get)
                    .collect(ImmutableList.toImmutableList());
            final String requiredNames = COMMA_JOINER.join(requiredStateTypes);

            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__NO_VALID_STAGE_TYPE, notValidStageTypeName, requiredNames);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        // The stage state check works the same way as the type check, using
        // ACCOUNTABLE_STAGE_STATES.
        final boolean isCommissionableStageAndType = Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState);
        if (!isCommissionableStageAndType) {
            final String notValidStageStateName = this.messageService.get(stageState);
            final ImmutableList<String> requiredStateStates = Streams.stream(EQStageState.ACCOUNTABLE_STAGE_STATES)
                    .map(this.messageService::get)
                    .collect(ImmutableList.toImmutableList());
            final String requiredStateNames = COMMA_JOINER.join(requiredStateStates);

            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__NO_VALID_STAGE_STATE, notValidStageStateName, requiredStateNames);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        // A null B2B flag counts as non-B2B. The flag chooses which set of measurement states
        // counts as available for invoicing.
        final boolean flagB2B = Objects.equals(stage.getFlagB2B(), Boolean.TRUE);   // checks if B2B or not

        // measurements already assigned to the invoice
        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        // Measurement IDs already on the invoice are collected so they can be excluded below. A
        // re-saved invoice therefore does not fail for measurements whose state already changed
        // because of this same invoice.
        final Set<Long> measurementIdsInInvoice = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // A null ID list from the request counts as empty. A duplicate ID collapses into a single
        // entry in the set.
        final Set<Long> measurementIdsInRequest = ImmutableSet.copyOf(MoreObjects.firstNonNull(updateRequest.getMeasurementIds(), ImmutableList.of()));

        // Get only measurements which are not assigned yet
        final Set<Long> measurementIdsNew = Sets.difference(measurementIdsInRequest, measurementIdsInInvoice);
        // Only measurements new to this invoice are loaded and checked.
        final Iterable<Measurement> measurements = this.measurementHandler.allByIds(measurementIdsNew);

        final ImmutableList.Builder<Pair<String, EMeasurementState>> measurementNumbersNotAvailableBuilder = ImmutableList.builder();
        for (final Measurement measurement : measurements) {
            final MeasurementState measurementState = measurement.getMeasurementState();
            // A measurement without a state record is treated as available and never reported.
            if (null == measurementState) // TODO WARNING we skip check if there is no measurement state
                continue;
            final EMeasurementState eMeasurementState = measurementState.getMeasurementState();
            // Example: for a B2B stage, a measurement in a state outside AVAILABLE_FOR_INVOICE_B2B
            // is collected as its number paired with that state, even if the non-B2B set would
            // allow it.
            final Iterable<EMeasurementState> allowedMeasurementStates = flagB2B ? EMeasurementState.AVAILABLE_FOR_INVOICE_B2B : EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B;
            if (!Iterables.contains(allowedMeasurementStates, eMeasurementState)) {
                measurementNumbersNotAvailableBuilder.add(Pair.of(measurement.getMeasurementNumber(), eMeasurementState));
            }
        }
        final ImmutableList<Pair<String, EMeasurementState>> measurementNumbersNotAvailable = measurementNumbersNotAvailableBuilder.build();
        if (!Iterables.isEmpty(measurementNumbersNotAvailable)) {
            // A LinkedHashSet keeps the detail lines in the order the measurements were returned
            // and merges identical lines into one entry.
            final Set<String> detailMessages = Sets.newLinkedHashSet();
            for (final Pair<String, EMeasurementState> pair : measurementNumbersNotAvailable) {
                final String measurementNumber = pair.getLeft();
                final EMeasurementState measurementState = pair.getRight();
                final String translatedMeasurementState = this.messageService.get(measurementState);
                detailMessages.add(String.format("%s: %s", measurementNumber, translatedMeasurementState));
            }
            final String detailMessage = COMMA_JOINER.join(detailMessages);
            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__MEASUREMENTS_NOT_ACCOUNTABLE, detailMessage);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }
    }

    /**
     * For each measurement referenced by the request's position items, merges those items into the
     * measurement's own positions, recalculates and persists the measurement. It returns a map
     * from each update item to the persisted position with the same reference ID. Items whose
     * position cannot be found again by reference ID are left out of the map, so the later bucket
     * building creates a fresh position for them.
     */
    @Nonnull
    private Map<InvoicePositionUpdateItem, MeasurementPosition> createMissingMeasurementPositions(@NonNull final Invoice invoice, @NonNull final Quotation quotation, @NonNull final InvoiceUpdateRequest updateRequest) {

        // All quotation positions under the quotation number are loaded once and shared by every
        // measurement bucket built below.
        final List<QuotationPosition> quotationPositions = this.stageHandler.allQuotationPositionsByQuotationNumberFailing(quotation, true);

        // This preliminary bucket uses an empty item-to-position map. New items therefore receive
        // fresh position entities from entityFactory, which the measurement mapper then persists.
        final InvoiceUpdateBucket updateBucket = this.updateBucket(invoice, quotation, updateRequest);
        final List<InvoicePositionUpdateItem> invoicePositions = MoreObjects.firstNonNull(updateRequest.getInvoicePositions(), ImmutableList.of());
        final InvoicePositionsUpdateBucket invoicePositionsUpdateBucket = this.positionUpdateBuckets(updateBucket, ImmutableMap.of(), invoicePositions);
        // Groups the position buckets by measurement, so each measurement is merged, calculated
        // and saved exactly once.
        final Multimap<Measurement, InvoicePositionUpdateBucket> measurementInvoicePositionUpdateBuckets = invoicePositionsUpdateBucket.getMeasurementInvoicePositionUpdateBuckets();

        final ImmutableMap.Builder<InvoicePositionUpdateItem, MeasurementPosition> allMeasurementPosBuilder = ImmutableMap.builder();

        // loop over all Measurements
        for (final Map.Entry<Measurement, Collection<InvoicePositionUpdateBucket>> entry : measurementInvoicePositionUpdateBuckets.asMap().entrySet()) {
            final Measurement measurement = entry.getKey();
            final Collection<InvoicePositionUpdateBucket> invoicePositionUpdateBuckets = entry.getValue();
            final ImmutableList.Builder<MeasurementPositionUpdateBucket> measurementPositionUpdateBucketsBuilder = ImmutableList.builder();

            // The three counters start at the highest value already present among this
            // measurement's positions, or 0 if none has one. A position without a value receives
            // the counter's current value, and the counter then grows by one for the next such
            // position. With no numbered positions, three new ones get 0, 1 and 2.
            int maxSequenceNumberStandard = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getSequenceNumberMeasurementStandard)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);
            int maxSequenceNumberTransposed = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getSequenceNumberMeasurementTransposed)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);
            int maxColumnIndexTransposed = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getColumnIndexTransposed)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);

            // prepare the measurement position create rquest
            final ImmutableMap.Builder<InvoicePositionUpdateItem, MeasurementPosition> localMeasurementPosBuilder = ImmutableMap.builder();
            // Each update item becomes a measurement position bucket. IDs, accounting month and
            // existing sequence values come from the position, while amounts, factors, remarks and
            // position references come from the request item.
            for (final InvoicePositionUpdateBucket invoicePositionUpdateBucket : invoicePositionUpdateBuckets) {
                final InvoicePositionUpdateItem updateItem = invoicePositionUpdateBucket.getUpdateItem();
                final MeasurementPosition measurementPosition = invoicePositionUpdateBucket.getMeasurementPosition();
                // prepare the MeasurementPositionUpdateBucket

                final MeasurementPositionUpdateBucket measurementPositionUpdateBucket = MeasurementPositionUpdateBucket.of(
                        measurementPosition.getId(),
                        measurementPosition,
                        measurement.getAssignedUser(),
                        updateItem.getPositionId(),
                        updateItem.getSurrogatePositionNumber(),
                        updateItem.getAmount(),
                        updateItem.getFactor1(),
                        updateItem.getFactor2(),
                        updateItem.getFactor3(),
                        StringUtils.trimToEmpty(updateItem.getRemarks()),
                        measurementPosition.getAccountingMonth(),
                        MoreObjects.firstNonNull(measurementPosition.getSequenceNumberMeasurementStandard(), maxSequenceNumberStandard++),
                        MoreObjects.firstNonNull(measurementPosition.getSequenceNumberMeasurementTransposed(), maxSequenceNumberTransposed++),
                        MoreObjects.firstNonNull(measurementPosition.getColumnIndexTransposed(), maxColumnIndexTransposed++)
                );

                measurementPositionUpdateBucketsBuilder.add(measurementPositionUpdateBucket);

                localMeasurementPosBuilder.put(updateItem, measurementPosition);
            }

            // ImmutableMap.Builder.build throws if the same update item was added twice, so each
            // item must appear only once for a measurement.
            final ImmutableMap<InvoicePositionUpdateItem, MeasurementPosition> localMeasurementPositions = localMeasurementPosBuilder.build();
            final ImmutableList<MeasurementPositionUpdateBucket> measurementPositionUpdateBuckets = measurementPositionUpdateBucketsBuilder.build();

            // Only update the measurement position, no record changes
            final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket = new MeasurementPositionsUpdateBucket();
            // The bucket is tied to the measurement's assigned user, so positions are merged under
            // the user who owns the measurement, not the current user.
            measurementPositionsUpdateBucket.setMeasurement(measurement);
            measurementPositionsUpdateBucket.setQuotationPositions(quotationPositions);
            measurementPositionsUpdateBucket.setAssignedUser(measurement.getAssignedUser());
            measurementPositionsUpdateBucket.setMeasurementPositionUpdateBuckets(measurementPositionUpdateBuckets);

            // reuse the measurement mapper for merging the positions
            this.measurementMapper.mergeMeasurementPositions(measurementPositionsUpdateBucket);
            // Recalculated before persisting, so the stored measurement totals match the merged
            // positions.
            this.measurementCalculators.standard().calculateAndApply(measurement);

            final Measurement measurementUpdated = this.measurementHandler.update(measurement);

            final List<MeasurementPosition> measurementPositionsUpdated = MoreObjects.firstNonNull(measurementUpdated.getMeasurementPositions(), ImmutableList.of());
            // Reference IDs link the positions before and after the merge. Guava's uniqueIndex
            // throws if two positions share a reference ID or if any reference ID is null.
            final Map<String, MeasurementPosition> measurementPositionsByReferenceId = Maps.uniqueIndex(measurementPositionsUpdated, MeasurementPosition::getReferenceId);

            // Only items whose reference ID exists on the persisted measurement are added to the
            // result.
            localMeasurementPositions.forEach((updateItem, measurementPosition) -> {
                final String referenceId = measurementPosition.getReferenceId();
                if (measurementPositionsByReferenceId.containsKey(referenceId)) {
                    final MeasurementPosition measurementPositionUpdated = measurementPositionsByReferenceId.get(referenceId);
                    allMeasurementPosBuilder.put(updateItem, measurementPositionUpdated);
                }
            });

        }

        // The result map spans all measurements. An item missing from it makes
        // positionUpdateBuckets create a fresh position entity for that item.
        return allMeasurementPosBuilder.build();
    }

    /**
     * Adds uploaded files to the invoice as attachments. A PDF is stored as it is. A JPEG is
     * stored as the original image plus a converted PDF copy. Files of any other content type are
     * skipped without an error. The attachments are persisted first, then linked in both
     * directions, and the invoice's complete attachment list is returned.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceAttachmentListCommon createAttachments(final long id, @NonNull final MultipartFile[] multiPartFiles) throws IOException {
        final Invoice invoice = this.handler.byIdFailing(id);

        final ImmutableList.Builder<InvoiceAttachment> invoiceAttachmentBuilder = ImmutableList.builder();
        // The content type is compared ignoring case but must match exactly. Values such as
        // "image/png" or a JPEG sent with an extra charset parameter fall through and are skipped.
        for (final MultipartFile multiPartFile : multiPartFiles) {
            final String contentType = multiPartFile.getContentType();

            // case PDF
            if (StringUtils.equalsIgnoreCase("application/pdf", contentType)) {
                final InvoiceAttachment invoiceAttachment = this.createInvoiceAttachmentsFromAttachmentUpload(multiPartFile);
                invoiceAttachmentBuilder.add(invoiceAttachment);
            }
            // case JPEG
            else if (StringUtils.equalsIgnoreCase("image/jpeg", contentType)) {
                // The original JPEG stays as the attachment's file store, and the converted PDF is
                // stored separately by patchInvoiceAttachment. When printing, determineAttachments
                // prefers the PDF version.
                final InvoiceAttachment invoiceAttachment = this.createInvoiceAttachmentsFromAttachmentUpload(multiPartFile);
                final byte[] imageAsPDF = this.imageToPdfConverter.convertToPdf(multiPartFile);
                this.patchInvoiceAttachment(invoiceAttachment, imageAsPDF);
                invoiceAttachmentBuilder.add(invoiceAttachment);
            }
        }

        final ImmutableList<InvoiceAttachment> invoiceAttachmentsToBeAdded = invoiceAttachmentBuilder.build();
        // Persisting the attachments before linking them gives each one its ID.
        final Iterable<InvoiceAttachment> invoiceAttachmentsUpdated = this.invoiceAttachmentHandler.update(invoiceAttachmentsToBeAdded);
        final Set<InvoiceAttachment> invoiceAttachments = invoice.getInvoiceAttachments();
        // A missing collection is replaced by a mutable set, because the loop below adds to it
        // through the getter.
        if (null == invoiceAttachments) {
            invoice.setInvoiceAttachments(Sets.newHashSet());
        }
        // The link is set on both sides: the attachment points to the invoice and the invoice's
        // set holds the attachment.
        invoiceAttachmentsUpdated.forEach(item -> {
            invoice.getInvoiceAttachments().add(item);
            item.setInvoice(invoice);
        });

        return this.mapper.mapInvoiceAttachments(invoice.getInvoiceAttachments());
    }

    /**
     * Removes an attachment from the invoice without deleting its row. The attachment is unlinked
     * and its TTL set to the current time, so the TTL-based cleanup can pick it up at once instead
     * of after the configured number of hours.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceAttachmentListCommon deleteAttachment(final long invoiceId, final long attachmentId) {
        final Invoice invoice = this.handler.byIdFailing(invoiceId);
        final InvoiceAttachment invoiceAttachment = this.invoiceAttachmentHandler
            .byIdFailing(attachmentId);
        final Set<InvoiceAttachment> invoiceAttachments = invoice.getInvoiceAttachments();
        if (null == invoiceAttachments) {
            invoice.setInvoiceAttachments(Sets.newHashSet());
        }

        // Removal from the set depends on the equality of InvoiceAttachment. An attachment that is
        // not in the set leaves the set unchanged, but it is still unlinked and expired below.
        invoice.getInvoiceAttachments().remove(invoiceAttachment);
        invoiceAttachment.setInvoice(null);
        invoiceAttachment.setTtl(now());
        this.invoiceAttachmentHandler.update(invoiceAttachment);

        // The invoice is persisted after the attachment, and the response maps the persisted
        // invoice's remaining attachments.
        final Invoice invoiceUpdated = this.handler.update(invoice);

        return this.mapper.mapInvoiceAttachments(invoiceUpdated.getInvoiceAttachments());
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public InvoiceAttachmentListCommon listAttachments(final long invoiceId) {
        // A missing attachment collection maps to an empty list rather than failing.
        final Invoice invoice = this.handler.byIdFailing(invoiceId);
        final Set<InvoiceAttachment> invoiceAttachments = firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.of());
        return this.mapper.mapInvoiceAttachments(invoiceAttachments);
    }

    /**
     * Imports credit voucher PDFs one file at a time, all within one transaction. Each file yields
     * one result in input order: success with the created invoice and any warnings, or an error
     * with its messages.
     */
    @Override
    @Transactional
    @Nonnull
    public CreditVoucherImportResultListCommon fromFile(@NonNull final MultipartFile[] multiPartFiles) {
        final ImmutableList.Builder<CreditVoucherImportResult> creditVoucherImportResultBuilder = ImmutableList.builder();

        // Problems in one file are returned as an error result by handleMultiPart, so they do not
        // stop the remaining files. Only an exception other than IOException aborts the whole
        // call.
        for (final MultipartFile multipartFile : multiPartFiles) {
            final CreditVoucherImportResult creditVoucherImportResult = handleMultiPart(multipartFile);
            creditVoucherImportResultBuilder.add(creditVoucherImportResult);
        }

        final ImmutableList<CreditVoucherImportResult> creditVoucherImportResults = creditVoucherImportResultBuilder.build();
        return this.mapper.mapVoucherImportResults(creditVoucherImportResults);
    }

    /**
     * Turns one uploaded PDF into an INTERNAL_VOUCHER invoice. The extractor reads the voucher's
     * net value, VAT, cost center and measurement numbers. The matching measurements are loaded
     * and checked by validate. An invoice is built only from the measurements found to be
     * available, and all validation messages are attached to it as warnings. If no measurement is
     * available, nothing is persisted and an error result is returned.
     */
    @Nonnull
    private CreditVoucherImportResult handleMultiPart(@NonNull final MultipartFile multiPartFile) {

        // Every imported voucher is created as an internal voucher. This type also selects the tax
        // key and the invoice validation applied.
        final EInvoiceType supposedInvoiceType = EInvoiceType.INTERNAL_VOUCHER;

        try {
            final String originalFilename = trimToEmpty(multiPartFile.getOriginalFilename());
            final byte[] fileContent = multiPartFile.getBytes();
            // The whole upload is read into memory before extraction.
            final InvoicePdfExtraction invoicePdfExtraction = this.pdfExtractor.extract(fileContent);

            // INFO marks a successful extraction. Any other result type returns the extractor's
            // own error message without touching the database.
            if (INFO == invoicePdfExtraction.getImportResultType()) {

                final EPdfExtractType pdfExtractType = invoicePdfExtraction.getPdfExtractType();
                final List<String> measurementNumbers = invoicePdfExtraction.getMeasurementNumbers();

                // Measurements are looked up by the extracted numbers according to the extract
                // type. Numbers with no match are reported by check (5) in validate.
                final Iterable<Measurement> measurements = this.measurementHandler.allRelevant(pdfExtractType, measurementNumbers);

                // validate returns global messages plus one result per measurement, each with an
                // availability flag.
                final UploadValidationResult uploadValidationResult = validate(measurements, invoicePdfExtraction);

                final Iterable<UploadMeasurementValidationResult> uploadMeasurementValidationResults = uploadValidationResult
                    .getUploadMeasurementValidationResults();

                // Only measurements flagged available become invoice positions. Unavailable ones
                // only add their messages to the warnings.
                final Iterable<Measurement> measurementsAvailable = stream(uploadMeasurementValidationResults)
                    .filter(UploadMeasurementValidationResult::isAvailable)
                    .map(UploadMeasurementValidationResult::getMeasurement)
                    .collect(ImmutableList.toImmutableList());

                final Iterable<String> globalValidationErrors = uploadValidationResult.getMessages();
                final Iterable<String> measurementValidationErrors = stream(uploadMeasurementValidationResults)
                    .flatMap(item -> stream(item.getMessages()))
                    .collect(ImmutableList.toImmutableList());

                // Global and per-measurement messages are joined into a single list, which both
                // the invoice and the result carry.
                final Iterable<String> validationErrors = Iterables.concat(globalValidationErrors, measurementValidationErrors);

                final Invoice invoice = this.entityFactory.invoice();

                // At least one available measurement is needed, since the stage, customer and tax
                // key all come from the first available measurement.
                if (!Iterables.isEmpty(measurementsAvailable)) {
                    // The stage is taken from the first available measurement. Measurements from
                    // other stages are still turned into positions on this invoice.
                    final Quotation stage = measurementsAvailable.iterator().next().getQuotation();
                    final BigDecimal vat = invoicePdfExtraction.getVatPercent();

                    final Customer customer = stage.getCustomer();
                    final Boolean flagSubContractorAsExternalServiceAccounting = firstNonNull(customer.getFlagSubContractorAsExternalServiceAccounting(), false);
                    final Boolean flagCompanyGroup = firstNonNull(customer.getFlagCompanyGroup(), false);

                    // The tax key is chosen by voucher type, the extracted VAT rate and the
                    // customer's subcontractor and company-group flags, with null flags treated as
                    // false. An empty Optional is passed on to the mapper as it is.
                    final Optional<TaxKey> taxKey = this.taxKeyHandler.byInvoiceTypeAndVAT(supposedInvoiceType, vat, flagSubContractorAsExternalServiceAccounting, flagCompanyGroup);

                    final ImmutableList.Builder<InvoicePosition> invoicePositionsBuilder = ImmutableList.builder();
                    // Each measurement position becomes one invoice position, in the order of the
                    // measurements.
                    measurementsAvailable.forEach(item -> invoicePositionsBuilder.addAll(invoicePositions(item)));
                    final ImmutableList<InvoicePosition> invoicePositions = invoicePositionsBuilder.build();


                    final ImmutableList.Builder<InvoiceAttachment> invoiceAttachmentBuilder = ImmutableList.builder();

                    // THIS TRANSMIT VOUCHER ATTACHMENTS
                    invoiceAttachmentBuilder.add(createInvoiceAttachmentsFromVoucherUpload(multiPartFile));

                    final ImmutableList<InvoiceAttachment> invoiceAttachments = invoiceAttachmentBuilder.build();

                    // The mapper fills the new entity from the file name, the extraction, the tax
                    // key, the measurements, the positions, the validation messages and the
                    // attachment.
                    final Invoice invoiceMerged = this.mapper.merge(
                            originalFilename,
                            invoicePdfExtraction,
                            taxKey,
                            measurementsAvailable,
                            invoice,
                            invoicePositions,
                            validationErrors,
                            supposedInvoiceType,
                            invoiceAttachments
                    );

                    // New vouchers start as not exported on all three targets, so the batch pushes
                    // can pick them up once they are accounted or cancelled.
                    invoiceMerged.setDmsExportState(NOT_EXPORTED);
                    invoiceMerged.setDmsCompanyGroupExportState(NOT_EXPORTED);
                    invoiceMerged.setFileStoreExportState(NOT_EXPORTED);

                    // The cumulative invoices come from the stage set on the entity by the merge,
                    // so the calculation sees its predecessors.
                    final Iterable<Invoice> cumulativeInvoices = cumulativeInvoices(invoice);
                    this.invoiceCalculators.standard().calculateAndApply(invoiceMerged, cumulativeInvoices, false);

                    // Persisting through updateAndEmitMessage publishes the change event before
                    // the measurement states are switched.
                    final Invoice invoiceUpdated = updateAndEmitMessage(invoiceMerged);
                    // No measurements are removed on import. The voucher's measurements move to
                    // the state derived from its new invoice state.
                    final Iterable<Measurement> measurementsWithNewState = applyMeasurementState(invoiceUpdated, ImmutableList.of());
                    measurementsWithNewState.forEach(this.measurementHandler::update);

                    // The result carries the invoice together with the validation warnings, so the
                    // caller can display warnings even on success.
                    return CreditVoucherImportResult.success(multiPartFile, invoiceUpdated, validationErrors, invoicePdfExtraction.getPdfExtractType());
                } else {
                    return CreditVoucherImportResult.error(multiPartFile, validationErrors, invoicePdfExtraction.getPdfExtractType());
                }
            } else {
                // Extraction failure: the extractor's message becomes the only error entry.
                return CreditVoucherImportResult.error(multiPartFile, ImmutableList.of(invoicePdfExtraction.getErrorMessage()), invoicePdfExtraction.getPdfExtractType());
            }
        } catch (final IOException e) {
            // A read or extraction IOException is logged with its stack trace and turned into an
            // error result with extract type NONE, so the other files are still processed.
            log.error("Error Handling PDF: {}", e.getMessage(), e);
            return CreditVoucherImportResult.error(multiPartFile, ImmutableList.of(e.getMessage()), EPdfExtractType.NONE);
        }
    }

    /**
     * Collects the invoices that count toward this invoice's cumulative totals. It loads every
     * stage sharing the invoice's quotation number and asks the handler for the invoice's
     * cumulative invoices among those stages.
     */
    @Nonnull
    private Iterable<Invoice> cumulativeInvoices(@NonNull final Invoice invoice) {
        final Quotation stage = invoice.getQuotation();
        final List<Quotation> allRelatedStages = this.stageHandler.allQuotationsByQuotationNumberFailing(stage);
        return this.handler.cumulativeInvoices(invoice, allRelatedStages);
    }

    /**
     * Stores a user-uploaded file as a printable ATTACHMENT that expires after the configured
     * cleanup hours unless it is linked to an invoice.
     */
    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromAttachmentUpload(@NonNull final MultipartFile multiPartFile)
        throws IOException {
        return createInvoiceAttachmentsFromUpload(multiPartFile, ATTACHMENT, this.applicationConfig.getInvoiceAttachmentCleanupTTLHours());
    }

    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromVoucherUpload(@NonNull final MultipartFile multiPartFile)
        throws IOException {
        return createInvoiceAttachmentsFromUpload(multiPartFile, EInvoiceAttachmentType.PDF_VOUCHER_UPLOAD, this.applicationConfig.getInvoiceAttachmentCleanupTTLHours());
    }

    /**
     * Persists the uploaded file immediately, but returns the attachment without persisting it.
     * The caller must persist it, as createAttachments does through the attachment handler, or
     * attach it to an invoice that is then saved. New attachments are marked for printing by
     * default.
     */
    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromUpload(@NonNull final MultipartFile multiPartFile, @NonNull final EInvoiceAttachmentType invoiceAttachmentType, final long ttlHours)
        throws IOException {
        final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), multiPartFile);
        final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);
        final String originalFilename = multiPartFile.getOriginalFilename();

        final InvoiceAttachment invoiceAttachment = this.entityFactory.invoiceAttachment();

        invoiceAttachment.setFileStore(fileStore);
        // For example, with a cleanup setting of 24 hours, an attachment uploaded now expires 24
        // hours from now. deleteAttachment later moves this deadline back to the current time.
        invoiceAttachment.setTtl(now().plusHours(ttlHours));
        invoiceAttachment.setInvoiceAttachmentType(invoiceAttachmentType);
        invoiceAttachment.setOptionPrint(true);
        invoiceAttachment.setName(originalFilename);

        return invoiceAttachment;
    }

    /**
     * Adds a PDF rendering of the attachment's original file as a second file store. The
     * attachment itself is not persisted here.
     */
    @Nonnull
    private InvoiceAttachment patchInvoiceAttachment(@NonNull final InvoiceAttachment invoiceAttachment, final byte[] buffer)
        throws IOException {
        final FileStore rootFileStore = invoiceAttachment.getFileStore();
        // Dots are replaced so the new name has a single extension. An original "scan.jpeg" gives
        // the base name "scan_jpeg" and the file name "scan_jpeg.pdf".
        final String originalName = replace(rootFileStore.getUploadOriginalFilename(), ".", "_");
        final String fileName = String.format("%s.pdf", originalName);

        final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), fileName, originalName, "application/pdf", buffer);
        final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);

        invoiceAttachment.setFileStorePDF(fileStore);

        return invoiceAttachment;
    }

    /**
     * Creates one measurement-type invoice position for each position of the given measurement,
     * with sequence numbers counting up from 0. The numbering restarts for every measurement, so
     * positions from two measurements both begin at 0.
     */
    @Nonnull
    private Iterable<InvoicePosition> invoicePositions(@NonNull final Measurement measurement) {

        final ImmutableList.Builder<InvoicePosition> invoicePositionMeasurementBuilder = ImmutableList.builder();
        final List<MeasurementPosition> measurementPositions = firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        final AtomicInteger atomicInteger = new AtomicInteger(0);

        for (final MeasurementPosition measurementPosition : measurementPositions) {
            final InvoicePosition invoicePositionMeasurement = this.entityFactory.invoicePosition();
            invoicePositionMeasurement.setInvoicePositionType(MEASUREMENT_POSITION);
            invoicePositionMeasurement.setSequenceNumber(atomicInteger.getAndIncrement());
            invoicePositionMeasurement.setMeasurementPosition(measurementPosition);
            invoicePositionMeasurementBuilder.add(invoicePositionMeasurement);
        }
        return invoicePositionMeasurementBuilder.build();
    }

    /**
     * Checks an extracted voucher against the measurements found for it. The checks are, in order:
     * (1) net value, (2) VAT rate, (3) cost center, (4) each measurement's state, (5) measurement
     * numbers that were not found, and (6) the standard PDF invoice validation. Checks 1–3, 5 and
     * 6 add global German messages. Check 4 flags each measurement as available or not, together
     * with its own message.
     */
    @Nonnull
    private UploadValidationResult validate(
            @NonNull final Iterable<Measurement> measurements,
            @NonNull final InvoicePdfExtraction invoicePdfExtraction
    ) {
        final ImmutableList.Builder<String> errorsBuilder = ImmutableList.builder();
        final ImmutableList.Builder<UploadMeasurementValidationResult> uploadMeasurementValidationResultBuilder =
                ImmutableList.builder();

        // (1) check value
        BigDecimal valueNetInMeasurements = BigDecimal.ZERO;
        // All measurements found are summed, including unavailable ones. The voucher must match
        // exactly: with 1000.00 in the voucher and 999.50 in the measurements, the difference 0.50
        // is reported. compareTo ignores scale, so 1000.0 and 1000.00 count as equal.
        for (final Measurement measurement : measurements) {
            valueNetInMeasurements = valueNetInMeasurements.add(measurement.getValueOverall());
        }

        final BigDecimal valueNetInVoucher = invoicePdfExtraction.getValueOverallNet();

        // The sign of the difference shows which side is larger: positive when the voucher exceeds
        // the measurements.
        final BigDecimal valueNetDifference = valueNetInVoucher.subtract(valueNetInMeasurements);
        if (valueNetDifference.compareTo(BigDecimal.ZERO) != 0) {
            errorsBuilder.add(String.format("Preis stimmt nicht: Preis in Gutschrift: %s, Aufmaße: %s, Differenz: %s",
                                            BigDecimalHelper.asString(valueNetInVoucher, 2),
                                            BigDecimalHelper.asString(valueNetInMeasurements, 2),
                                            BigDecimalHelper.asString(valueNetDifference, 2)
            ));
        }

        // Checks 2 and 3 look only at the first measurement, so VAT and cost center of any other
        // measurement are never compared.
        if (!Iterables.isEmpty(measurements)) {
            final Measurement firstMeasurement = measurements.iterator().next();
            final Quotation quotation = firstMeasurement.getQuotation();

            // (2) check vat
            final BigDecimal vatInQuotation = MoreObjects.firstNonNull(quotation.getVatPercent(), BigDecimal.ZERO);
            // A missing VAT rate on either side counts as 0, so if both are missing the check
            // passes.
            final BigDecimal vatInVoucher = MoreObjects.firstNonNull(invoicePdfExtraction.getVatPercent(), BigDecimal.ZERO);

            final BigDecimal vatDifference = vatInVoucher.subtract(vatInQuotation);
            if (vatDifference.compareTo(BigDecimal.ZERO) != 0) {
                errorsBuilder.add(String.format("Steuersatz stimmt nicht; Gutschrift: %s, Angebot: %s, " +
                                                        "Differenz: %s",
                                                BigDecimalHelper.asString(vatInVoucher, 2),
                                                BigDecimalHelper.asString(vatInQuotation, 2),
                                                BigDecimalHelper.asString(vatDifference, 2)
                ));
            }

            // (3) check cost center
            final String costCenterInPDF = StringUtils.trimToEmpty(invoicePdfExtraction.getCostCenter());
            // The user's cost center is looked up for the project start date. It becomes "n/a"
            // when none applies, which never matches a non-blank voucher value unless the voucher
            // also says "n/a".
            final LocalDate projectExecutionStartDate = firstMeasurement.getProjectExecutionStartDate();
            final User assignedUser = firstMeasurement.getAssignedUser();
            final String costCenterOfUser = StringUtils.trimToEmpty(
                    EmployeeHelper.currentCostCenterNotFailing(assignedUser, projectExecutionStartDate).orElse("n/a")
            );
            final String measurementNumber = firstMeasurement.getMeasurementNumber();
            // The cost center is compared only when the PDF carries one, and case is ignored.
            if (StringUtils.isNotBlank(costCenterInPDF) && !StringUtils.equalsIgnoreCase(costCenterInPDF,
                                                                                         costCenterOfUser
            )) {
                errorsBuilder.add(String.format("Kostenstelle stimmt nicht; Gutschrift: %s, Aufmaß (%s): %s",
                                                costCenterInPDF,
                                                measurementNumber,
                                                costCenterOfUser
                ));
            }
        }

        // (4) check uploaded measurements
        for (final Measurement measurement : measurements) {
            // Availability here always uses the non-B2B state set, whatever the stage's B2B flag.
            final MeasurementState measurementState = measurement.getMeasurementState();
            // Measurements without a state are not checked and count as available.
            if (null == measurementState) {
                uploadMeasurementValidationResultBuilder.add(UploadMeasurementValidationResult.of(true,
                                                                                                  measurement,
                                                                                                  ImmutableList.of()
                ));
                continue;
            }
            final EMeasurementState eMeasurementState = measurementState.getMeasurementState();
            final String measurementStateDE = messageService.getDE(eMeasurementState);

            // The message reports the state in German via getDE, whatever the user's locale.
            if (!EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B.contains(eMeasurementState)) {
                final String message = String.format("Aufmaß: %s nicht zur Fakturierung verfügbar, Status: %s",
                                                     measurement.getMeasurementNumber(),
                                                     measurementStateDE
                );
                uploadMeasurementValidationResultBuilder.add(UploadMeasurementValidationResult.of(false,
                                                                                                  measurement,
                                                                                                  ImmutableList.of(
                                                                                                          message)
                ));
                continue;
            }

            uploadMeasurementValidationResultBuilder.add(UploadMeasurementValidationResult.of(true,
                                                                                              measurement,
                                                                                              ImmutableList.of()
            ));
        }

        // (5) match measurement numbers (expected vs actual)
        final ImmutableSet<String> measurementNumbersInVoucher =
                ImmutableSet.copyOf(invoicePdfExtraction.getMeasurementNumbers());
        // Any number present in the voucher but absent from the loaded measurements is reported.
        // Extra loaded measurements are not reported.
        final Set<String> measurementNumbersExisting =
                Streams.stream(measurements)
                       .map(Measurement::getMeasurementNumber)
                       .collect(Collectors.toSet());

        // Sets.difference is a live view, so immutableCopy freezes it before the numbers are
        // joined into the message.
        final Sets.SetView<String> measurementNumberDifference =
                Sets.difference(measurementNumbersInVoucher, measurementNumbersExisting);
        if (!measurementNumberDifference.isEmpty()) {
            final ImmutableSet<String> measurementNumbersNotFound = measurementNumberDifference.immutableCopy();
            final String measurementNumbersNotFoundText = Joiner.on(", ")
                                                                .skipNulls()
                                                                .join(measurementNumbersNotFound);
            errorsBuilder.add(String.format("Aufmaße nicht gefunden: %s", measurementNumbersNotFoundText));
        }

        // (6) validate invoice
        final ImmutableList<UploadMeasurementValidationResult> measurementValidationResults =
                uploadMeasurementValidationResultBuilder.build();

        // Only the measurements that passed check 4 take part in the invoice validation below.
        final Iterable<Measurement> measurementAvailable =
                measurementValidationResults.stream()
                                            .filter(UploadMeasurementValidationResult::isAvailable)
                                            .map(UploadMeasurementValidationResult::getMeasurement)
                                            .collect(ImmutableList.toImmutableList());

        // Validated as a new internal voucher in accounting, with no existing entity and no final
        // invoices, against the default company configuration.
        final InvoiceValidationBucket invoiceValidationBucket =
                InvoiceValidationBucket.of(null,
                                           EInvoiceState.IN_ACCOUNTING, // old
                                           EInvoiceState.IN_ACCOUNTING, // new
                                           EInvoiceType.INTERNAL_VOUCHER, // old
                                           EInvoiceType.INTERNAL_VOUCHER, // new
                                           this.configurationCompanyHandler.getDefaultFailing(),
                                           measurementAvailable,
                                           ImmutableList.of()
                );
        // Only the PDF rule group is run, and its message keys are translated through
        // messageService before being added as global errors.
        final Iterable<ValidationResult> validationErrors =
                validators.invoiceValidation(invoiceValidationBucket)
                          .validatePDF()
                          .validate();
        Streams.stream(validationErrors)
               .map(ValidationResult::getMessages)
               .flatMap(Streams::stream)
               .map(messageService::get)
               .forEach(errorsBuilder::add);

        // Global errors and per-measurement results are returned separately, so handleMultiPart
        // can build the invoice from the available measurements only.
        final ImmutableList<String> globalErrors = errorsBuilder.build();
        return UploadValidationResult.of(globalErrors, measurementValidationResults);
    }


    /**
     * Lists measurements that can still be invoiced, optionally for one stage. A stage ID that
     * does not exist fails instead of returning an unfiltered list.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public InvoiceMeasurementAutoCompleteResponse availableMeasurements(
            @Nullable final Long stageId,
            @NonNull final String filterText
    ) {
        Quotation stage = null;
        if (null != stageId) {
            stage = stageHandler.byIdFailing(stageId);
        }
        final Iterable<Quotation> stages = (null != stage) ? ImmutableSet.of(stage) : ImmutableSet.of();

        // An empty stage set is passed when no stage is given. Which measurements that returns is
        // decided by the handler query.
        final Page<Measurement> availableMeasurements = measurementHandler.availableInvoiceMeasurements(stages, filterText);

        return mapper.mapAutoComplete(availableMeasurements);
    }

    @Transactional(readOnly = true)
    @Nonnull
    @Override
    public NewInvoiceAutoCompleteResponse newInvoiceAutoComplete(
            @NonNull final String filterText
    ) {
        // Stages and measurements are both searched with the same text, and the mapper combines
        // them into one suggestion list.
        final Iterable<Quotation> quotations = stageHandler.newInvoiceAutoCompleteByText(filterText);
        final Iterable<Measurement> measurements = measurementHandler.newInvoiceAutoCompleteByText(filterText);

        return mapper.mapNewInvoiceAutoComplete(quotations, measurements);
    }

    /**
     * Deletes an invoice that is still in accounting. It unlinks the invoice's measurements and
     * resets them to TEMPORARY, reopens every invoice it had closed, marks it DELETED, persists
     * it, and then hands it to the handler for deletion.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon delete(final long id) {
        // The privilege check comes before the lookup, so a caller without write rights gets the
        // privilege error even for unknown IDs.
        validateWriteAccess();
        final Invoice invoice = handler.byIdFailing(id);

        final EInvoiceState invoiceState = invoice.getInvoiceState();

        // can only delete state IN_ACCOUNTING
        if (!INVOICE_DELETABLE_STATES.contains(invoiceState)) {
            throw new BusinessRuleValidationException("Rechnungen können nur im Status 'In Faktura' gelöscht werden",
                                                      ImmutableList.of()
            );
        }

        // remove invoice references
        final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), Sets.newHashSet());
        // Missing collections count as empty.
        final Iterable<InvoiceMeasurement> invoiceMeasurements =
                MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(),
                                                                                 Sets.newHashSet()
        );
        // The measurements are collected before their links are cleared on the next line, because
        // afterwards the invoice-measurement rows no longer point to them.
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

        // Each invoice-measurement row loses its measurement before the invoice's set is cleared.
        invoiceMeasurements.forEach(item -> item.setMeasurement(null));  // remove measurements links
        invoice.getInvoiceMeasurements().clear(); // remove invoice measurements

        // Every invoice closed by this one becomes open again, with its closing flag, date, user
        // and back-reference cleared.
        closingInvoices.forEach(item -> {
            item.setClosedOn(null);
            item.setClosedByUser(null);
            item.setFlagClosed(false);
            item.setClosedByInvoice(null);
        });
        invoice.getClosedInvoices().clear();

        // The DELETED state is persisted first, and handler.delete then acts on the persisted
        // instance.
        invoice.setInvoiceState(EInvoiceState.DELETED);
        final Invoice invoiceUpdated = handler.update(invoice);

        // Each measurement is unlinked and set to TEMPORARY through switchMeasurementState, which
        // also records a history entry. All of them are then persisted in one call.
        measurements.forEach(item -> {
            item.setInvoice(null);
            switchMeasurementState(null, item, EMeasurementState.TEMPORARY);
        });
        measurementHandler.update(measurements);

        final Invoice invoiceDeleted = handler.delete(invoiceUpdated);

        // After deletion no closed invoices remain, so the response uses a predicate that always
        // answers false.
        return mapper.map(invoiceDeleted, x -> false);
    }

    /**
     * revert invoice state, removing any invoice links
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon reset(final long id) {
        // Works on the invoice regardless of its current state. Its number, posting date and
        // closed invoices are kept. Because the number stays, a later accounting call returns
        // early in applyAccountingAndPersist without assigning a new one.
        validateWriteAccess();

        final Invoice invoice = handler.byIdFailing(id);
        final Iterable<InvoiceMeasurement> invoiceMeasurements =
                MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(),
                                                                                 ImmutableList.of()
        );
        // The measurements are collected before the links on the rows are cleared, for the same
        // reason as in delete.
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

        // (a) invoice
        invoice.setInvoiceStateSince(DateTimeHelper.now());
        // The state timestamp is set before the state, matching the order used elsewhere in this
        // class.
        invoice.setInvoiceState(EInvoiceState.IN_ACCOUNTING);
        // Import warnings from a voucher upload are cleared.
        invoice.setImportErrors("");

        // (b) invoice - invoice measurement links
        invoiceMeasurements.forEach(item -> {
            item.setInvoice(null);
            item.setMeasurement(null);
        });
        // The old invoice-measurement rows are detached from both sides and replaced by a new
        // empty set.
        invoice.setInvoiceMeasurements(Sets.newHashSet());

        // (c) measurement - invoice measurement link
        measurements.forEach(item -> {
            item.setInvoice(null);
            item.setInvoiceMeasurements(Sets.newHashSet());
        });
        // Measurements get new empty invoice-measurement sets and lose their invoice link, but
        // their states are left as they were.
        measurementHandler.update(measurements);

        final Invoice invoiceUpdated = handler.update(invoice);

        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated);

        return mapper.map(invoiceUpdated, closedInvoiceFN);
    }

    /**
     * Accounts an invoice and returns its mapped form. The class-wide lock keeps number assignment
     * in account from interleaving with other locked operations in this JVM.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon accountById(
            final long id,
            @NonNull final InvoiceAccountRequest request
    ) {
        synchronized (InvoiceRouteImpl.class) {
            final Invoice invoiceUpdated3rd = account(id, request);

            final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated3rd);

            return mapper.map(invoiceUpdated3rd, closedInvoiceFN);
        }
    }

    /**
     * Accounts the invoice and prints it in one locked call. Apart from the attachment selection,
     * the print options come from the accounted entity, where the accounting callback has just
     * stored the request's options.
     */
    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> accountAndPrintById(
            final long id,
            @NonNull final InvoiceAccountRequest request
    ) {
        synchronized (InvoiceRouteImpl.class) {
            // After this call the invoice holds the options taken from the request. If it was
            // already accounted or numbered, the callback was skipped and the options stored
            // earlier are used.
            Invoice invoice = account(id, request);

            final boolean optionPrint13bParagraph = MoreObjects.firstNonNull(invoice.getOptionPrint13bParagraph(),
                                                                             false
            );
            final boolean optionPrintSubcontractorParagraph =
                    MoreObjects.firstNonNull(invoice.getOptionPrintSubcontractorParagraph(), false);
            final boolean optionPrintStromnetzParagraph = MoreObjects.firstNonNull(
                    invoice.getOptionPrintStromnetzParagraph(),
                    false
            );
            final boolean optionCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionCumulativePrint(), false);
            final boolean optionMeasurementPrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementPrint(),
                                                                            false
            );
            final boolean optionsPrintCumulativeMeasurements = MoreObjects.firstNonNull(
                    invoice.getOptionMeasurementCumulativePrint(),
                    false
            );
            final boolean optionsPrintCumulativeMeasurementsConsiderRemarks = MoreObjects.firstNonNull(
                    invoice.getOptionMeasurementCumulativePrintConsiderRemarks(),
                    false
            );
            // The ignore-addendum flag is passed on in print's addendum-wording position.
            final boolean optionIgnoreAddendum = MoreObjects.firstNonNull(invoice.getOptionIgnoreAddendum(), false);

            final String attachments = StringUtils.trimToEmpty(invoice.getAttachments());
            final String additionalAttachments = StringUtils.trimToEmpty(invoice.getAdditionalAttachments());

            final String footerText = StringUtils.trimToEmpty(invoice.getFooterText());

            // Unlike the stored-parameter path, the attachments printed here are the IDs given in
            // the request, not the attachments' own print flags.
            final Iterable<Long> attachmentIds = MoreObjects.firstNonNull(request.getOptionPrintInvoiceAttachmentIds(), ImmutableSet.of());

            // The private print call takes the same lock again, which Java allows because monitors
            // are re-entrant.
            return print(
                    id,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionsPrintCumulativeMeasurementsConsiderRemarks,
                    optionIgnoreAddendum,
                    attachmentIds
            );
        }
    }

    /**
     * Cancels an invoice for a cancellation period that lies between its posting date and
     * thisMonth. The invoice is first marked cancelled and the invoices it had closed are
     * reopened. For the allowed types a customer voucher can be created and accounted. The invoice
     * is then persisted once more and its measurements receive the state that follows from
     * CANCELLED.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon cancelById(
            final long id,
            @NonNull final InvoiceCancelRequest request
    ) {
        validateWriteAccess();

        final Invoice invoice = handler.byIdFailing(id);
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        final LocalDate postingDate = invoice.getPostingDate();
        // Both bounds are inclusive. Since accounting sets the posting date to the first of its
        // month, an invoice posted in an earlier month may be cancelled into any period from that
        // month up to the value thisMonth returns.
        final Range<LocalDate> allowedCancellationPeriod = Range.closed(postingDate, DateTimeHelper.thisMonth());

        // A missing period defaults to thisMonth, which always lies within the range when the
        // posting date is not later.
        final LocalDate cancellationPeriod = MoreObjects.firstNonNull(request.getCancellationPeriod(),
                                                                      DateTimeHelper.thisMonth()
        );
        // Rejected before any change, so an invalid period leaves the invoice untouched.
        if (!allowedCancellationPeriod.contains(cancellationPeriod)) {
            throw new BusinessRuleValidationException("Stornoperiode muss im Bereich [BuchungsDatum - Heute] liegen",
                                                      ImmutableList.of()
            );
        }

        // The first cancellation stores remarks, debit note, date and period. A repeated
        // cancellation only refreshes the state timestamp and export markers.
        final Invoice invoiceUpdated = applyCancelState(invoice, request);

        // remove references to closed invoices
        final Invoice invoiceUpdated2nd = applyClosingInvoices(invoiceUpdated);

        // Missing flag means no voucher.
        final boolean optionCreateCustomerVoucher =
                MoreObjects.firstNonNull(request.getOptionCreateCustomerVoucher(), false);

        // The voucher is created only when both the flag is set and the cancelled invoice's type
        // is in the allowed set.
        if (optionCreateCustomerVoucher && INVOICE_CANCELLATION__VOUCHER_CREATE_INVOICE_TYPES.contains(invoiceType)) {
            // create a new voucher
            final Invoice voucher = entityFactory.invoice();

            // merge the cancelled invoice into the voucher and link both
            final Invoice voucherMerged = mapper.mergeAsVoucher(invoiceUpdated2nd, voucher);
            // The two invoices reference each other, so either can be reached from the other.
            invoiceUpdated2nd.setReferencedByInvoice(voucherMerged);
            voucherMerged.setReferencedByInvoice(invoiceUpdated2nd);

            final Invoice voucherUpdated = handler.update(voucher);

            // The voucher is accounted right away with today as posting date and receives its own
            // number. NO_OP sets no print options on it.
            applyAccountingAndPersist(voucherUpdated, DateTimeHelper.today(), NO_OP);
        }

        // cancel the invoice
        final Invoice invoiceUpdated3rd = handler.update(invoiceUpdated2nd);

        // apply the new state to the invoice's measurements (if any)
        final Iterable<Measurement> measurementsWithNewState = applyMeasurementState(invoiceUpdated3rd,
                                                                                     ImmutableList.of()
        );
        // CANCELLED maps to TEMPORARY, so the measurements become available again while still
        // pointing to the cancelled invoice. Each is persisted individually.
        measurementsWithNewState.forEach(measurementHandler::update);

        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated3rd);

        return mapper.map(invoiceUpdated3rd, closedInvoiceFN);
    }

    /**
     * If {@link Invoice} needs to be sent to the DMS, create it
     *
     * @param invoice invoice to be sent to the DMS
     * @return the invoice patched with its DMS export state
     */
    @Nonnull
    private Invoice pushToDMS(@NonNull final Invoice invoice) {
        // Pushes only when the DMS is enabled and the invoice's state and type are eligible. On
        // success the DMS path, the exporting user (the accounting user), the time and the net
        // value are recorded with EXPORTED. In every other case, including a failed push, the
        // state is patched to NOT_EXPORTED.
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final Quotation stage = invoice.getQuotation();
        stage.getCustomer();

        // Always the non-company-group path: the credit voucher folder for credit vouchers,
        // otherwise the standard folder.
        final Path folderPathNormal = folderPath(invoiceType, false);

        if (enaioConfig.isEnabled() &&
                DMS_PUSH__INVOICE_STATES.contains(invoiceState) &&
                DMS_PUSH__INVOICE_TYPES.contains(invoiceType)) {
            final InvoiceDMSResult invoiceDMSResult = pushToDMS(invoice, folderPathNormal);
            // pushSilent reports failure through isStored instead of throwing, so a failed push
            // only leaves the invoice marked NOT_EXPORTED.
            if (invoiceDMSResult.isStored()) {
                return handler.patchDMSStore(
                        invoice, invoice.getAccountedByUser(), DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceDMSResult.getFullPath()),
                        invoice.getTotalValueNet(), EInvoiceExportState.EXPORTED
                );
            }
        }

        return handler.patchDMSStore(invoice, EInvoiceExportState.NOT_EXPORTED);
    }
    /**
     * Copies the invoice into the company-group folder of the DMS. This happens only when that
     * copy is enabled, the customer of the invoice address is flagged as company group (null
     * counts as not), and the invoice's state and type are eligible. The outcome is recorded in
     * the separate company-group export state.
     */
    @Nonnull
    private Invoice pushToDMSCompanyGroup(@Nonnull @NonNull final Invoice invoice) {
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final Address invoiceAddress = invoice.getInvoiceAddress();
        final Customer customer = invoiceAddress.getCustomer();
        // The flag is read from the customer of the invoice address, not from the stage's
        // customer.
        final boolean currentInvoiceCustomerIsCompanyGroup = MoreObjects.firstNonNull(customer.getFlagCompanyGroup(), false);

        // ### pushConfigurationCompanyGroup (DMS) ###
        final Path folderPathCompanyGroup = folderPath(invoiceType, true);

        final boolean externalCompanyGroupCopyRulesOkay = this.enaioConfig.isCompanyGroupCopyEnabled() &&
                currentInvoiceCustomerIsCompanyGroup &&
                DMS_PUSH__INVOICE_STATES.contains(invoiceState) &&
                DMS_PUSH__INVOICE_TYPES.contains(invoiceType);

        if (externalCompanyGroupCopyRulesOkay) {
            // Push to DMS
            final InvoiceDMSResult invoiceDMSResult = this.pushToDMS(invoice, folderPathCompanyGroup);
            if (invoiceDMSResult.isStored()) {
                // DMS push was successful
                return this.handler.patchDMSCompanyGroupStore(invoice,
                        invoice.getAccountedByUser(),
                        DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceDMSResult.getFullPath()),
                        invoice.getTotalValueNet(),
                        EInvoiceExportState.EXPORTED);
            }
        }
        return this.handler.patchDMSCompanyGroupStore(invoice, EInvoiceExportState.NOT_EXPORTED);
    }

    /**
     * Renders the invoice PDF with the options stored on the invoice, wraps it with the invoice
     * metadata, and sends it to the given folder. The result tells whether storing succeeded.
     */
    @Nonnull
    private InvoiceDMSResult pushToDMS(@Nonnull @NonNull final Invoice invoice,
                                       @Nonnull @NonNull final Path folderPathCompanyGroup) {
        final Pair<String, byte[]> invoicePDF = this.generateInvoiceWithStoredParams(invoice);
        final InvoiceDMSBucket invoiceDMSBucket = this.invoiceDMSBucket(invoice, invoicePDF);
        return this.dmsService.pushSilent(invoiceDMSBucket,
                folderPathCompanyGroup);
    }

    /**
     * Selects the DMS target folder. The company-group copy always goes to its own folder;
     * otherwise credit vouchers use theirs and every other type uses the standard folder.
     */
    @Nonnull
    private Path folderPath(@Nonnull @NonNull final EInvoiceType invoiceType, final boolean companyGroupLogic) {
        // Logged at info level on every call, including the batch pushes.
        log.info("folderPath for InvoiceType: {}, CompanyGroupLogic: {}", invoiceType, companyGroupLogic);
        if (companyGroupLogic) {
            return this.enaioConfig.getFolderPathCompanyGroupCopy();
        }
        if (Iterables.contains(CREDIT_VOUCHER_INVOICE_TYPES, invoiceType)) {
            return this.enaioConfig.getFolderPathCreditVoucher();
        }
        return this.enaioConfig.getFolderPathStandard();
    }

    /**
     * Pushes an invoice to a central file-store
     *
     * @param invoice currently handled invoice
     * @return the patched invoice after push process
     */
    @Nonnull
    private Invoice pushToStore(@Nonnull @NonNull final Invoice invoice) {
        // Pushes only when the file store is enabled and the state and type are eligible.
        // Otherwise, or when storing fails, the invoice is patched to NOT_EXPORTED.
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final boolean externalInvoiceStoreRulesOkay = this.fileStoreConfig.isInvoiceFileStoreEnabled() &&
                STORE_PUSH__INVOICE_STATES.contains(invoiceState) &&
                STORE_PUSH__INVOICE_TYPES.contains(invoiceType);

        if (externalInvoiceStoreRulesOkay) {
            // Generate Document and store it with file store service
            final Pair<String, byte[]> invoicePDF = this.generateInvoiceWithStoredParams(invoice);

            // Push to Storage
            final InvoiceFileStoreBucket invoiceFileStoreBucket = this.invoiceFileStoreBucket(invoice, invoicePDF);

            // Like the DMS push, pushSilent signals failure through isStored instead of an
            // exception.
            final InvoiceFileStoreResult invoiceFileStoreResult = this.fileStoreService.pushSilent(invoiceFileStoreBucket);

            if (invoiceFileStoreResult.isStored()) {
                // Store was successful
                return this.handler.patchFileStore(invoice,
                        DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceFileStoreResult.getFullPath()),
                        EInvoiceExportState.EXPORTED);
            }
        }
        return this.handler.patchFileStore(invoice, EInvoiceExportState.NOT_EXPORTED);
    }

    /**
     * Collects the PDF and invoice metadata for a DMS push. Text fields are trimmed to empty, a
     * missing state becomes UNKNOWN, and measurement numbers are deduplicated.
     */
    @Nonnull
    private InvoiceDMSBucket invoiceDMSBucket(@Nonnull @NonNull final Invoice invoice,
                                              @Nonnull @NonNull final Pair<String, byte[]> invoicePDF) {

        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // prepare invoice PDF
        final String originalFileName = invoicePDF.getLeft();
        final byte[] buffer = invoicePDF.getRight();

        // Prepare values
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final String invoiceName = StringUtils.trimToEmpty(invoice.getInvoiceName());
        final String invoiceAddressSuffix = StringUtils.trimToEmpty(invoice.getInvoiceAddressSuffix());
        final String debtorAccountNumber = StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
        final String invoiceNumber = StringUtils.trimToEmpty(invoice.getInvoiceNumber());
        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final LocalDate invoiceDate = invoice.getInvoiceDate();

        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal totalValueGross = invoice.getTotalValueGross();
        final BigDecimal vatValue = invoice.getVatValue();
        final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
        // The cost unit is built from the invoice and the configured stage-or-entity number
        // prefix.
        final String costUnit = InvoiceHelper.costUnitEnaio(invoice, stageOrEntityNumberPrefix);
        final String orderNumber = StringUtils.trimToEmpty(invoice.getOrderNumber());

        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<String> measurementNumbers = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber)
                .collect(ImmutableSet.toImmutableSet());

        // The order number and the order description are both passed through
        // stageHelperService.costUnit before export. The transformed order number fills two fields
        // of the bucket.
        final String oderNumberMod = this.stageHelperService.costUnit(orderNumber);
        final String orderDescriptionMod = this.stageHelperService.costUnit(StringUtils.trimToEmpty(invoice.getOrderDescription()));

        return InvoiceDMSBucket.of(invoiceType, originalFileName, buffer, invoiceName, invoiceAddressSuffix, debtorAccountNumber,
                invoiceNumber, invoiceState, invoiceDate, totalValueNet, vatValue, totalValueGross, costCenter, costUnit,
                oderNumberMod, measurementNumbers, oderNumberMod, orderDescriptionMod);
    }

    /**
     * Same values as the DMS bucket, except that the order number is passed unchanged, used for
     * two fields, and no order description is sent.
     */
    @Nonnull
    private InvoiceFileStoreBucket invoiceFileStoreBucket(@Nonnull @NonNull final Invoice invoice,
                                                          @Nonnull @NonNull final Pair<String, byte[]> invoicePDF) {

        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // prepare invoice PDF
        final String originalFileName = invoicePDF.getLeft();
        final byte[] buffer = invoicePDF.getRight();

        // Prepare values
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final String invoiceName = StringUtils.trimToEmpty(invoice.getInvoiceName());
        final String invoiceAddressSuffix = StringUtils.trimToEmpty(invoice.getInvoiceAddressSuffix());
        final String debtorAccountNumber = StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
        final String invoiceNumber = StringUtils.trimToEmpty(invoice.getInvoiceNumber());
        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final LocalDate invoiceDate = invoice.getInvoiceDate();

        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal totalValueGross = invoice.getTotalValueGross();
        final BigDecimal vatValue = invoice.getVatValue();
        final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
        final String costUnit = InvoiceHelper.costUnitEnaio(invoice, stageOrEntityNumberPrefix);
        final String orderNumber = StringUtils.trimToEmpty(invoice.getOrderNumber());

        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<String> measurementNumbers = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber)
                .collect(ImmutableSet.toImmutableSet());

        return InvoiceFileStoreBucket.of(invoiceType, originalFileName, buffer, invoiceName, invoiceAddressSuffix, debtorAccountNumber,
                invoiceNumber, invoiceState, invoiceDate, totalValueNet, vatValue, totalValueGross, costCenter, costUnit,
                orderNumber, measurementNumbers, orderNumber);
    }

    /**
     * Public print entry that takes the attachment IDs as a comma-separated string. The string is
     * parsed leniently by extractIds before the locked private print is called, so malformed
     * tokens are simply dropped.
     */
    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> print(final long id,
                                      final boolean optionPrint13bParagraph,
                                      final boolean optionPrintSubcontractorParagraph,
                                      final boolean optionPrintStromnetzParagraph,
                                      final boolean optionCumulativePrint,
                                      final boolean optionMeasurementPrint,
                                      @Nonnull @NonNull final String attachments,
                                      @Nonnull @NonNull final String additionalAttachments,
                                      @Nonnull @NonNull final String footerText,
                                      final boolean optionsPrintCumulativeMeasurements,
                                      final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                      final boolean optionAddendumPositionWording,
                                      @Nonnull @NonNull final String optionPrintInvoiceAttachmentIds) {

        final Iterable<Long> attachmentIDs = InvoiceRouteImpl.extractIds(optionPrintInvoiceAttachmentIds, INVOICE_ATTACHMENT_IDS_SPLITTER);

        return this.print(id,
                optionPrint13bParagraph,
                optionPrintSubcontractorParagraph,
                optionPrintStromnetzParagraph,
                optionCumulativePrint,
                optionMeasurementPrint,
                attachments,
                additionalAttachments,
                footerText,
                optionsPrintCumulativeMeasurements,
                optionMeasurementCumulativePrintConsiderRemarks,
                optionAddendumPositionWording,
                attachmentIDs);
    }

    /**
     * Records who printed the invoice and when, persists that with a change event, and then
     * renders the PDF. It runs under the class-wide lock and needs only read privilege, even
     * though it writes this print metadata.
     */
    @Nonnull
    private Pair<String, byte[]> print(final long id,
                                       final boolean optionPrint13bParagraph,
                                       final boolean optionPrintSubcontractorParagraph,
                                       final boolean optionPrintStromnetzParagraph,
                                       final boolean optionCumulativePrint,
                                       final boolean optionMeasurementPrint,
                                       @Nonnull @NonNull final String attachments,
                                       @Nonnull @NonNull final String additionalAttachments,
                                       @Nonnull @NonNull final String footerText,
                                       final boolean optionsPrintCumulativeMeasurements,
                                       final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                       final boolean optionAddendumPositionWording,
                                       @Nonnull @NonNull final Iterable<Long> optionPrintInvoiceAttachmentIds) {

        synchronized (InvoiceRouteImpl.class) {

            this.validateReadAccess();

            // set latest printing date
            final User authenticatedUser = this.userService.authenticatedUser();
            // An unknown ID fails after the privilege check, before any metadata is written.
            final Invoice invoice = this.handler.byIdFailing(id);
            invoice.setPrintedByUser(authenticatedUser);
            invoice.setPrintedOn(DateTimeHelper.now());
            // The metadata is persisted before rendering, so it is kept even if PDF generation
            // later throws.
            this.updateAndEmitMessage(invoice);

            // generate PDF
            return this.generateInvoice(invoice,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionMeasurementCumulativePrintConsiderRemarks,
                    optionAddendumPositionWording,
                    optionPrintInvoiceAttachmentIds);
        }
    }

    /**
     * Produces a ZIP holding the rendered PDF and the ZUGFeRD XML of the same invoice. Both
     * entries and the ZIP itself are named through message templates from the file date, the
     * invoice number and the invoice ID. Print metadata is persisted before anything is rendered.
     */
    @Override
    @Nonnull
    public Pair<String, byte[]> printAsZip(final long id,
                                           final boolean optionPrint13bParagraph,
                                           final boolean optionPrintSubcontractorParagraph,
                                           final boolean optionPrintStromnetzParagraph,
                                           final boolean optionCumulativePrint,
                                           final boolean optionMeasurementPrint,
                                           @Nonnull @NonNull final String attachments,
                                           @Nonnull @NonNull final String additionalAttachments,
                                           @Nonnull @NonNull final String footerText,
                                           final boolean optionsPrintCumulativeMeasurements,
                                           final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                           final boolean optionAddendumPositionWording,
                                           @Nonnull @NonNull final String optionPrintInvoiceAttachmentIds)
            throws IOException, SQLException {

        synchronized (InvoiceRouteImpl.class) {

            this.validateReadAccess();

            // set latest printing date
            final User authenticatedUser = this.userService.authenticatedUser();
            Invoice invoice = this.handler.byIdFailing(id);
            invoice.setPrintedByUser(authenticatedUser);
            invoice.setPrintedOn(DateTimeHelper.now());
            // The persisted instance supplies the invoice number used in the file names.
            final Invoice invoiceUpdated = this.updateAndEmitMessage(invoice);

            // get configuration company
            final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();

            // Attachment IDs are parsed leniently, as in the public print.
            final Iterable<Long> attachmentIds = InvoiceRouteImpl.extractIds(optionPrintInvoiceAttachmentIds, InvoiceRouteImpl.INVOICE_ATTACHMENT_IDS_SPLITTER);

            final Pair<String, byte[]> invoiceAsPDF = this.generateInvoice(invoice,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionMeasurementCumulativePrintConsiderRemarks,
                    optionAddendumPositionWording,
                    attachmentIds);

            // generate XML
            final byte[] invoiceAsXML = this.zugferdService.xml(configurationCompany, invoice);

            // generate zip
            final Long invoiceId = invoice.getId();
            // A missing invoice number becomes "" in the file names.
            final String invoiceNumber = StringUtils.trimToEmpty(invoiceUpdated.getInvoiceNumber());
            final String dateForFile = this.dateTimeHelperService.dateForFile();
            final String pdfFileName = this.messageService.get(EExportFileName.INVOICE_AS_PDF, dateForFile, invoiceNumber, invoiceId);
            final String xmlFileName = this.messageService.get(EExportFileName.INVOICE_AS_XML, dateForFile, invoiceNumber, invoiceId);
            final String zipFileName = this.messageService.get(EExportFileName.INVOICE_AS_ZIP, dateForFile, invoiceNumber, invoiceId);

            // The inner try closes the ZipOutputStream before toByteArray is called. Closing
            // writes the ZIP's central directory, without which the bytes would not form a
            // readable archive.
            try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                    final String invoiceName = invoiceAsPDF.getLeft();
                    final byte[] pdfAsByte = invoiceAsPDF.getRight();

                    // The entry names come from the message templates, not from the file name
                    // returned with the rendered PDF.
                    final ZipEntry pdfZipEntry = new ZipEntry(pdfFileName);
                    zipOut.putNextEntry(pdfZipEntry);
                    zipOut.write(pdfAsByte);

                    final ZipEntry xmlZipEntry = new ZipEntry(xmlFileName);
                    zipOut.putNextEntry(xmlZipEntry);
                    zipOut.write(invoiceAsXML);

                }

                final byte[] zipBuffer = bos.toByteArray();

                return Pair.of(zipFileName, zipBuffer);
            }
        }
    }

    /**
     * Bundles several invoices into one ZIP, each rendered with its stored print options. Print
     * metadata is written only after the whole archive has been built, so a rendering failure
     * leaves every invoice's metadata unchanged.
     */
    @Nonnull
    @Override
    @Transactional // returns byte[]
    public Pair<String, byte[]> printAsZIP(@NonNull final Iterable<Long> ids) throws IOException {

        // there may be one or more invoices requested
        this.validateReadAccess();
        // Duplicate IDs, if the handler returns the invoice twice, would produce two entries with
        // the same name.
        final Iterable<Invoice> invoices = handler.byIdsFailing(ids);

        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                for (final Invoice invoice : invoices) {

                    // what params shall we use for print?
                    final Pair<String, byte[]> printResult = generateInvoiceWithStoredParams(invoice);
                    final String fileName = printResult.getLeft();
                    final byte[] bytes = printResult.getRight();

                    // set fileName as Entry Name
                    final ZipEntry zipEntry = new ZipEntry(fileName);

                    // ZipOutputStream rejects a second entry with an existing name with a
                    // ZipException. Entry names must therefore differ, which holds as long as the
                    // generated file names differ per invoice.
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(bytes);
                }
            }

            // we've been writing BINARY
            final byte[] zipBuffer = bos.toByteArray();

            // store metadata
            final User authenticatedUser = userService.authenticatedUser();
            // Every invoice gets the same user, and a timestamp taken as each one is processed.
            invoices.forEach(invoice -> {
                invoice.setPrintedByUser(authenticatedUser);
                invoice.setPrintedOn(DateTimeHelper.now());
            });

            // All invoices are persisted in one handler call.
            handler.update(invoices, false);

            final String dateForFile = dateTimeHelperService.dateForFile();
            // The archive name depends only on the file date, so two exports on the same date
            // receive the same name.
            final String fileNameZIP = messageService.get(EExportFileName.INVOICES_AS_ZIP,
                                                          dateForFile);

            return Pair.of(fileNameZIP, zipBuffer);
        }
    }

    /**
     * Prints the invoice's measurements as a separate PDF and records who printed it and when.
     * Cumulative mode also covers the other invoices under the same quotation number.
     */
    @Nonnull
    @Override
    @Transactional // save-invoice-metadata
    public Pair<String, byte[]> printAllMeasurements(final long id,
                                                     final boolean optionCumulativePrint,
                                                     final boolean optionCumulativePrintConsiderRemarks) {

        final User authenticatedUser = userService.authenticatedUser();

        // fetch ENTITY
        final Invoice invoice = handler.byIdFailing(id);

        // save metadata about what user triggered the print and when
        invoice.setPrintedByUser(authenticatedUser);
        invoice.setPrintedOn(DateTimeHelper.now());

        // Persisted and announced before rendering, as in print.
        final Invoice invoiceUpdated = updateAndEmitMessage(invoice);

        return printAllMeasurements(invoiceUpdated, optionCumulativePrint, optionCumulativePrintConsiderRemarks);
    }

    /**
     * Renders the measurement PDF without writing anything. It is also used by generateInvoice for
     * the measurement pages merged into an invoice PDF.
     */
    private Pair<String, byte[]> printAllMeasurements(@NonNull final Invoice invoice,
                                                      final boolean optionCumulativePrint,
                                                      final boolean optionCumulativePrintConsiderRemarks) {

        final Quotation stage = invoice.getQuotation();

        final Iterable<Quotation> allQuotationsInInvoice;
        // Only cumulative mode loads the related stages. Otherwise an empty list is used and no
        // secondary invoices are queried.
        if (optionCumulativePrint) {
            allQuotationsInInvoice = stageHandler.allQuotationsByQuotationNumberFailing(stage);
        } else {
            allQuotationsInInvoice = ImmutableList.of();
        }

        final CumulativePrintBucket cumulativePrintBucket =
                this.secondaryInvoices(invoice,
                                       allQuotationsInInvoice,
                                       optionCumulativePrint,
                                       optionCumulativePrintConsiderRemarks);

        // let's see what company we are talking about...
        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();

        // print
        final MeasurementCumulativePrintInfo printInfo =
                measurementCumulativePrintMapper.printInfo(configurationCompany,
                                                           invoice,
                                                           cumulativePrintBucket);

        // best defaults
        final MeasurementCumulativePrintConfiguration printConfiguration =
                MeasurementCumulativePrintConfiguration.of(Color.BLACK,
                                                           ImmutableList.of(),
                                                           DateTimeHelper.today());

        // generate
        final byte[] bytes = measurementCumulativePrintService.generatePDF(printInfo,
                                                                           printConfiguration,
                                                                           EPrintFontSize.DEFAULT,
                                                                           configurationCompany);

        // these is enough, no need to print multifile/zip here
        final String invoiceNumber = invoice.getInvoiceNumber();
        // The file name combines the file date and the invoice number. The caller of
        // generateInvoice uses only the bytes.
        final String dateForFile = dateTimeHelperService.dateForFile();
        final String fileName = messageService.get(EExportFileName.INVOICE_MEASUREMENT, dateForFile, invoiceNumber);

        return Pair.of(fileName, bytes);
    }

    /**
     * Adds a correction position when the calculated net total differs from the expected PDF net
     * value by at most DEFAULT_MAX_VALUE_DIFF, then recalculates and saves. Example: expected
     * 1000.00 and calculated 998.63 give a difference of 1.37, so 137 units at 0.01 are added. A
     * difference of -0.50 adds -50 units. Without an expected value the difference is zero and
     * nothing is added, but the invoice is still recalculated and saved.
     */
    @Nonnull
    @Override
    @Transactional
    public InvoiceCommon fixDifference(final long id) {

        this.validateWriteAccess();

        // fetch ENTITY
        final Invoice invoice = handler.byIdFailing(id);

        // assert valid diff
        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        // A missing expected value falls back to the current total, so the difference becomes
        // zero.
        final BigDecimal expectedTotalValueNet = MoreObjects.firstNonNull(invoice.getExpectedPDFValueOverallNet(), totalValueNet);

        final BigDecimal difference = expectedTotalValueNet.subtract(totalValueNet);

        // The size of the difference is compared, not its sign, so both overcharges and
        // undercharges up to 2.00 are accepted.
        final int diffPrice = difference.abs().compareTo(DEFAULT_MAX_VALUE_DIFF);

        if( diffPrice > 0) {
            throw new BusinessRuleValidationException(String.format("Differenz > %s EUR, keine Position eingefügt",
                                                                    BigDecimalHelper.asString(DEFAULT_MAX_VALUE_DIFF)),
                                                      ImmutableList.of());
        }

        // At zero difference no position is added, but the recalculation and save below still run.
        if (difference.compareTo(BigDecimal.ZERO) != 0) {
            // create and append one (additional) unit invoice position we can further use for calculation (add or subtract)
            final BigDecimal amountNeeded = difference
                    .divide(DEFAULT_FIX_POSITION_VALUE);

            // The position is named in German, with "Stck" as its unit and a material factor of 1.
            // Both the material and the regular unit price are set to 0.01.
            final InvoicePosition unitInvoicePosition = entityFactory.invoicePosition();
            unitInvoicePosition.setInvoicePositionType(EInvoicePositionType.CUSTOM);
            // Dividing by 0.01 always gives an exact result, so divide needs no rounding mode here
            // and cannot throw for a non-terminating quotient.
            unitInvoicePosition.setAmount(amountNeeded);
            unitInvoicePosition.setProduct(BigDecimal.ONE);
            unitInvoicePosition.setPositionNumber("KORREKTUR.POS");
            unitInvoicePosition.setShortText("Korrekturposition");
            unitInvoicePosition.setRemarks("");

            unitInvoicePosition.setUnit("Stck");
            unitInvoicePosition.setMaterialSellingPricePerUnit(DEFAULT_FIX_POSITION_VALUE);
            unitInvoicePosition.setMaterialFactor(BigDecimal.ONE);
            unitInvoicePosition.setPricePerUnit(DEFAULT_FIX_POSITION_VALUE);

            // append this thing to the invoice BUT prior persist
            if (null == invoice.getInvoicePositions()) {
                invoice.setInvoicePositions(Sets.newHashSet());
            }

            // The position is linked to the invoice on both sides, so saving the invoice can reach
            // it.
            final Set<InvoicePosition> invoicePositions = invoice.getInvoicePositions();
            unitInvoicePosition.setInvoice(invoice);

            // used as object reference only and NOT persisted yet
            invoicePositions.add(unitInvoicePosition);
        }

        // calculate
        final Iterable<Invoice> cumulativeInvoices = this.cumulativeInvoices(invoice);
        // Recalculated with the cumulative invoices, so the totals include the correction position
        // before the invoice is saved.
        invoiceCalculators.standard().calculateAndApply(invoice, cumulativeInvoices, false);

        // persist ENTITY
        final Invoice invoiceUpdated = handler.update(invoice);

        // map
        final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(invoiceUpdated);
        return mapper.map(invoiceUpdated, closedInvoiceFN);
    }

    /**
     * Exports invoices in the ER2 format. It fails with a not-found error listing the missing IDs
     * if any requested invoice does not exist. It then records the export user and time on every
     * invoice, persists them, and packs the generated outputs into one ZIP whose entries are named
     * by output type.
     */
    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> exportToER2AsZIP(@NonNull final Set<Long> invoiceIdsRequested) throws IOException {

        this.validateReadAccess();

        // pratical information
        final User authenticatedUser = userService.authenticatedUser();

        // let's generate (different files or one zip?)
        // there may be one or more invoices requested
        final Iterable<Invoice> invoices = handler.allByIds(invoiceIdsRequested);

        // but what was found?
        final ImmutableSet<Long> invoiceIdsExisting = Streams
                .stream(invoices)
                .map(Invoice::getId)
                .collect(ImmutableSet.toImmutableSet());

        // were there missing requested ID, if so -> 404
        final Set<Long> invoiceIdsMissing = Sets.difference(ImmutableSet.copyOf(invoiceIdsRequested), invoiceIdsExisting);

        // All requested IDs must exist. Example: requesting 4, 5 and 9 when 9 is missing throws
        // with the value "9" before anything is generated or written.
        if (!invoiceIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(invoiceIdsMissing);

            // 404
            throw ResourceNotFoundException
                    .of(Invoice.class.getSimpleName(),
                        FieldNamesFactory.simpleFieldName(EField.ID),
                        idsMissingMsg);
        }

        // The ER2 outputs are generated before the export metadata is stored, so a generation
        // failure leaves the invoices unchanged.
        final Iterable<ER2InvoiceOutputBucket> invoiceOutputBuckets = er2Route.generate(invoices);

        // store metadata
        invoices.forEach(invoice -> {
            invoice.setEr2ExportedBy(authenticatedUser);
            invoice.setEr2ExportedOn(DateTimeHelper.now());
        });

        // store
        handler.update(invoices);


        // All file names use the same file date.
        final String dateForFile = dateTimeHelperService.dateForFile();

        final String fileNameER2Normal = messageService.get(EExportFileName.INVOICES_AS_ER2_NORMAL,
                                                            dateForFile);

        final String fileNameER2CompanyGroup = messageService.get(EExportFileName.INVOICES_AS_ER2_COMPANY_GROUP,
                                                                  dateForFile);

        final String fileNameER2AsZip = messageService.get(EExportFileName.INVOICES_AS_ZIP_ER2,
                                                           dateForFile);

        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                // Each bucket becomes one entry.
                for (final ER2InvoiceOutputBucket invoiceOutputBucket : invoiceOutputBuckets) {
                    final EER2OutputType outputType = invoiceOutputBucket.getOutputType();
                    final byte[] buffer = invoiceOutputBucket.getBuffer();

                    // Every non-NORMAL output is named as the company-group file. Two buckets of
                    // the same type would share one entry name, and ZipOutputStream would reject
                    // the second with a ZipException.
                    final String fileName = outputType == EER2OutputType.NORMAL ? fileNameER2Normal : fileNameER2CompanyGroup;

                    // set fileName as Entry Name
                    final ZipEntry zipEntry = new ZipEntry(fileName);

                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(buffer);
                }
            }

            // we've been writing BINARY
            final byte[] zipBuffer = bos.toByteArray();

            return Pair.of(fileNameER2AsZip, zipBuffer);
        }
    }

    /**
     * Builds an XLSX detail list for the given invoices. Each row is paired with the summed net
     * value of the invoices it has closed; the pairs are mapped to rows and written into a
     * streaming workbook labelled "Tagesabschluss".
     */
    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> exportToXLS(@NonNull final Set<Long> invoiceIds) throws IOException {

        this.validateReadAccess();

        // let's generate some stuff...
        final Iterable<Invoice> invoices = handler.allByIds(invoiceIds);

        // Pairs each invoice with its closed invoices' summed net value, in the order the handler
        // returned the invoices.
        final ImmutableList.Builder<Pair<Invoice, BigDecimal>> invoicePairBuilder = ImmutableList.builder();

        // also sum up the closing invoices of every invoice processed
        for (final Invoice invoice : invoices) {

            final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(),
                                                                               ImmutableSet.of());

            // For example, an invoice that closed two invoices with net values 100 and 250 is
            // paired with 350. An invoice with none is paired with zero.
            if (!Iterables.isEmpty(closingInvoices)) {
                final BigDecimal totalValueNetClosingInvoices =
                        Streams.stream(closingInvoices)
                               .map(Invoice::getTotalValueNet)
                               .reduce(BigDecimal.ZERO, BigDecimal::add);

                invoicePairBuilder.add(Pair.of(invoice, totalValueNetClosingInvoices));
            } else {
                invoicePairBuilder.add(Pair.of(invoice, BigDecimal.ZERO));
            }
        }

        final Iterable<Pair<Invoice, BigDecimal>> invoicePairs = invoicePairBuilder.build();
        final Iterable<DailySaleOutInvoice> dailySaleOutInvoices = mapper.mapXLS(invoicePairs);

        try (final SXSSFWorkbook workbook = endOfDayXlsService.detailXLS(dailySaleOutInvoices,
                                                                         "Tagesabschluss")) {
            // The workbook is written to memory and closed by the try-with-resources block.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            workbook.write(byteArrayOutputStream);

            final byte[] bytes = byteArrayOutputStream.toByteArray();

            final String dateForFile = dateTimeHelperService.dateForFile();
            final String fileName =
                    messageService.get(EExportFileName.INVOICES_AS_XLSX,
                                       dateForFile);

            return Pair.of(fileName, bytes);
        }
    }

    /**
     * Lists the invoices that can be closed by a partial final or final invoice. This covers the
     * stage's free closing candidates plus any already-selected IDs, with the selected ones
     * marked. Any other current type gets an empty list.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public ClosingInvoiceListCommon closingList(@NonNull final Long filterStageId,
                                                @NonNull final String currentInvoiceTypeCandidate,
                                                @NonNull final String currentClosingInvoicesIdsCandidate) {

        this.validateReadAccess();

        // An unknown type candidate fails instead of falling back to an empty list.
        final EInvoiceType invoiceType = EInvoiceType.lookupFailing(currentInvoiceTypeCandidate);

        if (ALLOWED_CLOSING_INVOICE_TYPES.contains(invoiceType)) {
            // Selected IDs are parsed leniently. Duplicates and tokens without digits disappear,
            // for example "3, x, 3" becomes {3}.
            final Iterable<Long> selectedIds = extractIds(currentClosingInvoicesIdsCandidate,
                                                          CLOSING_INVOICE_IDS_SPLITTER);

            final Iterable<Quotation> quotations =
                    stageHandler.allByIds(ImmutableSet.of(filterStageId));


            // Marks exactly the currently selected IDs as closed in the response.
            final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(selectedIds);

            // case 1: free closing invoices attached to such stage
            final Iterable<Invoice> availableClosingInvoices = handler.closingInvoices(quotations);

            // case 2: the ones which are already attached (if ID or IDs) can be refetched and added to others
            final Iterable<Invoice> currentSelectedClosingInvoices = !Iterables.isEmpty(selectedIds) ?
                    handler.byIdsFailing(selectedIds) :
                    ImmutableList.of();

            // case 3: THEN MERGE THEM
            final Iterable<Invoice> allClosingInvoices = Iterables.concat(availableClosingInvoices, currentSelectedClosingInvoices);

            // The free candidates and the already-selected invoices are concatenated without
            // removing duplicates.
            return mapper.mapClosingInvoice(allClosingInvoices, closedInvoiceFN);
        }

        return ClosingInvoiceListCommon.empty();
    }

    /**
     * Scheduled batch push to the DMS. Each enabled target handles at most
     * INVOICE_DMS_STORE__PUSH_SIZE not-yet-exported invoices, so a large backlog is worked off
     * over many calls. Outcomes are recorded per invoice in its export state, and the method
     * always returns true.
     */
    @Override
    @Transactional // pushToDMS
    public boolean pushToDMS() {

        // only when enaio itself is enabled
        final boolean enaioEnabled = enaioConfig.isEnabled();
        // The main push and the company-group copy are switched on independently and use separate
        // export states.
        if (enaioEnabled) {
            // not yet pushed
            final Iterable<Invoice> invoicesNotPushed = handler.notExportedToDMS(DMS_PUSH__INVOICE_STATES,
                                                                                 DMS_PUSH__INVOICE_TYPES,
                                                                                 INVOICE_DMS_STORE__PUSH_SIZE);

            for (final Invoice invoice : invoicesNotPushed) {
                this.pushToDMS(invoice);
            }
        }

        // copy for the company group
        final boolean companyGroupCopyEnabled = enaioConfig.isCompanyGroupCopyEnabled();
        // The company-group copy is selected and pushed independently of the main DMS switch.
        if (companyGroupCopyEnabled) {
            // not yet pushed
            final Iterable<Invoice> invoicesNotPushed = handler.notExportedToDMSCompanyGroup(DMS_PUSH__INVOICE_STATES,
                                                                                            DMS_PUSH__INVOICE_TYPES,
                                                                                            INVOICE_DMS_STORE__PUSH_SIZE);

            for (final Invoice invoice : invoicesNotPushed) {
                this.pushToDMSCompanyGroup(invoice);
            }
        }

        return true;
    }

    /**
     * Scheduled batch push to the file store. The enable switch is checked per invoice inside
     * pushToStore, so while it is off each selected invoice is simply patched to NOT_EXPORTED.
     * Always returns true.
     */
    @Override
    @Transactional
    public boolean pushToStore() {

        // not yet pushed
        final Iterable<Invoice> invoicesNotPushed = handler.notExportedToStore(STORE_PUSH__INVOICE_STATES,
                                                                               STORE_PUSH__INVOICE_TYPES,
                                                                               INVOICE_DMS_STORE__PUSH_SIZE);

        for (final Invoice invoice : invoicesNotPushed) {
            this.pushToStore(invoice);
        }

        return true;
    }


    /**
     * Builds the update bucket for an invoice from a user provided request
     *
     * @param invoice       invoice entity
     * @param stage         related stage
     * @param updateRequest the update
     *
     * @return never-null update bucket
     */
    private @Nonnull
    InvoiceUpdateBucket updateBucket(@NonNull final Invoice invoice, @NonNull final Quotation stage, @NonNull final InvoiceUpdateRequest updateRequest) {
        // Resolves every ID in the request to an entity, with optional references staying null
        // when not given, and works out how the invoice-measurement rows change. Existing rows are
        // kept for measurements still requested, new rows are created for added ones, and removed
        // ones go into measurementsToRemove. Example: existing {A, B} and requested {B, C} keep
        // B's row, add a row for C, and put A in measurementsToRemove.
        final String invoiceTypeCandidate = StringUtils.trimToEmpty(updateRequest.getInvoiceType());
        final EInvoiceType invoiceType = EInvoiceType.lookupFailing(invoiceTypeCandidate);
        final Long primaryResponsibleUserId = updateRequest.getPrimaryResponsibleUserId();
        // Each optional reference is looked up only when its ID is present, and an unknown ID
        // fails the whole update.
        final User primaryResponsibleUser = (null != primaryResponsibleUserId) ? this.userHandler.byIdFailing(primaryResponsibleUserId) : null;
        final Long assignedSquadId = updateRequest.getAssignedSquadId();
        final User assignedSquad = (null != assignedSquadId) ? this.userHandler.byIdFailing(assignedSquadId) : null;
        final Long invoiceAddressId = updateRequest.getInvoiceAddressId();
        final Long invoiceRefAddressId = updateRequest.getInvoiceRefAddressId();
        final Address invoiceAddress = (null != invoiceAddressId) ? this.addressHandler.byIdFailing(invoiceAddressId) : null;
        final Address invoiceRefAddress = (null != invoiceRefAddressId) ? this.addressHandler.byIdFailing(invoiceRefAddressId) : null;
        final Long financeTaxKeyId = updateRequest.getFinanceTaxKeyId();
        final TaxKey taxKey = (null != financeTaxKeyId) ? this.taxKeyHandler.byIdFailing(financeTaxKeyId) : null;
        final Iterable<Long> measurementIds = updateRequest.getMeasurementIds();
        // Copied so the measurements can be iterated several times below.
        final Iterable<Measurement> measurements = ImmutableList.copyOf(this.measurementHandler.byIdsFailing(measurementIds));
        // Missing closing invoice IDs count as none, so the merge unlinks every previously closed
        // invoice unless it is listed again.
        final Iterable<Long> closingInvoiceIds = MoreObjects.firstNonNull(updateRequest.getClosingInvoiceIds(), ImmutableList.of());
        final Iterable<Invoice> closingInvoices = ImmutableList.copyOf(this.handler.byIdsFailing(closingInvoiceIds));
        // Existing attachments are passed through as they are. This request cannot add or remove
        // them.
        final Iterable<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), Sets.newHashSet());

        // invoice measurements
        final Iterable<InvoiceMeasurement> invoiceMeasurementsExisting = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableList.of());

        final Set<Measurement> measurementsNeeded = ImmutableSet.copyOf(measurements);
        final Set<Measurement> measurementsKnown = ImmutableSet.copyOf(InvoiceHelper.measurements(invoiceMeasurementsExisting));
        // Guava's uniqueIndex throws if two rows share one measurement or if a row has a null
        // measurement.
        final Map<Measurement, InvoiceMeasurement> invoiceMeasurementKnownByMeasurement = Maps.uniqueIndex(invoiceMeasurementsExisting, InvoiceMeasurement::getMeasurement);
        // Both differences are live views over immutable sets, so they stay stable after being
        // handed to the bucket.
        final Sets.SetView<Measurement> measurementsToAdd = Sets.difference(measurementsNeeded, measurementsKnown);
        final Sets.SetView<Measurement> measurementsToRemove = Sets.difference(measurementsKnown, measurementsNeeded);

        // Kept rows come first, then the new rows, and the ImmutableSet preserves this order.
        final ImmutableSet.Builder<InvoiceMeasurement> invoiceMeasurementBuilder = ImmutableSet.builder();
        measurementsKnown
                .stream()
                .filter(item -> !measurementsToRemove.contains(item))
                .forEach(item -> {
                    final InvoiceMeasurement element = invoiceMeasurementKnownByMeasurement.get(item);
                    if (null != element) {
                        invoiceMeasurementBuilder.add(element);
                    }
                });
        // Each new row is linked to the invoice and the measurement before the mapper merges it.
        measurementsToAdd.forEach(item -> {
            final InvoiceMeasurement invoiceMeasurement = this.entityFactory.invoiceMeasurement();
            invoiceMeasurement.setMeasurement(item);
            invoiceMeasurement.setInvoice(invoice);
            invoiceMeasurementBuilder.add(invoiceMeasurement);
        });
        final ImmutableSet<InvoiceMeasurement> invoiceMeasurements = invoiceMeasurementBuilder.build();

        // The stage's addendum discounts later supply each position's discount.
        final Iterable<AddendumDiscount> addendumDiscounts = this.stageHandler.allStageDiscounts(stage);

        final Iterable<InvoiceSupplementUpdateBucket> invoiceSupplements = this.invoiceSupplementBuckets(updateRequest);

        // The invoice is passed twice, as the existing entity and as the merge target.
        return InvoiceUpdateBucket.of(updateRequest,
                                      invoice, invoice, stage, primaryResponsibleUser, assignedSquad, invoiceType, invoiceAddress, invoiceRefAddress,
                                      taxKey, measurements, measurementsToAdd, measurementsToRemove, invoiceMeasurements, closingInvoices, invoiceAttachments,
                                      addendumDiscounts, invoiceSupplements);
    }

    private @Nonnull
    Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementBuckets(@NonNull final InvoiceUpdateRequest updateRequest) {
        // Each supplement item becomes a bucket keyed by its own ID, and a null list becomes
        // empty.
        final List<InvoiceSupplementUpdateItem> invoiceSupplements = MoreObjects.firstNonNull(updateRequest.getInvoiceSupplements(), ImmutableList.of());
        return invoiceSupplements.stream()
                                 .map(item -> InvoiceSupplementUpdateBucket.of(item.getId(), item))
                                 .collect(ImmutableList.toImmutableList());
    }

    private @Nonnull
    InvoicePositionsUpdateBucket positionUpdateBuckets(@NonNull final InvoiceUpdateBucket updateBucket,
                                                       @NonNull final Map<InvoicePositionUpdateItem, MeasurementPosition> updateItemMeasurementPositionMap,
                                                       @NonNull final List<InvoicePositionUpdateItem> updateItems
    ) {
        // Splits the request items into custom-position buckets and measurement-position buckets
        // grouped by measurement. Every existing position ID referenced must belong to the
        // invoice, and every measurement position ID must belong to one of its measurements;
        // otherwise a not-found error lists the missing IDs. Measurement items pointing to a
        // measurement not on the invoice are dropped silently.
        final Invoice invoice = updateBucket.getEntity();
        final Iterable<InvoicePosition> invoicePositionsCustom = MoreObjects.firstNonNull(invoice.getInvoicePositions(), ImmutableSet.of());
        // Guava's uniqueIndex throws if two stored positions share an ID or if a position has no
        // ID yet.
        final Map<Long, InvoicePosition> invoicePositionsCustomById = Maps.uniqueIndex(invoicePositionsCustom, InvoicePosition::getId);
        final Iterable<AddendumDiscount> addendumDiscounts = updateBucket.getAddendumDiscounts();
        // Discounts are keyed by addendum number for the lookup below.
        final Map<Long, BigDecimal> addendumDiscountsByAddendumNumber = MapsHelper
                .mapKeyAndValue(addendumDiscounts,
                                AddendumDiscount::getAddendumNumber,
                                QuotationHelper::discount);
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(updateBucket.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);
        // Only the measurements of the bucket's rows count, so a request cannot refer to the
        // positions of other measurements.
        final Map<Long, Measurement> measurementsById = Maps.uniqueIndex(measurements, Measurement::getId);
        final List<MeasurementPosition> measurementPositions = Streams.stream(measurements)
                                                                      .filter(item -> null != item.getMeasurementPositions())
                                                                      .flatMap(item -> item.getMeasurementPositions().stream())
                                                                      .collect(Collectors.toList());
        final Map<Long, MeasurementPosition> measurementPositionsById = Maps.uniqueIndex(measurementPositions, MeasurementPosition::getId);
        // Both custom and measurement items are checked against the invoice's stored position IDs.
        // Items without an ID are new and skip this check.
        final Set<Long> invoicePositionIdsRequired = ImmutableSet.copyOf(updateItems.stream()
                                                                                    .map(InvoicePositionUpdateItem::getId)
                                                                                    .filter(Objects::nonNull)
                                                                                    .iterator());
        final Set<Long> invoicePositionIdsExisting = invoicePositionsCustomById.keySet();
        // Example: items with IDs 5 and 8 on an invoice whose stored positions are 5 and 6 fail,
        // naming 8.
        final Sets.SetView<Long> invoicePositionCustomIdsNotPresent = Sets.difference(invoicePositionIdsRequired, invoicePositionIdsExisting);
        if (!invoicePositionCustomIdsNotPresent.isEmpty()) {
            final String positionIds = POSITION_ID_ERROR_MSG_JOINER.join(invoicePositionCustomIdsNotPresent);
            throw ResourceNotFoundException.of(InvoicePosition.class.getSimpleName(),
                                               FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_POSITION), FieldNamesFactory.simpleFieldName(EField.ID)),
                                               positionIds);
        }
        // Only measurement items naming an existing measurement position are checked here. Items
        // without one request a new position.
        final Set<Long> measurementPositionIdsRequired = ImmutableSet.copyOf(updateItems.stream()
                                                                                        .filter(item -> item instanceof InvoicePositionMeasurementUpdateItem)
                                                                                        .map(item -> (InvoicePositionMeasurementUpdateItem) item)
                                                                                        .map(InvoicePositionMeasurementUpdateItem::getMeasurementPositionId)
                                                                                        .filter(Objects::nonNull)
                                                                                        .iterator());
        final Set<Long> measurementPositionIdsExisting = measurementPositionsById.keySet();
        final Sets.SetView<Long> measurementPositionIdsNotPresent = Sets.difference(measurementPositionIdsRequired, measurementPositionIdsExisting);
        if (!measurementPositionIdsNotPresent.isEmpty()) {
            final String positionIds = POSITION_ID_ERROR_MSG_JOINER.join(measurementPositionIdsNotPresent);
            throw ResourceNotFoundException.of(MeasurementPosition.class.getSimpleName(),
                                               FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_POSITIONS), FieldNamesFactory.simpleFieldName(EField.ID)),
                                               positionIds);
        }

        final ImmutableMultimap.Builder<Measurement, InvoicePositionUpdateBucket> measurementUpdateBucketsBuilder = ImmutableMultimap.builder();
        final ImmutableList.Builder<InvoicePositionUpdateBucket> invoicePositionMeasurementUpdateBucketBuilder = ImmutableList.builder();

        // Items of any other subtype produce no bucket.
        for (final InvoicePositionUpdateItem updateItem : updateItems) {
            final Long id = updateItem.getId();
            InvoicePositionUpdateBucket invoicePositionUpdateBucket;
            if (updateItem instanceof InvoicePositionMeasurementUpdateItem) {
                final InvoicePositionMeasurementUpdateItem invoicePositionMeasurementUpdateItem = (InvoicePositionMeasurementUpdateItem) updateItem;
                final Long measurementId = invoicePositionMeasurementUpdateItem.getMeasurementId();
                // An unknown measurement ID yields null, and the item is skipped without an error.
                final Measurement measurement = measurementsById.get(measurementId);
                if (null != measurement) {
                    final Long measurementPositionId = invoicePositionMeasurementUpdateItem.getMeasurementPositionId();
                    final boolean createMeasurementPosition = (null == measurementPositionId);
                    final MeasurementPosition measurementPosition;
                    // A new position reuses the persisted instance from
                    // createMissingMeasurementPositions when the map has one. Otherwise it is a
                    // fresh entity, as in the preliminary pass.
                    if (createMeasurementPosition) {
                        measurementPosition = updateItemMeasurementPositionMap.containsKey(updateItem)
                                              ? updateItemMeasurementPositionMap.get(updateItem)
                                              : this.entityFactory.measurementPosition();
                        // New positions always start at addendum 0, which also sets the discount
                        // looked up below.
                        measurementPosition.setAddendumNumber(0L);
                    } else {
                        measurementPosition = measurementPositionsById.get(measurementPositionId);
                    }
                    // The addendum number comes from the position itself, and a number with no
                    // stage discount gets a zero discount.
                    final Long addendumNumber = MeasurementHelper.addendumNumber(measurementPosition, false);
                    final BigDecimal discount = addendumDiscountsByAddendumNumber.getOrDefault(addendumNumber, BigDecimal.ZERO);
                    invoicePositionUpdateBucket = InvoicePositionUpdateBucket.of(id, EInvoicePositionType.MEASUREMENT_POSITION, measurementPosition,
                                                                                 invoicePositionMeasurementUpdateItem, createMeasurementPosition, addendumNumber, discount);
                    measurementUpdateBucketsBuilder.put(measurement, invoicePositionUpdateBucket);
                }
            } else if (updateItem instanceof InvoicePositionCustomUpdateItem) {
                // Custom positions carry no measurement position, addendum or discount.
                final InvoicePositionCustomUpdateItem invoicePositionCustomUpdateItem = (InvoicePositionCustomUpdateItem) updateItem;
                invoicePositionUpdateBucket = InvoicePositionUpdateBucket.of(id, EInvoicePositionType.CUSTOM, null, invoicePositionCustomUpdateItem, false, null, BigDecimal.ZERO);
                invoicePositionMeasurementUpdateBucketBuilder.add(invoicePositionUpdateBucket);
            }
        }
        // The builder's name says measurement, but it holds only the custom-position buckets.
        final ImmutableList<InvoicePositionUpdateBucket> customPositionUpdateBuckets = invoicePositionMeasurementUpdateBucketBuilder.build();

        final ImmutableMultimap<Measurement, InvoicePositionUpdateBucket> measurementUpdateBuckets = measurementUpdateBucketsBuilder.build();

        return InvoicePositionsUpdateBucket.of(invoice, customPositionUpdateBuckets, measurementUpdateBuckets);
    }

    /**
     * Persists first and then publishes, so listeners receive the saved instance with IDs and
     * versions assigned.
     */
    private @Nonnull
    Invoice updateAndEmitMessage(@NonNull final Invoice entity) {
        final Invoice itemUpdated = this.handler.update(entity);
        this.applicationEventPublisher.publishEvent(InvoiceChangeMessage.of(this, itemUpdated));
        return itemUpdated;
    }

    /**
     * Renders the invoice with the print options stored on it, as the DMS and file-store pushes
     * and the bulk ZIP need. Missing flags count as false, missing texts as "", and only
     * attachments whose print flag is TRUE are included.
     */
    private @Nonnull
    Pair<String, byte[]> generateInvoiceWithStoredParams(@NonNull final Invoice invoice) {
        final Boolean optionPrint13bParagraph = MoreObjects.firstNonNull(invoice.getOptionPrint13bParagraph(), false);
        final Boolean optionPrintSubcontractorParagraph = MoreObjects.firstNonNull(invoice.getOptionPrintSubcontractorParagraph(), false);
        final Boolean optionPrintStromnetzParagraph = MoreObjects.firstNonNull(invoice.getOptionPrintStromnetzParagraph(), false);
        final Boolean optionCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionCumulativePrint(), false);
        final Boolean optionMeasurementPrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementPrint(), false);
        final Boolean optionMeasurementCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementCumulativePrint(), false);
        final Boolean optionMeasurementCumulativePrintConsiderRemarks = MoreObjects.firstNonNull(invoice.getOptionMeasurementCumulativePrintConsiderRemarks(), false);
        final Boolean optionIgnoreAddendum = MoreObjects.firstNonNull(invoice.getOptionIgnoreAddendum(), false);
        final String attachments = StringUtils.trimToEmpty(invoice.getAttachments());
        final String additionalAttachments = StringUtils.trimToEmpty(invoice.getAdditionalAttachments());
        final String footerText = StringUtils.trimToEmpty(invoice.getFooterText());
        final Set<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.of());
        // The ID set is taken from the attachments' own print flags, which the accounting callback
        // sets from the request.
        final ImmutableSet<Long> attachmentIds = invoiceAttachments
                .stream()
                .filter(item -> Boolean.TRUE == item.getOptionPrint())
                .map(InvoiceAttachment::getId)
                .collect(ImmutableSet.toImmutableSet());

        return this.generateInvoice(invoice, optionPrint13bParagraph, optionPrintSubcontractorParagraph, optionPrintStromnetzParagraph, optionCumulativePrint,
                                    optionMeasurementPrint, attachments, additionalAttachments, footerText,
                                    optionMeasurementCumulativePrint, optionMeasurementCumulativePrintConsiderRemarks, optionIgnoreAddendum,
                                    attachmentIds);
    }

    /**
     * Renders the invoice PDF and appends, in this order, the plain measurement print, the
     * cumulative measurement print and the selected attachments. The parts are merged into one
     * document titled with the file name and the accounting user's name, and ZUGFeRD data is
     * embedded in the result. SQL and IO failures during merging or embedding become a
     * PDFGenerationException.
     */
    @Nonnull
    private Pair<String, byte[]> generateInvoice(@NonNull final Invoice invoice,
                                                 final boolean optionPrint13bParagraph,
                                                 final boolean optionPrintSubcontractorParagraph,
                                                 final boolean optionPrintStromnetzParagraph,
                                                 final boolean optionCumulativePrint, final boolean optionMeasurementPrint,
                                                 @NonNull final String optionAttachments, @NonNull final String optionAdditionalAttachments,
                                                 @NonNull final String footerText, final boolean optionsPrintCumulativeMeasurements, final boolean optionsPrintCumulativeMeasurementsConsiderRemarks,
                                                 final boolean optionIgnoreAddendum,
                                                 @NonNull final Iterable<Long> attachmentIds) {
        // Unboxing assumes an invoice that has already been persisted.
        final long invoiceId = invoice.getId();

        final EInvoiceType invoiceType = invoice.getInvoiceType();
        // Cumulative printing takes effect only for partial, partial final and final invoices. For
        // other types the flag is dropped and an empty bucket is used.
        final boolean safeOptionCumulativePrint = optionCumulativePrint && Iterables.contains(CUMULATIVE_INVOICE_TYPES, invoiceType);
        final Quotation stage = invoice.getQuotation();
        // The related stages are loaded only when cumulative printing applies.
        final Iterable<Quotation> allQuotationsInInvoice = safeOptionCumulativePrint ? this.stageHandler.allQuotationsByQuotationNumberFailing(stage) : ImmutableList.of();
        final CumulativePrintBucket cumulativePrintBucket = safeOptionCumulativePrint ? secondaryInvoices(invoice, allQuotationsInInvoice, optionCumulativePrint, optionsPrintCumulativeMeasurementsConsiderRemarks) : CumulativePrintBucket.empty();

        final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();
        final InvoicePrintInfo printInfo = this.invoicePrintMapper.invoicePrintInfo(configurationCompany, invoice, cumulativePrintBucket, optionPrint13bParagraph, optionPrintSubcontractorParagraph, optionPrintStromnetzParagraph, optionMeasurementPrint, optionAttachments, optionAdditionalAttachments, footerText, optionsPrintCumulativeMeasurements, optionIgnoreAddendum);
        // Every invoice is printed in black with no extra entries and dated today.
        final InvoicePrintConfiguration printConfiguration = InvoicePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] invoicePDF = this.invoicePrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final List<byte[]> measurementDocuments = Lists.newArrayList();
        // Measurement pages are rendered without cumulative mode.
        if (optionMeasurementPrint) {
            final byte[] measurementPDF = printAllMeasurements(invoice, false, false).getRight();
            measurementDocuments.add(measurementPDF);
        }
        // The cumulative measurement print covers the related invoices and honours the remarks
        // option.
        if (optionsPrintCumulativeMeasurements) {
            final byte[] measurementPDF = printAllMeasurements(invoice, true, optionsPrintCumulativeMeasurementsConsiderRemarks).getRight();
            measurementDocuments.add(measurementPDF);
        }

        // Attachment order follows the iteration order of the invoice's attachment set, not the
        // order of attachmentIds.
        final List<byte[]> otherAttachmentDocuments = determineAttachments(invoice, attachmentIds);

        final String invoiceNumber = invoice.getInvoiceNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        // The file name combines the file date, the invoice number and the invoice ID.
        final String fileName = this.messageService.get(EExportFileName.INVOICE_AS_PDF, dateForFile, invoiceNumber, invoiceId);

        try {
            final List<byte[]> documentsToMerge = Lists.newArrayList();
            documentsToMerge.add(invoicePDF);
            documentsToMerge.addAll(measurementDocuments);
            documentsToMerge.addAll(otherAttachmentDocuments);
            final User user = invoice.getAccountedByUser();
            final String fullName = null != user ? StringUtils.trimToEmpty(user.getFullName()) : "";
            // The parts are copied into an ImmutableSet, which keeps insertion order. Byte arrays
            // compare by identity, so two parts with equal content stay separate.
            final byte[] mergedBuffer = this.pdfHelperService.merge(fileName, fileName, fullName, ImmutableSet.copyOf(documentsToMerge));

            // inject the ZUGFeRD data into the merged PDF
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mergedBuffer);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // ZUGFeRD is embedded after merging, so the data sits in the final combined document.
            this.zugferdService.inject(byteArrayInputStream, byteArrayOutputStream, configurationCompany, invoice);
            final byte[] zugferdBuffer = byteArrayOutputStream.toByteArray();

            return Pair.of(fileName, zugferdBuffer);
        }
        catch (final SQLException | IOException e) {
            throw new PDFGenerationException(String.format("Could not merge Invoice and Measurements: %s", e.getMessage()));
        }
    }

    /**
     * Bundles the cumulative print inputs. When cumulative printing is off, no secondary invoices
     * are queried and an empty list is used.
     */
    @Nonnull
    private CumulativePrintBucket secondaryInvoices(@NonNull final Invoice primaryInvoice, @NonNull final Iterable<Quotation> allQuotationsInInvoice, final boolean optionCumulativePrint, final boolean optionCumulativePrintConsiderRemarks) {
        final Iterable<Invoice> secondaryInvoicesWithoutPrimary = optionCumulativePrint ? this.handler.cumulativeInvoices(primaryInvoice, allQuotationsInInvoice) : ImmutableList.of();
        return CumulativePrintBucket.of(optionCumulativePrint, optionCumulativePrintConsiderRemarks, secondaryInvoicesWithoutPrimary, allQuotationsInInvoice);
    }

    /**
     * Validates the move to ACCOUNTED and then accounts the invoice, storing the request's print
     * options through the callback. Validation covers the update rules and the state-change rules,
     * using the invoice's measurements and the stage's final invoices since the configured minimum
     * date. All failures are translated, joined with commas and thrown as one exception.
     */
    @Nonnull
    private Invoice applyAccountingState(final long id, @NonNull final InvoiceAccountRequest request) {
        final Invoice invoice = this.handler.byIdFailing(id);
        final EInvoiceState invoiceStateOld = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final EInvoiceType invoiceTypeOld = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);
        // The type does not change during accounting, so the old and new types are the same value.
        final EInvoiceType invoiceTypeNew = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);
        // The final invoices of the stage are passed so the validators can detect a second final
        // invoice, limited by the configured minimum date.
        final Iterable<Invoice> finalInvoices = this.handler.finalInvoices(ImmutableList.of(invoice.getQuotation()), this.applicationConfig.getValidationDoubleFinalInvoiceValidationMinDate());
        final InvoiceValidationBucket invoiceValidationBucket = InvoiceValidationBucket.of(invoice, invoiceStateOld, EInvoiceState.ACCOUNTED, invoiceTypeOld, invoiceTypeNew, this.configurationCompanyHandler.getDefaultFailing(), measurements, finalInvoices);
        final Iterable<ValidationResult> validationErrors = this.validators.invoiceValidation(invoiceValidationBucket).validateUpdate().validateStateChange().validate();
        if (!Iterables.isEmpty(validationErrors)) {
            final Iterable<String> allErrors = Streams.stream(validationErrors).map(ValidationResult::getMessages).flatMap(Streams::stream).map(this.messageService::get).collect(ImmutableList.toImmutableList());
            final String messages = COMMA_JOINER.join(allErrors);
            throw new BusinessRuleValidationException(messages, ImmutableList.of());
        }

        // Posting defaults to today when the request has no date, and applyAccountingAndPersist
        // normalises it to the first of its month.
        final LocalDate invoiceDate = DateTimeHelper.today();
        final LocalDate postingDate = MoreObjects.firstNonNull(request.getPostingDate(), invoiceDate);
        // A missing attachment list means no attachment is marked for printing.
        final Set<Long> invoiceAttachmentIds = MoreObjects.firstNonNull(request.getOptionPrintInvoiceAttachmentIds(), ImmutableSet.of());

        // The callback runs only when the invoice is actually numbered. On an already numbered
        // invoice the request's options are not stored.
        return applyAccountingAndPersist(invoice, postingDate, invoiceCB -> {
            invoiceCB.setOptionPrint13bParagraph(MoreObjects.firstNonNull(request.getOptionPrint13bParagraph(), false));
            invoiceCB.setOptionPrintSubcontractorParagraph(MoreObjects.firstNonNull(request.getOptionPrintSubcontractorParagraph(), false));
            invoiceCB.setOptionPrintStromnetzParagraph(MoreObjects.firstNonNull(request.getOptionPrintStromnetzParagraph(), false));
            invoiceCB.setOptionCumulativePrint(MoreObjects.firstNonNull(request.getOptionCumulativePrint(), false));
            invoiceCB.setOptionMeasurementPrint(MoreObjects.firstNonNull(request.getOptionMeasurementPrint(), false));
            invoiceCB.setOptionMeasurementCumulativePrint(MoreObjects.firstNonNull(request.getOptionCumulativeMeasurementPrint(), false));
            invoiceCB.setOptionIgnoreAddendum(MoreObjects.firstNonNull(request.getOptionAddendumPositionWording(), false));
            invoiceCB.setAttachments(StringUtils.trimToEmpty(request.getAttachments()));
            invoiceCB.setAdditionalAttachments(StringUtils.trimToEmpty(request.getAdditionalAttachments()));
            invoiceCB.setFooterText(StringUtils.trimToEmpty(request.getFooterText()));
            final Set<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoiceCB.getInvoiceAttachments(), ImmutableSet.of());
            // Every attachment is set to exactly whether it was requested, so unrequested
            // attachments lose an earlier print flag.
            invoiceAttachments.forEach(ia -> ia.setOptionPrint(Iterables.contains(invoiceAttachmentIds, ia.getId())));
        });
    }

    /**
     * Gives an unnumbered invoice its ACCOUNTED state, invoice date, posting month, number,
     * partial counters and sequential number. It then applies the callback, updates the stage's
     * last and final invoice references, and persists with a change event. Already accounted or
     * numbered invoices are returned as they are, without persisting or running the callback.
     */
    @Nonnull
    private Invoice applyAccountingAndPersist(@NonNull final Invoice invoice, @NonNull final LocalDate postingDate, @NonNull final Consumer<Invoice> callback) {
        final EInvoiceState invoiceStateOld = invoice.getInvoiceState();

        if (EInvoiceState.ACCOUNTED == invoiceStateOld || StringUtils.isNotBlank(invoice.getInvoiceNumber())) {
            // invoice already accounted or already numbered
            return invoice;
        }

        // The accounting user recorded here is also the user reported with DMS pushes.
        final User authenticatedUser = this.userService.authenticatedUser();

        final Quotation stage = invoice.getQuotation();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        // All three export states go back to NOT_EXPORTED so the scheduled pushes pick the invoice
        // up.
        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.ACCOUNTED);
        invoice.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);

        final LocalDate invoiceDate = DateTimeHelper.today();
        invoice.setInvoiceDate(invoiceDate);
        final YearMonth postingMonth = YearMonth.from(postingDate);
        // The posting date is stored as the first day of its month, so any day in a month posts to
        // that month.
        invoice.setPostingDate(postingMonth.atDay(1));
        // reuse a free invoice number if there is one, otherwise take the next one
        final Optional<String> openInvoiceNumber = this.service.findHoles(invoiceType, invoiceDate);
        // findHoles is asked first, so a free number for this type and date is reused before a new
        // one is taken.
        if (openInvoiceNumber.isPresent()) {
            final String invoiceNumber = openInvoiceNumber.get();
            invoice.setInvoiceNumber(invoiceNumber);
        }
        else {
            final String invoiceNumber = this.service.determineNextInvoiceNumber(invoiceType, invoiceDate);
            invoice.setInvoiceNumber(invoiceNumber);
        }
        invoice.setAccountedByUser(authenticatedUser);

        // Partial invoices count up per invoice as the handler reports them. Example: with a
        // current number of 2, the new invoice gets 3 and the comment "3. TR". With no earlier one
        // it gets 1.
        if (invoiceType == EInvoiceType.PARTIAL_INVOICE) {
            final Integer currentPartialNumber = this.handler.currentPartialNumber(invoice);
            final int nextPartialNumber = null == currentPartialNumber ? 1 : 1 + currentPartialNumber;
            invoice.setInternalPartialNumber(nextPartialNumber);
            final String invoiceTypeComment = String.format("%s. TR", nextPartialNumber);
            invoice.setInvoiceTypeComment(invoiceTypeComment);
        }
        else if (invoiceType == EInvoiceType.PARTIAL_FINAL_INVOICE) {
            // Partial final invoices have their own counter and use the "TSR" suffix in the same
            // way.
            final Integer currentPartialFinalNumber = this.handler.currentPartialFinalNumber(invoice);
            final int nextPartialFinalNumber = null == currentPartialFinalNumber ? 1 : 1 + currentPartialFinalNumber;
            invoice.setInternalPartialFinalNumber(nextPartialFinalNumber);
            final String invoiceTypeComment = String.format("%s. TSR", nextPartialFinalNumber);
            invoice.setInvoiceTypeComment(invoiceTypeComment);
        }

        // Every accounted invoice, whatever its type, gets the next sequential number after the
        // handler's current one, starting at 1.
        final Integer currentSequentialNumber = this.handler.currentSequentialNumber(invoice);
        final int nextSequentialNumber = null == currentSequentialNumber ? 1 : 1 + currentSequentialNumber;
        invoice.setSequentialNumber(nextSequentialNumber);

        // applying update
        callback.accept(invoice);

        // apply last / final invoice to stage
        this.stageHandler.applyLastInvoice(stage, invoice);
        // The last-invoice reference is always updated, and final invoices also become the stage's
        // final invoice.
        if (invoiceType == EInvoiceType.FINAL_INVOICE) {
            this.stageHandler.applyFinalInvoice(stage, invoice);
        }

        return updateAndEmitMessage(invoice);
    }

    /**
     * Marks the invoice CANCELLED and clears its ER2 export markers so it can be exported again.
     * Remarks, debit note, cancellation date and period are recorded only on the first
     * cancellation. Export states are reset and the result is persisted with a change event.
     */
    @Nonnull
    private Invoice applyCancelState(@NonNull final Invoice invoice, @NonNull final InvoiceCancelRequest request) {
        final EInvoiceState invoiceStateOld = invoice.getInvoiceState();

        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.CANCELLED);
        invoice.setEr2ExportedOn(null);
        invoice.setEr2ExportedBy(null);
        // A repeated cancellation keeps the originally recorded date, period and remarks.
        if (EInvoiceState.CANCELLED != invoiceStateOld) {
            invoice.setCancellationRemarks(request.getCancellationRemarks());
            invoice.setCancellationDebitNote(request.getCancellationDebitNote());
            final LocalDate cancellationDate = DateTimeHelper.today();
            invoice.setCancellationDate(cancellationDate);
            final LocalDate cancellationPeriod = MoreObjects.firstNonNull(request.getCancellationPeriod(), DateTimeHelper.thisMonth());
            invoice.setCancellationPeriod(cancellationPeriod);
        }
        invoice.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);

        return updateAndEmitMessage(invoice);
    }

    /**
     * Updates closing links after a state change. An accounted final invoice closes all current
     * closing candidates of its stage; any other accounted invoice is just persisted. A cancelled
     * invoice of a type listed for unclosing reopens everything it had closed. Invoices in other
     * states are returned without being persisted.
     */
    @Nonnull
    private Invoice applyClosingInvoices(@NonNull final Invoice invoice) {
        final User authenticatedUser = this.userService.authenticatedUser();

        final EInvoiceState invoiceState = invoice.getInvoiceState();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        if (invoiceState == EInvoiceState.ACCOUNTED) {
            if (EInvoiceType.FINAL_INVOICE == invoiceType) {
                final Quotation quotation = invoice.getQuotation();

                // Copied into an immutable set before the candidates are modified.
                final Set<Invoice> invoicesToBeClosed = ImmutableSet.copyOf(this.handler.closingInvoices(ImmutableSet.of(quotation)));
                // The lazy creation ensures addAll below has a mutable set to work on.
                if (null == invoice.getClosedInvoices()) {
                    invoice.setClosedInvoices(Sets.newHashSet());
                }
                final Set<Invoice> closedInvoices = invoice.getClosedInvoices();

                // Each candidate gets the closing flag, time, user and closing invoice, and is
                // persisted individually after being added to the set.
                invoicesToBeClosed.forEach(item -> {
                    item.setFlagClosed(Boolean.TRUE);
                    item.setClosedOn(DateTimeHelper.now());
                    item.setClosedByUser(authenticatedUser);
                    item.setClosedByInvoice(invoice);
                });

                closedInvoices.addAll(invoicesToBeClosed);

                invoicesToBeClosed.forEach(this.handler::update);
            }
            return updateAndEmitMessage(invoice);
        }
        else if (invoiceState == EInvoiceState.CANCELLED) {
            if (Iterables.contains(EInvoiceType.INVOICE_TYPES__UNCLOSE_ON_CANCELLATION, invoiceType)) {
                if (null == invoice.getClosedInvoices()) {
                    invoice.setClosedInvoices(Sets.newHashSet());
                }
                // The copy is iterated because the live set is cleared below, so each reopened
                // invoice can still be reached and persisted.
                final Set<Invoice> closedInvoices = ImmutableSet.copyOf(invoice.getClosedInvoices());

                closedInvoices.forEach(item -> {
                    item.setFlagClosed(Boolean.FALSE);
                    item.setClosedOn(null);
                    item.setClosedByUser(null);
                    item.setClosedByInvoice(null);
                });

                invoice.getClosedInvoices().clear();

                closedInvoices.forEach(this.handler::update);
            }

            return updateAndEmitMessage(invoice);
        }

        // No persist and no event in this case; the caller saves the invoice later if needed.
        return invoice;
    }

    /**
     * Sets the invoice's measurements to the state matching the invoice state, and resets the
     * given extra measurements to TEMPORARY and unlinks them. The result joins both groups and is
     * persisted by the caller.
     */
    @Nonnull
    private Iterable<Measurement> applyMeasurementState(
            @NonNull final Invoice invoice,
            @NonNull final Iterable<Measurement> measurementsToReset
    ) {

        val invoiceState = invoice.getInvoiceState();

        // ACCOUNTED and IN_ACCOUNTING map to the same-named measurement states. Every other state,
        // including CANCELLED or no state, maps to TEMPORARY.
        val measurementStateNew = invoiceState == EInvoiceState.ACCOUNTED ?
                EMeasurementState.ACCOUNTED :
                invoiceState == EInvoiceState.IN_ACCOUNTING ?
                        EMeasurementState.IN_ACCOUNTING :
                        invoiceState == EInvoiceState.CANCELLED ?
                                EMeasurementState.TEMPORARY :
                                EMeasurementState.TEMPORARY;

        val invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.<InvoiceMeasurement>of());
        val measurements = InvoiceHelper.measurements(invoiceMeasurements);

        // Measurements keep their link to this invoice even when set to TEMPORARY after a
        // cancellation.
        for (val measurementToAccount : measurements) {
            this.switchMeasurementState(invoice, measurementToAccount, measurementStateNew);
        }
        // Removed measurements lose their invoice link.
        for (val measurementToReset: measurementsToReset) {
            this.switchMeasurementState(null, measurementToReset, EMeasurementState.TEMPORARY);
        }

        return Iterables.concat(measurements, measurementsToReset);
    }

    /**
     * Changes one measurement's state, with ACCOUNTING as the reason, and its invoice link, and
     * stores the difference as a history entry. The snapshot is taken before any change, so the
     * history covers both the state and the link.
     */
    private void switchMeasurementState(@Nullable final Invoice invoice, @NonNull final Measurement measurement, @NonNull final EMeasurementState measurementStateNew) {
        // track the changes done to the measurement:
        val snapShot = this.historyItemRoute.snapShot(measurement);

        this.measurementService.switchMeasurementState(measurement, measurementStateNew, EMeasurementStateReason.ACCOUNTING);
        measurement.setInvoice(invoice);

        // and log the history item:
        this.historyItemRoute.persistChanges(snapShot, measurement);
    }

    /**
     * Builds the closed-invoice predicate from the IDs of the invoices this one has closed,
     * treating a missing set as empty.
     */
    @Nonnull
    private Function<Invoice, Boolean> closedInvoiceFN(@NonNull final Invoice invoice) {
        val closedInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), ImmutableSet.<Invoice>of());
        val closedInvoicesIds = closedInvoices.stream()
                .map(Invoice::getId)
                .collect(ImmutableSet.toImmutableSet());

        return this.closedInvoiceFN(closedInvoicesIds);
    }

    @Nonnull
    private Function<Invoice, Boolean> closedInvoiceFN(@NonNull final Iterable<Long> invoiceIds) {
        // An item whose ID is null, or not among the given IDs, yields false.
        return item -> Iterables.contains(invoiceIds, item.getId());
    }

    /**
     * Throws a MissingPrivilegeException when the current user lacks INVOICE__READ. The exception
     * carries an English technical message, a translated message key and the privilege.
     */
    private void validateReadAccess() {

        // The user is fetched only so it can be named in the technical message.
        val user = this.userService.authenticatedUser();
        val readInvoice = this.userService.hasPrivilege(EPrivilege.INVOICE__READ);
        if (readInvoice) {
            return;
        }

        val privDE = this.messageService.getDE(EPrivilege.INVOICE__READ);

        throw new MissingPrivilegeException(
                String.format("Missing Privilege: %s to read Invoice for User: %s", EPrivilege.INVOICE__READ, user),
                Message.of(EMessageKey.SECURITY__INVOICE_READ__NOT_ALLOWED, privDE),
                EPrivilege.INVOICE__READ
        );
    }

    /**
     * Same as the read check, but for INVOICE__WRITE and its own message key.
     */
    private void validateWriteAccess() {

        val user = this.userService.authenticatedUser();
        val writeInvoice = this.userService.hasPrivilege(EPrivilege.INVOICE__WRITE);
        if (writeInvoice) {
            return;
        }

        val privDE = this.messageService.getDE(EPrivilege.INVOICE__WRITE);

        throw new MissingPrivilegeException(
                String.format("Missing Privilege: %s to write Invoice for User: %s", EPrivilege.INVOICE__WRITE, user),
                Message.of(EMessageKey.SECURITY__INVOICE_WRITE__NOT_ALLOWED, privDE),
                EPrivilege.INVOICE__WRITE
        );
    }

    /**
     * Accounting sequence used by both account endpoints: write check, accounting with validation
     * and numbering, closing-link updates, then measurement states. The caller must hold the
     * class-wide lock, as both endpoints do.
     */
    @Nonnull
    private Invoice account(final long id, @NonNull final InvoiceAccountRequest request) {
        this.validateWriteAccess();

        val invoiceUpdated = this.applyAccountingState(id, request);
        val invoiceUpdated2nd = this.applyClosingInvoices(invoiceUpdated);
        // No measurements are being removed, so only the invoice's own measurements change state,
        // and each is persisted individually.
        val measurementsWithNewState = this.applyMeasurementState(invoiceUpdated2nd, ImmutableList.of());
        measurementsWithNewState.forEach(this.measurementHandler::update);

        return invoiceUpdated2nd;
    }

    /**
     * Outcome of check 4 in validate for one measurement. available decides whether it becomes an
     * invoice position; messages explain why it did not.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    private static class UploadMeasurementValidationResult {
        private final boolean available;
        @NonNull
        private final Measurement measurement;
        @NonNull
        private final Iterable<String> messages;
    }

    /**
     * Collects the stored bytes of the attachments whose IDs were selected, preferring each one's
     * PDF rendering. IDs that match no attachment of the invoice are ignored.
     */
    @Nonnull
    private static List<byte[]> determineAttachments(@NonNull final Invoice invoice, @NonNull final Iterable<Long> attachmentIds) {

        val invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.<InvoiceAttachment>of());
        List<byte[]> otherAttachmentDocuments = Lists.newArrayList();
        for (val invoiceAttachment : invoiceAttachments) {
            val invoiceAttachmentId = invoiceAttachment.getId();
            // Matching is by ID only, so an ID belonging to another invoice's attachment selects
            // nothing.
            val optionPrint = Iterables.contains(attachmentIds, invoiceAttachmentId);

            if (optionPrint) {
                val fileStore = invoiceAttachment.getFileStore();
                val fileStorePDF = invoiceAttachment.getFileStorePDF();

                // the PDF version takes precedence over the original file
                if (null != fileStorePDF) {
                    FileStoreHelper.fetchBytes(fileStorePDF).ifPresent(otherAttachmentDocuments::add);
                } else if (null != fileStore) {
                    // The original file is used only when there is no PDF rendering. An empty
                    // Optional from fetchBytes skips the attachment without an error.
                    FileStoreHelper.fetchBytes(fileStore).ifPresent(otherAttachmentDocuments::add);
                }
            }
        }

        return otherAttachmentDocuments;
    }

    /**
     * Result of validate: global messages plus one result per measurement.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    private static class UploadValidationResult {
        @NonNull
        private final Iterable<String> messages;
        @NonNull
        private final Iterable<UploadMeasurementValidationResult> uploadMeasurementValidationResults;
    }

    /**
     * Parses a comma-separated ID list leniently. Each trimmed token keeps only its digits and is
     * parsed; tokens without digits, or too large for a long, are dropped, and duplicates
     * collapse. Example: "12, 7a, x, 12" gives {12, 7}.
     */
    @Nonnull
    private static Iterable<Long> extractIds(@NonNull final String currentClosingInvoicesIdsCandidate, @NonNull final Splitter splitter) {
        val stringStream = splitter.splitToStream(currentClosingInvoicesIdsCandidate);
        // Longs.tryParse returns null for an empty string or an overflowing value, and that null
        // is filtered out instead of throwing.
        return stringStream
                .map(DIGIT_MATCHER::retainFrom)
                .map(Longs::tryParse)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }
}

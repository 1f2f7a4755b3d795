/*
 * Serves measurements to the route layer. It loads them through MeasurementHandler, checks them
 * with the validators and business rules, changes them through mappers, MeasurementService and the
 * calculators, then saves them and returns a mapped DTO or a file name with bytes. Most writes
 * follow one order: take a history snapshot, capture the old state and type, change the entity,
 * validate the state change, then call saveAndEmitMessage. That call saves, adds a queue entry and
 * optionally publishes a MeasurementChangeMessage, after which history is persisted. Exports build
 * their file names through MessageService, and sheet numbers come from a per-stage counter drawn
 * on first need.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.common.primitives.Longs;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.invoice.MeasurementValidationRequest;
import de.minerel.erp.common.request.measurement.MeasurementPatchRequest;
import de.minerel.erp.common.request.measurement.MeasurementPositionUpdateItem;
import de.minerel.erp.common.request.measurement.MeasurementTransposedRemarkUpdateItem;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.common.request.measurement.ReleaseOrderUpdateItem;
import de.minerel.erp.common.response.invoice.MeasurementValidationResponse;
import de.minerel.erp.common.response.measurement.MeasurementAvailableStatesCommon;
import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.common.response.measurement.MeasurementDuplicateCheckResponse;
import de.minerel.erp.common.response.measurement.MeasurementImportResultListCommon;
import de.minerel.erp.common.response.measurement.MeasurementNumberExistsResponse;
import de.minerel.erp.common.response.measurement.MeasurementPageCommon;
import de.minerel.erp.common.response.measurement.MeasurementPatchResponse;
import de.minerel.erp.common.response.measurement.MeasurementSearchResultCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.DateRangeHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.FileHelper;
import de.minerel.erp.service.helper.FileStoreHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.helper.PrintOptionHelper;
import de.minerel.erp.service.helper.ProductCalculatorHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionGroupingLevelComparator;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.DuplicationException;
import de.minerel.erp.service.model.exception.request.EntityAccessRestrictionException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSiteCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderCommon;
import de.minerel.erp.service.model.internal.MeasurementMoveBucket;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.csv.ECsvExportType;
import de.minerel.erp.service.model.internal.eventbus.MeasurementChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.gaeb.GaebX31ExportResult;
import de.minerel.erp.service.model.internal.history.MeasurementHistorySnapShot;
import de.minerel.erp.service.model.internal.measurement.AvailableMeasurementStates;
import de.minerel.erp.service.model.internal.measurement.EMeasurementPrintTemplate;
import de.minerel.erp.service.model.internal.measurement.MeasurementChangeBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementExport;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionsUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementTransposedRemarkUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementTransposedRemarksUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementXLSImportRow;
import de.minerel.erp.service.model.internal.measurement.MeasurementXlsExtractResult;
import de.minerel.erp.service.model.internal.measurement.MeasurementXlsImportResult;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementGroupedPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPreliminaryStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintBucket;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintGrouped;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintPreliminaryStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintTransposed;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementTransposedPrintConfiguration;
import de.minerel.erp.service.model.internal.psx.PsxBucket;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.CustomerTemplate;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementSheetNumber;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.MeasurementTransposedRemark;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PsxReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementValidationFlag;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementViewType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.service.calculator.measurement.MeasurementCalculators;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.CustomerTemplateHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.MeasurementSheetNumberHandler;
import de.minerel.erp.service.service.handler.PssHandler;
import de.minerel.erp.service.service.handler.PsxHandler;
import de.minerel.erp.service.service.handler.QueueService;
import de.minerel.erp.service.service.handler.ReleaseOrderHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.MeasurementMapper;
import de.minerel.erp.service.service.mapper.MeasurementPositionMapper;
import de.minerel.erp.service.service.mapper.MeasurementPrintMapper;
import de.minerel.erp.service.service.mapper.PsxMapper;
import de.minerel.erp.service.service.mapper.ReleaseOrderMapper;
import de.minerel.erp.service.service.psx.PsxConstructionSiteClientService;
import de.minerel.erp.service.service.psx.PsxReleaseOrderClientService;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.MeasurementRoute;
import de.minerel.erp.service.service.route.PdfRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.EntityUsageService;
import de.minerel.erp.service.service.service.MeasurementService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.csv.CsvExportService;
import de.minerel.erp.service.service.service.gaeb.GaebD11ExportService;
import de.minerel.erp.service.service.service.gaeb.GaebX31ExportService;
import de.minerel.erp.service.service.service.search.MeasurementIndexSearchService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsCluster35ExportService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsSubContractorExportService;
import de.minerel.erp.service.service.service.xls.CustomerTemplateExportService;
import de.minerel.erp.service.service.service.xls.ECustomerTemplateAlgorithm;
import de.minerel.erp.service.service.service.xls.MeasurementXlsExportService;
import de.minerel.erp.service.service.service.xls.MeasurementXlsImportService;
import de.minerel.erp.service.service.validator.Validator;
import de.minerel.erp.service.service.validator.Validators;
import de.minerel.erp.service.service.validator.measurement.MeasurementUpdateRequestValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@SuppressWarnings("ClassWithTooManyMethods")
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Log4j2
public class MeasurementRouteImpl implements MeasurementRoute
{

    /**
     * Classpath location of the Cluster 3.5 bill-of-quantities workbook template that
     * boqXLSCluster35 opens on every call. The two literals concatenate into one constant path, so
     * the template is addressed by the full string and nothing is assembled at runtime.
     */
    public static final String BOQ_CLUSTER_35_TEMPLATE_PATH                 = "/xls/BillOfQuantities_Measurement_XLS_Template_Cluster_3" + ".5.xlsx";
    /**
     * Name of the sheet inside that template which boqXLSCluster35 passes to the export service as
     * the sheet to fill with one row per measurement position.
     */
    public static final String BOQ_CLUSTER_35_MEASUREMENT_SHEET_NAME        = "Aufmaß";

    /**
     * Joins the warnings collected in handleMultiPart with bare commas and drops nulls. The joined
     * text is cut to 2000 characters before it is stored on the imported measurement.
     */
    private static final Joiner IMPORT_ERROR_JOINER                         = Joiner.on(',').skipNulls();
    /**
     * Joins the quotation position ids that a request names but the bucket lacks into the
     * ResourceNotFoundException detail. For example, missing ids 7 and 9 give "7,9".
     */
    private static final Joiner POSITION_ID_ERROR_MSG_JOINER                = Joiner.on(',').skipNulls();
    /**
     * Format for the number a measurement takes when deleted. It is the old number, the literal
     * _DELETED_, then an ISO date-time, so the live number field no longer holds the original
     * value. The original is kept separately in originalMeasurementNumber.
     */
    private static final String MEASUREMENT_NUMBER_DELETED_FORMAT           = "%s_DELETED_%s";
    /**
     * Pair returned by both print methods when their template switch finishes without returning a
     * file, which happens for a known template that the switch has no case for.
     */
    public static final  Pair<String, byte[]> EMPTY                         = Pair.of("", new byte[0]);
    /**
     * Joins missing surrogate position numbers with a comma and a space for the duplicate and move
     * error messages, skipping nulls.
     */
    public static final  Joiner COMMA_JOINER                                = Joiner.on(", ").skipNulls();
    /**
     * Passed as the last argument of otherWithPssReleaseOrderInState wherever this class collects
     * other measurements on the same PSS release order for a change bucket. measurementBucket
     * passes 1 there instead.
     */
    public static final  int                  MAX_SAME_PSS_RO               = 10;

    /**
     * Sheet number consumer that ignores its value. mergeAndPersist uses it because the number
     * ensureSheetNumber sets on the entity is saved along with the merged measurement. The exports
     * instead pass a consumer that patches the stored value by id.
     */
    @NonNull
    public static final Consumer<Long> NO_OP = value -> {
    };

    final EntityFactory                                      entityFactory;
    final CompanyConfig                                      companyConfig;
    final ConfigurationCompanyHandler                        configurationCompanyHandler;
    final MeasurementIndexSearchService                      measurementIndexSearchService;
    final PsxConstructionSiteClientService                   psxConstructionSiteClientService;
    final PsxReleaseOrderClientService                       psxReleaseOrderClientService;
    final PsxMapper                                          psxMapper;

    ApplicationEventPublisher                          applicationEventPublisher;

    final ApplicationConfig                                  applicationConfig;
    final BillOfQuantitiesMeasurementXlsCluster35ExportService billOfQuantitiesMeasurementXlsCluster35ExportService;
    final BillOfQuantitiesMeasurementXlsSubContractorExportService billOfQuantitiesMeasurementXlsSubContractorExportService;
    final CsvExportService                                   csvExportService;
    final DateTimeHelperService                              dateTimeHelperService;
    final EntityUsageService                                 entityUsageService;
    final GaebD11ExportService                               gaebD11ExportService;
    final GaebX31ExportService                               gaebX31ExportService;
    final MeasurementMapper                                  mapper;
    final MeasurementPositionMapper                          measurementPositionMapper;
    final ReleaseOrderMapper                                 releaseOrderMapper;
    final MeasurementHandler                                 measurementHandler;
    final MeasurementSheetNumberHandler                      measurementSheetNumberHandler;
    final MeasurementService                                 measurementService;
    final MeasurementXlsExportService                        measurementXlsExportService;
    final MeasurementXlsImportService                        measurementXLSImportService;
    final StageHandler                                       stageHandler;

    final MeasurementUpdateRequestValidator                  measurementUpdateRequestValidator;
    final Validators                                         validators;
    final HistoryItemRoute                                   historyItemRoute;
    final MeasurementPrintMapper                             measurementPrintMapper;
    final ReleaseOrderHandler                                releaseOrderHandler;
    final PssHandler                                         pssHandler;
    final PsxHandler                                         psxHandler;
    final QueueService                                       queueService;
    final UserHandler                                        userHandler;
    final UserService                                        userService;
    final CustomerTemplateHandler                            customerTemplateHandler;
    final PdfRoute                                           pdfRoute;
    final MeasurementCalculators                             measurementCalculators;
    final MessageService                                     messageService;
    /**
     * Spring injects every bean of this type as a list. exportCustomerTemplate takes the first
     * service whose algorithm() equals the customer template's algorithm, so the list order
     * decides which one wins if two report the same algorithm.
     */
    final List<CustomerTemplateExportService>                customerTemplateExportServices;

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon byId(final long measurementId)
    {
        // Loads the measurement, applies the optional access restriction, then records the open in
        // EntityUsageService before mapping. Because the check runs first, a refused user gets
        // EntityAccessRestrictionException and no usage record is written for that open. The
        // writable transaction is needed for the usage record.
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);
        checkCurrentUserIsAllowedToOpen(measurement);
        entityUsageService.open(measurement);
        return mapper.map(measurement);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public MeasurementCommon byReferenceId(@NonNull final String refId)
    {
        // Unlike byId and byMeasurementNumber, this lookup by reference id skips both the access
        // check and the usage record, and it runs in a read-only transaction.
        final Measurement measurement = measurementHandler.byReferenceIdFailing(refId);

        return mapper.map(measurement);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon byMeasurementNumber(@NonNull final String measurementNumber)
    {
        // Same order as byId but keyed by measurement number: load, access check, record the open,
        // map. Keep the check before open so refused users leave no usage record.
        final Measurement measurement = measurementHandler.byMeasurementNumberFailing(measurementNumber);
        checkCurrentUserIsAllowedToOpen(measurement);
        entityUsageService.open(measurement);

        return mapper.map(measurement);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public MeasurementPageCommon page(final int page,
                                      final int size,
                                      @NonNull final String filterText,
                                      @Nullable final Long filterStageId,
                                      @NonNull final String filterCostCenter,
                                      @NonNull final String filterPositionNumber,
                                      @Nullable final Long filterUserId,
                                      @Nullable final LocalDate filterProjectExecutionFrom,
                                      @Nullable final LocalDate filterProjectExecutionTo,
                                      @Nullable final LocalDate filterAccountingMonth,
                                      @NonNull final Iterable<String> filterPsxConstructionSiteReferenceIds,
                                      @NonNull final Iterable<String> filterPsxReleaseOrderReferenceIds,
                                      @NonNull final Boolean optionShowOnlyTemporary,
                                      @NonNull final Boolean optionMyMeasurements,
                                      @NonNull final Boolean optionRecent,
                                      @NonNull final Boolean optionIncludeDeleted) throws IOException
    {
        // A user id filter that matches no stored user ends the search at once with an empty page.
        // Without this check the search would receive an empty user list, which is the same value
        // it gets when no user filter was given at all.
        final boolean userEntered = null != filterUserId;
        final Iterable<User> filterUsers = userEntered ? userHandler.allByIds(ImmutableSet.of(filterUserId)) : ImmutableList.of();

        if (userEntered && Iterables.isEmpty(filterUsers))
        {
            return MeasurementPageCommon.empty();
        }

        // The stage filter is loaded with byIdFailing and wrapped in a one-element list. The
        // emptiness check below mirrors the user case and returns an empty page when the list is
        // empty.
        final boolean quotationNumberEntered = null != filterStageId;
        final Iterable<Quotation> filterStages = quotationNumberEntered
                ? ImmutableList.of(stageHandler.byIdFailing(filterStageId))
                : ImmutableList.of();

        if (quotationNumberEntered && Iterables.isEmpty(filterStages))
        {
            return MeasurementPageCommon.empty();
        }

        // Either bound may be null. DateRangeHelper turns the pair into one Range that the index
        // search receives as the project execution filter.
        final Range<LocalDate> projectExecutionRange = DateRangeHelper.dateRange(filterProjectExecutionFrom, filterProjectExecutionTo);

        // The stopwatch is read after the index search and again after mapping without being
        // reset. The first log value is search time, and the second minus the first is mapping
        // time.
        final Stopwatch started = Stopwatch.createStarted();

        // The argument order here differs from this method's parameters: optionIncludeDeleted is
        // passed before optionRecent. Keep this order in line with the search service signature
        // when adding filters.
        final MeasurementIndexSearchResult measurementIndexSearchResult = measurementIndexSearchService.search(page,
                                                                                                               size,
                                                                                                               filterText,
                                                                                                               filterCostCenter,
                                                                                                               filterPositionNumber,
                                                                                                               filterStages,
                                                                                                               filterUsers,
                                                                                                               projectExecutionRange,
                                                                                                               filterAccountingMonth,
                                                                                                               filterPsxConstructionSiteReferenceIds,
                                                                                                               filterPsxReleaseOrderReferenceIds,
                                                                                                               optionShowOnlyTemporary,
                                                                                                               optionMyMeasurements,
                                                                                                               optionIncludeDeleted,
                                                                                                               optionRecent);

        // Logs elapsed milliseconds for the index search alone.
        log.info("Timing 1: {}", started.elapsed(TimeUnit.MILLISECONDS));

        // Maps the index search result into the page DTO. The second timing log below includes
        // this mapping.
        final MeasurementPageCommon map = mapper.map(measurementIndexSearchResult);

        log.info("Timing 2: {}", started.elapsed(TimeUnit.MILLISECONDS));

        return map;
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> exportToXLS(final int page, // unused for now, full export
                                            final int size, // unused for now, full export
                                            @NonNull final String filterText,
                                            @NonNull final String filterQuotationNumber,
                                            @NonNull final String filterCostCenter,
                                            @NonNull final String filterPositionNumber,
                                            @Nullable final Long filterEntityId,
                                            @Nullable final Long filterStageId,
                                            @Nullable final Long filterProjectId,
                                            @Nullable final Long filterUserId,
                                            @Nullable final LocalDate filterProjectExecutionFrom,
                                            @Nullable final LocalDate filterProjectExecutionTo,
                                            @Nullable final LocalDate filterAccountingMonth,
                                            @NonNull final Boolean optionShowOnlyTemporary,
                                            @NonNull final Boolean optionMyMeasurements,
                                            @NonNull final Boolean optionRecent,
                                            @NonNull final Boolean optionIncludeDeleted,
                                            @NonNull final Boolean optionLastViewed) throws IOException
    {
        // Each single-valued filter becomes a one-element set when given and an empty collection
        // otherwise, which is the shape MeasurementFilter takes for its id and number lists.
        final Iterable<Long> userIds = null != filterUserId ? ImmutableSet.of(filterUserId) : ImmutableList.of();

        // The quotation number filter counts only when it is not blank, so a value of spaces alone
        // yields an empty list rather than a filter that matches nothing.
        final Iterable<String> quotationNumbers = StringUtils.isNotBlank(filterQuotationNumber) ? ImmutableSet.of(filterQuotationNumber)
                                                                                                : ImmutableList.of();

        final Iterable<Long> entityIds = null != filterEntityId ? ImmutableSet.of(filterEntityId) : ImmutableSet.of();
        final Iterable<Long> stageIds = null != filterStageId ? ImmutableSet.of(filterStageId) : ImmutableSet.of();
        final Iterable<Long> projectIds = null != filterProjectId ? ImmutableSet.of(filterProjectId) : ImmutableSet.of();

        // Include-deleted widens the entity states to ENTITY_STATES__ALL. Without it the export is
        // limited to ENTITY_STATES__NOT_DELETED.
        final Iterable<EntityState> relevantEntityStates = Boolean.TRUE == optionIncludeDeleted ? EntityState.ENTITY_STATES__ALL
                                                                                                : EntityState.ENTITY_STATES__NOT_DELETED;

        // Show-only-temporary narrows the measurement states to TEMPORARY. Otherwise every
        // EMeasurementState value is allowed, so no state restriction applies.
        final Iterable<EMeasurementState> relevantMeasurementStates = Boolean.TRUE == optionShowOnlyTemporary ? ImmutableSet.of(EMeasurementState.TEMPORARY)
                                                                                                              : ImmutableSet.copyOf(EMeasurementState.values());

        final Range<LocalDate> recentDateRange;
        // Recent means a lower bound of today minus the configured listing days, with no upper
        // bound. For example, with 30 configured days the range starts 30 days before today.
        // Without the option the range is Range.all().
        if (Boolean.TRUE == optionRecent)
        {
            final LocalDate referenceDate = DateTimeHelper.today().minusDays(applicationConfig.getMeasurementListingRecentDays());
            recentDateRange = Range.atLeast(referenceDate);
        }
        else
        {
            recentDateRange = Range.all();
        }
        // The parsed filters are compared by reference with their EMPTY instances. Only a parse
        // that produced a different instance goes into the list; an empty input leaves the list
        // empty.
        final CostCenterFilter costCenterFilter = CostCenterFilter.from(filterCostCenter);
        final Iterable<CostCenterFilter> costCenters = costCenterFilter == CostCenterFilter.EMPTY ? List.of() : List.of(costCenterFilter);

        final StringSearchFilter positionNumberFilter = StringSearchFilter.from(filterPositionNumber);
        final Iterable<StringSearchFilter> positionNumbers = positionNumberFilter == StringSearchFilter.EMPTY ? List.of() : List.of(positionNumberFilter);

        final Range<LocalDate> projectExecutionDateRange = DateRangeHelper.dateRange(filterProjectExecutionFrom, filterProjectExecutionTo);
        // The accounting month is used as both lower and upper bound, so the filter covers that
        // single date rather than a span.
        final Range<LocalDate> accountingMonthDateRange = DateRangeHelper.dateRange(filterAccountingMonth, filterAccountingMonth);

        // Pageable.unpaged() makes this a full export whatever page and size say. The three
        // leading false flags and the empty list are fixed values for this export path.
        final MeasurementFilter measurementFilter = MeasurementFilter.of(false,
                                                                         false,
                                                                         false,
                                                                         StringUtils.trimToEmpty(filterText),
                                                                         StringUtils.trimToEmpty(filterPositionNumber),
                                                                         ImmutableList.of(),
                                                                         quotationNumbers,
                                                                         costCenters,
                                                                         positionNumbers,
                                                                         entityIds,
                                                                         stageIds,
                                                                         projectIds,
                                                                         Pageable.unpaged(),
                                                                         userIds,
                                                                         accountingMonthDateRange,
                                                                         projectExecutionDateRange,
                                                                         recentDateRange,
                                                                         relevantEntityStates,
                                                                         relevantMeasurementStates
        );

        // The handler supplies a stream of export rows that detailXLS reads into a streaming SXSSF
        // workbook. The rows are read while the read-only transaction of this method is still
        // open, since consumption happens inside this call.
        final Stream<MeasurementExport> xls = measurementHandler.xls(measurementFilter);

        // try-with-resources closes the SXSSFWorkbook after its bytes are copied out, and also
        // when write throws.
        try (SXSSFWorkbook sxssfWorkbook = measurementXlsExportService.detailXLS(xls, "Aufmasse"))
        {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            sxssfWorkbook.write(byteArrayOutputStream);
            final byte[] bytes = byteArrayOutputStream.toByteArray();

            // The file name is a message template filled with a date string formatted for file
            // names.
            final String dateForFile = dateTimeHelperService.dateForFile();
            final String fileName = messageService.get(EExportFileName.MEASUREMENT_AS_XLSX, dateForFile);

            return Pair.of(fileName, bytes);
        }
    }

    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> exportToD11(final long id)
    {
        // Loads the measurement and its stage because the sheet number counter belongs to the
        // stage.
        final Measurement measurement = measurementHandler.byIdFailing(id);
        final Quotation stage = measurement.getQuotation();
        // The sheet number must exist before generation so that the D11 content can carry it. When
        // it is missing, ensureSheetNumber draws the next stage number and the consumer patches it
        // onto the stored row by id, which is why this export runs in a writable transaction.
        ensureSheetNumber(measurement,
                          stage,
                          value -> measurementHandler.patchSheetNumberValue(id,
                                                                            value));

        // The D11 service turns the whole measurement into one text document.
        final String d11Content = gaebD11ExportService.generateD11(measurement);

        // The text is encoded as ISO-8859-1. String.getBytes replaces any character that this
        // charset cannot represent with a substitute byte instead of failing.
        final byte[] d11BytesISO88591 = d11Content.getBytes(StandardCharsets.ISO_8859_1);

        final String measurementNumber = measurement.getMeasurementNumber();
        final String dateForFile = dateTimeHelperService.dateForFile();
        // File name from measurement number and date through the D11 message template.
        final String fileName = messageService.get(EExportFileName.MEASUREMENT_AS_D11, measurementNumber, dateForFile);

        return Pair.of(fileName, d11BytesISO88591);
    }

    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> exportToX31(final long id)
    {
        // Same sheet number step as exportToD11, done before generation so the X31 content holds
        // the number.
        final Measurement measurement = measurementHandler.byIdFailing(id);
        final Quotation stage = measurement.getQuotation();
        ensureSheetNumber(measurement,
                          stage,
                          value -> measurementHandler.patchSheetNumberValue(id,
                                                                            value));

        // The X31 service returns finished bytes in its result, so no charset conversion happens
        // in this method.
        final GaebX31ExportResult gaebX31ExportResult = gaebX31ExportService.generateD11(measurement);

        final byte[] x31ContentBytesUTF8 = gaebX31ExportResult.getBuffer();

        final String measurementNumber = measurement.getMeasurementNumber();
        final String dateForFile = dateTimeHelperService.dateForFile();
        // File name from measurement number and date through the X31 message template.
        final String fileName = messageService.get(EExportFileName.MEASUREMENT_AS_X31, measurementNumber, dateForFile);

        return Pair.of(fileName, x31ContentBytesUTF8);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public MeasurementSearchResultCommon search(final int page, final int size, @NonNull final String query, final boolean includeDeleted)
    {
        // A blank query is replaced by a lone '%', and any other query is trimmed before it
        // reaches the handler.
        final String queryToBeUsed = StringUtils.isNotBlank(query) ? StringUtils.trimToEmpty(query) : "%";
        final Page<Measurement> measurements = measurementHandler.search(page, size, queryToBeUsed, includeDeleted);

        // Maps the page of entities into search result items.
        return mapper.mapSearchItem(measurements);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon create(@NonNull final MeasurementUpdateRequest measurementUpdateRequest)
    {
        /* basic validation */
        measurementUpdateRequestValidator.validate(measurementUpdateRequest);

        /* business rules */
        final MeasurementUpdateBucket measurementUpdateBucket = measurementBucket(measurementUpdateRequest);
        // The buckets are built before the validators run because the validators check the bucket.
        // Building them loads the assigned user, the stage and its positions, and any PSS release
        // order. measurementPositionsBucket also rejects unknown quotation position ids at this
        // point.
        final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket = measurementPositionsBucket(measurementUpdateBucket,
                                                                                                             measurementUpdateRequest
        );
        final MeasurementTransposedRemarksUpdateBucket measurementTransposedRemarksUpdateBucket = measurementTransposedRemarksUpdateBucket(
                measurementUpdateBucket,
                measurementUpdateRequest);

        /* validation */
        validators.measurementValidation(measurementUpdateBucket).validBeforeCreate().validBeforeMerge().validate();

        // mergeAndPersist performs the snapshot, merge, recalculation, state change validation,
        // save and history for both create and update.
        return mergeAndPersist(measurementUpdateBucket, measurementPositionsUpdateBucket, measurementTransposedRemarksUpdateBucket);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon update(final long id, @NonNull final MeasurementUpdateRequest measurementUpdateRequest)
    {
        /* basic validation */
        measurementUpdateRequestValidator.validate(measurementUpdateRequest);

        /* business rules */
        final MeasurementUpdateBucket measurementUpdateBucket = measurementBucket(id, measurementUpdateRequest);
        // Update differs from create in two ways. The bucket starts from the stored measurement
        // and keeps its number, and the validation chain begins with validBase instead of
        // validBeforeCreate.
        final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket = measurementPositionsBucket(measurementUpdateBucket,
                                                                                                             measurementUpdateRequest
        );
        final MeasurementTransposedRemarksUpdateBucket measurementTransposedRemarksUpdateBucket = measurementTransposedRemarksUpdateBucket(
                measurementUpdateBucket,
                measurementUpdateRequest);

        /* validation */
        validators.measurementValidation(measurementUpdateBucket).validBase().validBeforeMerge().validate();

        return mergeAndPersist(measurementUpdateBucket, measurementPositionsUpdateBucket, measurementTransposedRemarksUpdateBucket);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon updateStateForMeasurementNumber(@NonNull final String measurementNumber, @NonNull final String newStateCandidate)
    {
        final Measurement measurement = measurementHandler.byMeasurementNumberFailing(measurementNumber);

        // Both state update entry points resolve the measurement their own way and then share
        // updateStateForMeasurement.
        return updateStateForMeasurement(measurement, newStateCandidate);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon updateStateForId(final long id, @NonNull final String newStateCandidate)
    {
        final Measurement measurement = measurementHandler.byIdFailing(id);

        return updateStateForMeasurement(measurement, newStateCandidate);
    }

    @Nonnull
    private MeasurementCommon updateStateForMeasurement(@NonNull final Measurement measurement, @NonNull final String newStateCandidate)
    {
        // An unknown state string is rejected by lookupFailing before anything is read or changed.
        final EMeasurementState measurementStateNew = EMeasurementState.lookupFailing(newStateCandidate);

        // Other PARTIAL measurements on the same PSS release order that are still TEMPORARY go
        // into the change bucket. The state change validator and the change message both receive
        // them.
        final Iterable<Measurement> measurementsWithSamePSSRO = measurementHandler.otherWithPssReleaseOrderInState(measurement,
                                                                                                                   EMeasurementType.PARTIAL,
                                                                                                                   ImmutableSet.of(EMeasurementState.TEMPORARY),
                                                                                                                   MAX_SAME_PSS_RO);

        final MeasurementState measurementStateOld = measurement.getMeasurementState();
        final EMeasurementState eMeasurementStateOld = measurementStateOld.getMeasurementState();
        final EMeasurementType measurementType = measurement.getMeasurementType();
        // The type is passed as both old and new because only the state changes here.
        final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurement,
                                                                                           eMeasurementStateOld,
                                                                                           measurementStateNew,
                                                                                           measurementType,
                                                                                           measurementType,
                                                                                           measurementsWithSamePSSRO
        );

        // Validation runs before the snapshot and before switchMeasurementState, so a rejected
        // transition throws while the entity is still unchanged.
        validators.measurementStateChange(measurementChangeBucket).validate();

        // The snapshot is taken before the state switch so that persistChanges can compare the old
        // state with the saved one.
        final MeasurementHistorySnapShot measurementHistorySnapShot = historyItemRoute.snapShot(measurementChangeBucket.getMeasurement());

        // The switch records USER as the reason, which separates manual state changes from COPY
        // and XLS_UPLOAD switches elsewhere in this class.
        measurementService.switchMeasurementState(measurement, measurementStateNew, EMeasurementStateReason.USER);

        final Measurement updatedMeasurement = saveAndEmitMessage(measurementChangeBucket);

        historyItemRoute.persistChanges(measurementHistorySnapShot, updatedMeasurement);

        return mapper.map(updatedMeasurement);
    }

    @Nonnull
    private Measurement saveAndEmitMessage(@NonNull final MeasurementChangeBucket measurementChangeBucket)
    {
        // Default for user-driven changes. It publishes the change message and passes
        // refreshUpdated as true to the handler.
        return saveAndEmitMessage(measurementChangeBucket, true, true);
    }

    @Nonnull
    private Measurement saveAndEmitMessage(@NonNull final MeasurementChangeBucket measurementChangeBucket,
                                           final boolean externalChange,
                                           final boolean refreshUpdated)
    {
        final Measurement entity = measurementChangeBucket.getMeasurement();
        // Saves first, then adds a queue entry marking the measurement as updated. The queue entry
        // is written on every call, while the event depends on externalChange.
        final Measurement measurementSaved = measurementHandler.update(entity, refreshUpdated);

        final Long measurementId = entity.getId();

        queueService.updated(EReferenceType.MEASUREMENT, measurementId);

        // Callers pass false when no MeasurementChangeMessage should be published: the PSS rename
        // sync and the two bulk patch methods. All other callers use the two-argument overload.
        if (externalChange)
        {
            final EMeasurementState measurementStateOld = measurementChangeBucket.getMeasurementStateOld();
            final EMeasurementState measurementStateNew = measurementChangeBucket.getMeasurementStateNew();
            final EMeasurementType measurementTypeOld = measurementChangeBucket.getMeasurementTypeOld();
            final EMeasurementType measurementTypeNew = measurementChangeBucket.getMeasurementTypeNew();
            final Iterable<Measurement> measurementsWithSamePSSRO = measurementChangeBucket.getMeasurementsWithSamePSSRO();

            // The message carries the saved entity with the old and new state and type from the
            // bucket, plus the related measurements on the same PSS order. Listeners can therefore
            // see the transition itself.
            final MeasurementChangeMessage measurementChangeMessage = MeasurementChangeMessage.of(this,
                                                                                                 measurementSaved,
                                                                                                 measurementStateOld,
                                                                                                 measurementStateNew,
                                                                                                 measurementTypeOld,
                                                                                                 measurementTypeNew,
                                                                                                 measurementsWithSamePSSRO
            );
            applicationEventPublisher.publishEvent(measurementChangeMessage);
        }

        return measurementSaved;
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public MeasurementNumberExistsResponse existsCheck(@NonNull final String measurementNumber)
    {
        // Maps the found measurement into the exists response.
        final Measurement measurement = measurementHandler.byMeasurementNumberFailing(measurementNumber);

        return mapper.mapExists(measurement);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public MeasurementDuplicateCheckResponse duplicateCheck(final long measurementId, @Nullable final Long targetStageId)
    {
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);

        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        final Quotation originalQuotation = measurement.getQuotation();
        final Long originalStageId = originalQuotation.getId();
        // A target stage counts as different only when it is given and unequal to the current
        // stage id. A null or equal id checks against the measurement's own stage.
        final boolean differentStage = null != targetStageId && !Objects.equals(originalStageId, targetStageId);

        final Long stageIdToBeUsed = differentStage ? targetStageId : originalStageId;
        final Quotation targetStage = stageHandler.byIdFailing(stageIdToBeUsed);

        // Positions are pooled across every stage returned for the target and indexed by surrogate
        // position number. MapsHelper.mapFirst yields one position per number.
        final Map<Quotation, Iterable<QuotationPosition>> stagesMap = stageHandler.allPositionStages(targetStage);
        final ImmutableList<QuotationPosition> allPos = stagesMap.values().stream().flatMap(Streams::stream).collect(ImmutableList.toImmutableList());

        final Map<String, QuotationPosition> positionsBySPN = MapsHelper.mapFirst(allPos, QuotationPosition::getSurrogatePositionNumber);

        // The surrogate numbers that the measurement uses but this index lacks decide which copy
        // kinds are possible and which messages are returned.
        final Set<String> missingSurrogatePositionNumbers = MeasurementHelper.missingSurrogatePositionNumbers(measurement, positionsBySPN);

        final boolean hasPositions = !measurementPositions.isEmpty();
        final boolean hasPositionsWithMissingQP = !missingSurrogatePositionNumbers.isEmpty();
        // A full copy needs every position present, and a partial copy is offered when some are
        // missing. Example: 5 positions with 2 missing gives standard false and partial true,
        // while a measurement with no positions gets true for both.
        final boolean standardCopyIsPossible = !hasPositions || !hasPositionsWithMissingQP;
        final boolean partialCopyIsPossible = !hasPositions || hasPositionsWithMissingQP;

        boolean anotherMainMeasurementWithSamePssRO = false;
        boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO = false;

        // The PSS flags depend on the measurement type. A MAIN measurement with a PSS release
        // order sets the first flag without any count. A PARTIAL one counts other MAIN
        // measurements on that order in PSSRO_DISALLOW_NEW_MEASUREMENT_STATES and sets the second
        // flag when the count is above zero.
        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        if (null != releaseOrder)
        {
            final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();
            if (null != pssReleaseOrder)
            {
                final EMeasurementType measurementType = measurement.getMeasurementType();
                if (EMeasurementType.MAIN == measurementType)
                {
                    anotherMainMeasurementWithSamePssRO = true;
                }
                else if (EMeasurementType.PARTIAL == measurementType)
                {
                    final Long othersWithSamePssCount = measurementHandler.countOtherWithPssReleaseOrderInState(measurement,
                                                                                                                pssReleaseOrder,
                                                                                                                EMeasurementType.MAIN,
                                                                                                                EMeasurementState.PSSRO_DISALLOW_NEW_MEASUREMENT_STATES
                    );
                    anotherMainMeasurementWithInvalidStateStateWithSamePssRO = othersWithSamePssCount > 0L;
                }
            }
        }

        final ImmutableList.Builder<String> errorMessagesBuilder = ImmutableList.builder();
        // One message per missing surrogate number, fetched through getDE and naming the target
        // stage's QNumber, so the caller can show why a full copy is refused.
        for (final String missingSurrogatePositionNumber : missingSurrogatePositionNumbers)
        {
            final String translatedError = messageService.getDE(EMessageKey.MEASUREMENT_COPY__MISSING_SPN,
                                                                missingSurrogatePositionNumber,
                                                                targetStage.getQNumber()
            );
            errorMessagesBuilder.add(translatedError);
        }

        final Iterable<String> errorMessages = errorMessagesBuilder.build();

        return MeasurementDuplicateCheckResponse.of(measurement.getId(),
                                                    measurement.getMeasurementNumber(),
                                                    standardCopyIsPossible,
                                                    partialCopyIsPossible,
                                                    anotherMainMeasurementWithSamePssRO,
                                                    anotherMainMeasurementWithInvalidStateStateWithSamePssRO,
                                                    errorMessages
        );
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon duplicate(final long measurementId,
                                       @Nullable final Long targetStageId,
                                       final boolean allowPartialCopy,
                                       final boolean includeReleaseOrder,
                                       final boolean includePositions,
                                       final boolean optionCopyAmounts)
    {
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);

        final Quotation originalQuotation = measurement.getQuotation();
        final Long originalStageId = originalQuotation.getId();

        // Same target stage rule as duplicateCheck: a null or equal id keeps the copy on the
        // source stage.
        final boolean differentStage = null != targetStageId && !Objects.equals(originalStageId, targetStageId);

        final Long stageIdToBeUsed = differentStage ? targetStageId : originalStageId;
        final Quotation targetStage = stageHandler.byIdFailing(stageIdToBeUsed);

        final Map<Quotation, Iterable<QuotationPosition>> stagesMap = stageHandler.allPositionStages(targetStage);
        final ImmutableList<QuotationPosition> allPos = stagesMap.values().stream().flatMap(Streams::stream).collect(ImmutableList.toImmutableList());
        final Map<String, QuotationPosition> positionsBySPN = MapsHelper.mapFirst(allPos, QuotationPosition::getSurrogatePositionNumber);

        // Without partial copy permission, any surrogate number missing in the target aborts with
        // a DuplicationException that lists them all. For example, missing 01.02 and 03.04 give
        // the text "01.02, 03.04" in both the message and the detail.
        if (!allowPartialCopy)
        {
            final Set<String> missing = MeasurementHelper.missingSurrogatePositionNumbers(measurement, positionsBySPN);

            if (!missing.isEmpty())
            {
                final String missingSurrogatePositionNumbers = COMMA_JOINER.join(missing);
                final String msg = String.format("Positions: %s not present in Quotation", missingSurrogatePositionNumbers);
                throw new DuplicationException(msg,
                                               List.of(
                                                       RequestValidationException.Detail.of(FieldNamesFactory.simpleFieldName(EField.STAGE_POSITION_SURROGATE_NUMBER),
                                                                                            missingSurrogatePositionNumbers,
                                                                                            msg,
                                                                                            Message.of(
                                                                                                    EMessageKey.DUPLICATE_REQUEST_QUOTATION_POSITIONS_POSITION_NUMBER_MISSING,
                                                                                                    missingSurrogatePositionNumbers),
                                                                                            List.of()
                                                       )));
            }
        }

        // Whether the source uses the transposed view is passed to every position merge.
        final boolean flagMeasurementTransposed = measurement.getMeasurementViewType() == EMeasurementViewType.TRANSPOSED;

        // The copy is a new QUANTE_V2 entity, created by the current user and set to TEMPORARY
        // with reason COPY whatever the source's state was. The snapshot is taken of this new
        // entity, so history compares against the bare copy.
        final Measurement measurementCopy = entityFactory.measurement(EMeasurementOrigin.QUANTE_V2);
        measurementCopy.setCreatedByUser(userService.authenticatedUser());
        measurementService.switchMeasurementState(measurementCopy, EMeasurementState.TEMPORARY, EMeasurementStateReason.COPY);
        final MeasurementHistorySnapShot measurementHistorySnapShot = historyItemRoute.snapShot(measurementCopy);

        // The source header's accounting month is passed to every copied position.
        final LocalDate headerAccountingMonth = measurement.getAccountingMonth();

        // Measurement Position Copy
        final Function<MeasurementPosition, Optional<MeasurementPosition>> positionCopyFunction = source -> {
            // Picks the target quotation position. On a different stage it is looked up by
            // surrogate number. On the same stage the original position is kept while it is still
            // among the stage positions, and otherwise it is looked up by surrogate number.
            final QuotationPosition originalQuotationPosition = source.getQuotationPosition();
            final String surrogatePositionNumber = source.getSurrogatePositionNumber();

            final QuotationPosition quotationPosition;
            if (differentStage)
            {
                quotationPosition = positionsBySPN.get(surrogatePositionNumber);
            }
            else if (null != originalQuotationPosition && allPos.contains(originalQuotationPosition))
            {
                quotationPosition = originalQuotationPosition;
            }
            else
            {
                quotationPosition = positionsBySPN.get(surrogatePositionNumber);
            }

            // A position without a match, or whose short text differs from the quotation text
            // after trimming and ignoring case, gives Optional.empty instead of a copy.
            if (null != quotationPosition)
            {
                // The jumbo position, when one is found for the quotation position, is handed to
                // the mapper, and null otherwise.
                final Optional<QuotationPosition> jumboPositionCandidates = StageHelper.determineJumboPosition(quotationPosition);

                final String quotationPositionShortText = StringUtils.trimToEmpty(StringUtils.lowerCase(quotationPosition.getShortText()));
                final String measurementPositionShortText = StringUtils.trimToEmpty(StringUtils.lowerCase(source.getShortText()));

                final boolean similar = StringUtils.equalsIgnoreCase(quotationPositionShortText, measurementPositionShortText);

                if (similar)
                {
                    // A fresh position entity is merged from the source and the resolved quotation
                    // position. optionCopyAmounts and the transposed flag are passed through to
                    // the mapper.
                    final MeasurementPosition destination = entityFactory.measurementPosition();
                    final MeasurementPosition measurementPositionMerged = measurementPositionMapper.mergeMeasurementPosition(source,
                                                                                                                             destination,
                                                                                                                             quotationPosition,
                                                                                                                             jumboPositionCandidates.orElse(
                                                                                                                                     null),
                                                                                                                             headerAccountingMonth,
                                                                                                                             optionCopyAmounts,
                                                                                                                             flagMeasurementTransposed);
                    return Optional.of(measurementPositionMerged);
                }
            }

            return Optional.empty();
        };

        // ReleaseOrder Copy
        final Function<ReleaseOrder, ReleaseOrder> releaseOrderCopyFunction = releaseOrder -> {
            // Every copied release order is a new PSX-origin entity. Only name, order number and
            // origin are taken over directly, while the PSS and PSX links are filtered below.
            final ReleaseOrder to = entityFactory.releaseOrder(EReleaseOrderOrigin.PSX);

            final String name = StringUtils.trimToEmpty(releaseOrder.getName());
            final String orderNumber = StringUtils.trimToEmpty(releaseOrder.getOrderNumber());
            final EReleaseOrderOrigin origin = releaseOrder.getOrigin();
            final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();
            final String psxConstructionSiteReferenceId = releaseOrder.getPsxConstructionSiteReferenceId();
            final String psxReleaseOrderReferenceId = releaseOrder.getPsxReleaseOrderReferenceId();

            final PssReleaseOrder safePssReleaseOrder;
            final PsxBucket safePsxBucket;

            // Moving to another stage drops both links. On the same stage, a MAIN source drops
            // them, and a PARTIAL source keeps them only if no other MAIN measurement on that PSS
            // order is in PSSRO_DISALLOW_NEW_MEASUREMENT_STATES. Any other type keeps them.
            if (differentStage)
            {
                safePssReleaseOrder = null;
                safePsxBucket = PsxBucket.empty();
            }
            else
            {
                final EMeasurementType measurementType = measurement.getMeasurementType();
                if (EMeasurementType.MAIN == measurementType)
                {
                    safePssReleaseOrder = null;
                    safePsxBucket = PsxBucket.empty();
                }
                else if (EMeasurementType.PARTIAL == measurementType)
                {
                    final Long othersWithSamePssCount = measurementHandler.countOtherWithPssReleaseOrderInState(measurement,
                                                                                                                pssReleaseOrder,
                                                                                                                EMeasurementType.MAIN,
                                                                                                                EMeasurementState.PSSRO_DISALLOW_NEW_MEASUREMENT_STATES
                    );
                    safePssReleaseOrder = othersWithSamePssCount > 0L ? null : pssReleaseOrder;
                    // Keeping PSX data fetches it again through psxBucket, which calls the
                    // external service unless an id starts with pss_, in which case it returns the
                    // empty bucket.
                    safePsxBucket = othersWithSamePssCount > 0L ? PsxBucket.empty() : psxBucket(psxConstructionSiteReferenceId,
                                                                                                psxReleaseOrderReferenceId
                    );
                }
                else
                {
                    safePssReleaseOrder = pssReleaseOrder;
                    safePsxBucket = psxBucket(psxConstructionSiteReferenceId, psxReleaseOrderReferenceId);
                }
            }

            // to.getReferenceId() is passed as the reference id, so the new release order keeps
            // the id the factory gave it.
            final ReleaseOrderUpdateBucket releaseOrderUpdateBucket = ReleaseOrderUpdateBucket.of(name,
                                                                                                  orderNumber,
                                                                                                  to.getReferenceId(),
                                                                                                  measurementCopy,
                                                                                                  targetStage,
                                                                                                  to,
                                                                                                  origin,
                                                                                                  safePssReleaseOrder,
                                                                                                  safePsxBucket
            );

            // The mapper applies the bucket to the new release order and returns it.
            return releaseOrderMapper.merge(releaseOrderUpdateBucket);
        };

        // The copy draws a fresh measurement number from the service.
        final String measurementNumber = measurementService.determineNextMeasurementNumber();

        // duplicate measurement
        final Measurement duplicatedMeasurement = mapper.mergeMeasurement(measurement,
                                                                          measurementCopy,
                                                                          targetStage,
                                                                          measurementNumber,
                                                                          positionCopyFunction,
                                                                          releaseOrderCopyFunction,
                                                                          includeReleaseOrder,
                                                                          includePositions
        );

        // Totals are recalculated on the merged copy before it is saved, so the copy does not keep
        // the source's totals.
        measurementCalculators.standard().calculateAndApply(duplicatedMeasurement);

        // Other MAIN measurements on the same PSS order that are TEMPORARY are gathered for the
        // change message.
        final Iterable<Measurement> measurementsWithSamePSSRO = measurementHandler.otherWithPssReleaseOrderInState(duplicatedMeasurement,
                                                                                                                   EMeasurementType.MAIN,
                                                                                                                   ImmutableSet.of(EMeasurementState.TEMPORARY),
                                                                                                                   MAX_SAME_PSS_RO
        );

        // UNKNOWN and NONE as old values tell the validator and listeners that the copy had no
        // prior state or type.
        final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(duplicatedMeasurement,
                                                                                           EMeasurementState.UNKNOWN,
                                                                                           duplicatedMeasurement.getMeasurementState()
                                                                                                                .getMeasurementState(),
                                                                                           EMeasurementType.NONE,
                                                                                           duplicatedMeasurement.getMeasurementType(),
                                                                                           measurementsWithSamePSSRO
        );
        final Measurement measurementSaved = saveAndEmitMessage(measurementChangeBucket);

        // History compares the empty copy snapshot with the saved copy.
        historyItemRoute.persistChanges(measurementHistorySnapShot, measurementSaved);
        return mapper.map(measurementSaved);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon move(final long measurementId,
                                  @Nullable final Long targetStageId,
                                  final boolean allowPartialCopy,
                                  final boolean includeReleaseOrder,
                                  final boolean includePositions,
                                  final boolean optionCopyAmounts)
    {
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);

        final Quotation originalStage = measurement.getQuotation();
        final Long originalStageId = originalStage.getId();

        // The snapshot is taken before any check or change, so history covers the whole move.
        final MeasurementHistorySnapShot measurementHistorySnapShot = historyItemRoute.snapShot(measurement);

        final MeasurementState measurementStateOld = measurement.getMeasurementState();
        final EMeasurementState eMeasurementStateOld = measurementStateOld.getMeasurementState();

        // Measurements in an accounting state, or in a B2B blocking state on a B2B stage, cannot
        // be moved. This throws before the target stage is loaded.
        validateEditabilityFailing(measurement, eMeasurementStateOld, EMessageKey.RULE_MEASUREMENT_NOT_MOVED_DUE_TO_STATE);

        // Same target rule as duplicate: a null or equal id keeps the current stage, whose
        // positions are then remapped onto themselves by surrogate number.
        final boolean differentStage = null != targetStageId && !Objects.equals(originalStageId, targetStageId);

        final Long stageIdToBeUsed = differentStage ? targetStageId : originalStageId;
        final Quotation targetStage = stageHandler.byIdFailing(stageIdToBeUsed);

        // All positions of the target's stages are pooled and indexed by surrogate number for the
        // mapping below.
        final Map<Quotation, Iterable<QuotationPosition>> targetStagesMap = stageHandler.allPositionStages(targetStage);
        final ImmutableList<QuotationPosition> allTargetPos = targetStagesMap.values().stream().flatMap(Streams::stream).collect(ImmutableList.toImmutableList());
        final Map<String, QuotationPosition> targetPositionsBySPN = MapsHelper.mapFirst(allTargetPos, QuotationPosition::getSurrogatePositionNumber);

        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        // The source quotation positions come from the measurement's own positions, skipping those
        // without one.
        final ImmutableList<QuotationPosition> sourceQuotationPositions = measurementPositions.stream()
                                                                                              .map(MeasurementPosition::getQuotationPosition)
                                                                                              .filter(Objects::nonNull)
                                                                                              .collect(ImmutableList.toImmutableList());
        final Map<String, QuotationPosition> sourcePositionsBySPN = MapsHelper.mapFirst(sourceQuotationPositions,
                                                                                        QuotationPosition::getSurrogatePositionNumber);

        // Same check as duplicate: without partial permission, any surrogate number missing in the
        // target throws DuplicationException before anything moves.
        if (!allowPartialCopy)
        {
            final Set<String> missing = MeasurementHelper.missingSurrogatePositionNumbers(measurement, targetPositionsBySPN);

            if (!missing.isEmpty())
            {
                final String missingSurrogatePositionNumbers = COMMA_JOINER.join(missing);
                final String msg = String.format("Positions: %s not present in Quotation", missingSurrogatePositionNumbers);
                throw new DuplicationException(msg,
                                               List.of(
                                                       RequestValidationException.Detail.of(FieldNamesFactory.simpleFieldName(EField.STAGE_POSITION_SURROGATE_NUMBER),
                                                                                            missingSurrogatePositionNumbers,
                                                                                            msg,
                                                                                            Message.of(
                                                                                                    EMessageKey.DUPLICATE_REQUEST_QUOTATION_POSITIONS_POSITION_NUMBER_MISSING,
                                                                                                    missingSurrogatePositionNumbers),
                                                                                            List.of()
                                                       )));
            }
        }

        // Maps each source quotation position to the target position with the same surrogate
        // number. The LinkedHashMap keeps the measurement's position order, and a source with no
        // match gets no entry.
        final Map<QuotationPosition, QuotationPosition> positionMap = Maps.newLinkedHashMap();

        sourceQuotationPositions.forEach(sourcePos -> {
            final String spn = sourcePos.getSurrogatePositionNumber();
            if (targetPositionsBySPN.containsKey(spn))
            {
                final QuotationPosition targetPos = targetPositionsBySPN.get(spn);
                positionMap.put(sourcePos, targetPos);
            }
        });

        // The bucket carries the measurement, both stages and the mapping to the service.
        final MeasurementMoveBucket measurementMoveBucket = MeasurementMoveBucket.of(measurement, originalStage, targetStage, positionMap);

        // MeasurementService.move applies the stage change and the position mapping. This route
        // then saves, emits the message and writes history.
        final Measurement measurementMoved = measurementService.move(measurementMoveBucket);

        // UNKNOWN and NONE as old values and an empty related list go into the change bucket, so a
        // move is reported without the PSS sibling lookup the other paths do.
        final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurementMoved,
                                                                                           EMeasurementState.UNKNOWN,
                                                                                           measurementMoved.getMeasurementState()
                                                                                                           .getMeasurementState(),
                                                                                           EMeasurementType.NONE,
                                                                                           measurementMoved.getMeasurementType(),
                                                                                           ImmutableList.of()
        );

        final Measurement updatedMeasurement = saveAndEmitMessage(measurementChangeBucket);

        historyItemRoute.persistChanges(measurementHistorySnapShot, updatedMeasurement);
        return mapper.map(updatedMeasurement);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon delete(@NonNull final String referenceId)
    {
        // Both delete variants require OP_MEASUREMENT_DELETE before any lookup.
        userService.checkPrivilege(EPrivilege.OP_MEASUREMENT_DELETE);
        final Measurement measurement = measurementHandler.byReferenceIdFailing(referenceId);
        // The reference-id variant marks the change as QUANTE_V1 and passes emitMessage false, so
        // no queue deletion entry is written. The id variant below uses QUANTE_V2 and passes true.
        measurement.setLastOrigin(EMeasurementOrigin.QUANTE_V1);

        final Measurement measurementDeleted = deleteAndEmitMessage(measurement, false);

        return mapper.map(measurementDeleted);
    }

    @Override
    @Nonnull
    @Transactional
    public MeasurementCommon delete(final long id)
    {
        userService.checkPrivilege(EPrivilege.OP_MEASUREMENT_DELETE);
        final Measurement measurement = measurementHandler.byIdFailing(id);
        measurement.setLastOrigin(EMeasurementOrigin.QUANTE_V2);

        final Measurement measurementDeleted = deleteAndEmitMessage(measurement, true);

        return mapper.map(measurementDeleted);
    }

    @Nonnull
    private Measurement deleteAndEmitMessage(@NonNull final Measurement measurement, final boolean emitMessage)
    {
        // An already deleted measurement is returned as it is, with no validation, rename or
        // event, so a repeated delete has no effect.
        if (measurement.getEntityState() != EntityState.DELETED)
        {
            final MeasurementState measurementStateOld = measurement.getMeasurementState();
            final EMeasurementState eMeasurementStateOld = measurementStateOld.getMeasurementState();
            final EMeasurementType measurementTypeOld = measurement.getMeasurementType();

            // The same editability rule as move applies, with the not-deleted message key.
            validateEditabilityFailing(measurement, eMeasurementStateOld, EMessageKey.RULE_MEASUREMENT_NOT_DELETED_DUE_TO_STATE);

            final String measurementNumber = measurement.getMeasurementNumber();
            // The current number is kept in originalMeasurementNumber, and then the live number is
            // renamed. For example, "A-17" becomes "A-17_DELETED_" followed by the ISO date-time
            // that convertToDestination returns for now.
            measurement.setOriginalMeasurementNumber(measurementNumber);

            final LocalDateTime referenceDateTime = dateTimeHelperService.convertToDestination(DateTimeHelper.now());

            final String timeStampAsString = DateTimeHelper.toIsoDateTime(referenceDateTime);
            final String measurementNumberNew = String.format(MEASUREMENT_NUMBER_DELETED_FORMAT, measurementNumber, timeStampAsString);
            measurement.setMeasurementNumber(measurementNumberNew);
            // The reference id is replaced by a new random UUID, so the stored value differs from
            // the one used before deletion.
            measurement.setReferenceId(UUID.randomUUID().toString());

            // Entity state and measurement state are both set to DELETED before the handler's
            // delete call, so the deleted row is saved with both.
            measurement.setEntityState(EntityState.DELETED);
            measurementService.switchMeasurementState(measurement, EMeasurementState.DELETED, EMeasurementStateReason.USER);
            final Measurement measurementDeleted = measurementHandler.delete(measurement);

            // Other MAIN measurements on the same PSS order that are TEMPORARY are collected from
            // the deleted entity for the change message.
            final Iterable<Measurement> measurementsWithSamePSSRO = measurementHandler.otherWithPssReleaseOrderInState(measurementDeleted,
                                                                                                                       EMeasurementType.MAIN,
                                                                                                                       ImmutableSet.of(EMeasurementState.TEMPORARY),
                                                                                                                       MAX_SAME_PSS_RO
            );

            final MeasurementState measurementStateNew = measurementDeleted.getMeasurementState();
            final EMeasurementState eMeasurementStateNew = measurementStateNew.getMeasurementState();
            final EMeasurementType measurementTypeNew = measurementDeleted.getMeasurementType();

            // The change message is published for every deletion that gets this far, whatever
            // emitMessage says. emitMessage only controls the queue entry.
            final MeasurementChangeMessage measurementChangeMessage = MeasurementChangeMessage.of(this,
                                                                                                 measurementDeleted,
                                                                                                 eMeasurementStateOld,
                                                                                                 eMeasurementStateNew,
                                                                                                 measurementTypeOld,
                                                                                                 measurementTypeNew,
                                                                                                 measurementsWithSamePSSRO
            );
            applicationEventPublisher.publishEvent(measurementChangeMessage);

            if (emitMessage)
            {
                final Long measurementId = measurement.getId();
                queueService.deleted(EReferenceType.MEASUREMENT, measurementId);
            }

            return measurementDeleted;
        }

        return measurement;
    }

    private void validateEditabilityFailing(final Measurement measurement,
                                            final EMeasurementState eMeasurementStateOld,
                                            final EMessageKey ruleMeasurementNotDeletedDueToState)
    {
        // Blocking applies when the stage's B2B flag is TRUE and the old state is a B2B blocking
        // state, or when the old state is an accounting state on any stage. In every other case
        // the method returns without effect.
        final boolean usedInB2B = measurement.getQuotation()
                                             .getFlagB2B() == Boolean.TRUE && EMeasurementState.B2B_BLOCKING_STATES.contains(eMeasurementStateOld);
        final boolean usedInInvoice = EMeasurementState.ACCOUNTING_STATES.contains(eMeasurementStateOld);
        if (!usedInInvoice && !usedInB2B)
        {
            return;
        }

        // The message key comes from the caller: move passes the not-moved key and delete the
        // not-deleted key. Both are filled with the number and the translated state text.
        final String measurementNumber = measurement.getMeasurementNumber();
        final String stateTxt = messageService.get(eMeasurementStateOld);
        final String message = messageService.get(ruleMeasurementNotDeletedDueToState, measurementNumber, stateTxt);
        throw new BusinessRuleValidationException(message, ImmutableList.of());
    }

    @Nonnull
    private MeasurementPositionsUpdateBucket measurementPositionsBucket(@NonNull final MeasurementUpdateBucket measurementUpdateBucket,
                                                                        @NonNull final MeasurementUpdateRequest measurementUpdateRequest)
    {

        // A null position list in the request counts as empty and yields a bucket with no position
        // items.
        final List<MeasurementPositionUpdateItem> measurementPositionUpdateItems = MoreObjects.firstNonNull(measurementUpdateRequest.getMeasurementPositions(),
                                                                                                            List.of()
        );

        final Measurement measurement = measurementUpdateBucket.getEntity();
        final User assignedUser = measurementUpdateBucket.getAssignedUser();

        final Iterable<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(),
                                                                                            ImmutableList.of()
        );
        // The bucket's quotation positions are copied into an ImmutableSet, which drops repeated
        // entries before indexing.
        final Iterable<QuotationPosition> quotationPositions = ImmutableSet.copyOf(measurementUpdateBucket.getQuotationPositions());

        // Guava uniqueIndex builds id maps for the stored measurement positions and the quotation
        // positions, and it throws when two entries share an id.
        final Map<Long, MeasurementPosition> measurementPositionsById = Maps.uniqueIndex(measurementPositions, MeasurementPosition::getId);
        final Map<Long, QuotationPosition> quotationPositionsById = Maps.uniqueIndex(quotationPositions, QuotationPosition::getId);

        // Every quotation position id named in the request must be among the bucket's quotation
        // positions. Example: request ids {5, 7} against available {5, 6} leave {7}, and the
        // request fails with ResourceNotFoundException naming 7.
        final Set<Long> positionNumbersRequired = ImmutableSet.copyOf(measurementPositionUpdateItems.stream()
                                                                                                    .map(MeasurementPositionUpdateItem::getPositionId)
                                                                                                    .filter(Objects::nonNull)
                                                                                                    .iterator());

        final Set<Long> positionNumbersExisting = quotationPositionsById.keySet();

        final Sets.SetView<Long> positionIdsNotPresent = Sets.difference(positionNumbersRequired, positionNumbersExisting);

        if (!positionIdsNotPresent.isEmpty())
        {
            final String positionIds = POSITION_ID_ERROR_MSG_JOINER.join(positionIdsNotPresent);
            throw ResourceNotFoundException.of(QuotationPosition.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.STAGE_POSITION_ID), positionIds);
        }

        final ImmutableList.Builder<MeasurementPositionUpdateBucket> measurementPositionUpdateBucketsBuilder = ImmutableList.builder();

        for (final MeasurementPositionUpdateItem measurementPositionUpdateItem : measurementPositionUpdateItems)
        {
            // Items are matched to stored positions by measurement position id. An item whose id
            // is null or unknown gets a new position from the factory.
            final Long measurementPositionId = measurementPositionUpdateItem.getId();
            final MeasurementPosition measurementPosition = measurementPositionsById.getOrDefault(measurementPositionId,
                                                                                                  entityFactory.measurementPosition()
            );

            // Remarks are trimmed, and a null transposed sequence number or sort index becomes 0.
            // The other values go to the mapper as sent.
            final MeasurementPositionUpdateBucket measurementPositionUpdateBucket = MeasurementPositionUpdateBucket.of(measurementPositionId,
                                                                                                                       measurementPosition,
                                                                                                                       assignedUser,
                                                                                                                       measurementPositionUpdateItem.getPositionId(),
                                                                                                                       measurementPositionUpdateItem.getSurrogatePositionNumber(),
                                                                                                                       measurementPositionUpdateItem.getAmount(),
                                                                                                                       measurementPositionUpdateItem.getFactor1(),
                                                                                                                       measurementPositionUpdateItem.getFactor2(),
                                                                                                                       measurementPositionUpdateItem.getFactor3(),
                                                                                                                       StringUtils.trimToEmpty(
                                                                                                                               measurementPositionUpdateItem.getRemarks()),
                                                                                                                       measurementPositionUpdateItem.getAccountingMonth(),
                                                                                                                       measurementPositionUpdateItem.getSequenceNumberMeasurementStandard(),
                                                                                                                       MoreObjects.firstNonNull(
                                                                                                                               measurementPositionUpdateItem.getSequenceNumberMeasurementTransposed(),
                                                                                                                               0),
                                                                                                                       MoreObjects.firstNonNull(
                                                                                                                               measurementPositionUpdateItem.getTransposedSortIndex(),
                                                                                                                               0)
            );

            measurementPositionUpdateBucketsBuilder.add(measurementPositionUpdateBucket);
        }

        final ImmutableList<MeasurementPositionUpdateBucket> measurementPositionUpdateBuckets = measurementPositionUpdateBucketsBuilder.build();

        return MeasurementPositionsUpdateBucket.of(measurement, quotationPositions, assignedUser, measurementPositionUpdateBuckets);
    }

    @Nonnull
    private MeasurementTransposedRemarksUpdateBucket measurementTransposedRemarksUpdateBucket(@NonNull final MeasurementUpdateBucket measurementUpdateBucket,
                                                                                              @NonNull final MeasurementUpdateRequest measurementUpdateRequest)
    {

        final Measurement measurement = measurementUpdateBucket.getEntity();

        // A null remark list in the request counts as empty.
        final List<MeasurementTransposedRemarkUpdateItem> transposedRemarksUI = MoreObjects.firstNonNull(measurementUpdateRequest.getTransposedRemarks(),
                                                                                                         List.of()
        );

        final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks = MoreObjects.firstNonNull(measurement.getMeasurementTransposedRemarks(),
                                                                                                            ImmutableList.of()
        );

        // Stored remarks are indexed by their text, so an incoming remark is matched by equal text
        // rather than by id. Unmatched text takes the id of a new factory entity.
        final Map<String, MeasurementTransposedRemark> stringMeasurementTransposedRemarkMap = MapsHelper.mapFirst(measurementTransposedRemarks,
                                                                                                                  MeasurementTransposedRemark::getRemark
        );

        final ImmutableList.Builder<MeasurementTransposedRemarkUpdateBucket> updateBucketBuilder = ImmutableList.builder();

        for (final MeasurementTransposedRemarkUpdateItem transposedRemarkUpdateItem : transposedRemarksUI)
        {
            final String remark = transposedRemarkUpdateItem.getRemark();
            final Integer rowIndex = transposedRemarkUpdateItem.getRowIndex();

            final MeasurementTransposedRemark remarkOrNew = stringMeasurementTransposedRemarkMap.getOrDefault(remark,
                                                                                                              entityFactory.measurementTransposedRemark()
            );

            // Each update bucket carries the matched or new id, the text and the row index.
            final MeasurementTransposedRemarkUpdateBucket updateBucket = MeasurementTransposedRemarkUpdateBucket.of(remarkOrNew.getId(),
                                                                                                                    remark,
                                                                                                                    rowIndex
            );

            updateBucketBuilder.add(updateBucket);
        }

        final ImmutableList<MeasurementTransposedRemarkUpdateBucket> updateBuckets = updateBucketBuilder.build();

        return MeasurementTransposedRemarksUpdateBucket.of(measurement, updateBuckets);
    }

    @Nonnull
    MeasurementUpdateBucket measurementBucket(@NonNull final MeasurementUpdateRequest request)
    {
        // A new measurement draws the next measurement number up front and starts as a QUANTE_V2
        // entity in TEMPORARY with reason USER.
        final String measurementNumber = measurementService.determineNextMeasurementNumber();
        final Measurement measurement = entityFactory.measurement(EMeasurementOrigin.QUANTE_V2); // default as create
        measurementService.switchMeasurementState(measurement, EMeasurementState.TEMPORARY, EMeasurementStateReason.USER);

        return measurementBucket(true, request, measurement, measurementNumber);
    }

    @Nonnull
    MeasurementUpdateBucket measurementBucket(@NonNull final Long id, @NonNull final MeasurementUpdateRequest request)
    {
        // Update loads the stored entity and keeps its current number.
        final Measurement existing = measurementHandler.byIdFailing(id);
        final String measurementNumber = existing.getMeasurementNumber();

        return measurementBucket(false, request, existing, measurementNumber);
    }

    @Nonnull
    MeasurementUpdateBucket measurementBucket(final boolean create,
                                              @NonNull final MeasurementUpdateRequest request,
                                              @NonNull final Measurement measurement,
                                              @NonNull final String measurementNumber)
    {
        // The trimmed number goes into the bucket as the reference measurement id.
        final String refMeasurementId = StringUtils.trimToEmpty(measurementNumber);

        final Long assignedUserId = request.getAssignedUserId();

        final User authenticatedUser = userService.authenticatedUser();
        // On create the authenticated user is the creator. On update the stored creator stays, and
        // the authenticated user is used only when none is stored.
        final User createdByUser = create ? authenticatedUser : (User) MoreObjects.firstNonNull(measurement.getCreatedByUser(), authenticatedUser);
        final User assignedUser = userHandler.byIdFailing(assignedUserId);

        final Long stageId = request.getQuotationId();

        final Quotation stage = stageHandler.byIdFailing(stageId);
        final EQStageType stageType = stage.getStageType();

        // On update, the stages already used by the measurement's positions are added, so
        // positions from other stages remain in the position set. A new measurement has none to
        // add.
        final Iterable<Quotation> additionalStages = create ? ImmutableSet.of() : stageHandler.stagesUsedInPositions(measurement);

        // The stage type selects the cost unit view modes. allPositionStages returns the stages as
        // map keys and their positions as values, which are flattened below.
        final Iterable<ECostUnitCEViewMode> eCostUnitCEViewModes = ECostUnitCEViewMode.modesForMeasurement(stageType);
        final Map<Quotation, Iterable<QuotationPosition>> stagesMap = stageHandler.allPositionStages(stage, additionalStages, eCostUnitCEViewModes, true);

        final Iterable<Quotation> allStages = stagesMap.keySet();
        final Iterable<QuotationPosition> allPositions = stagesMap.values().stream().flatMap(Streams::stream).collect(ImmutableList.toImmutableList());

        final ReleaseOrderUpdateItem releaseOrderUpdateItem = request.getReleaseOrder();

        // An existing release order is reused and updated. Otherwise a new PSX-origin one is
        // created for the bucket.
        final ReleaseOrder releaseOrder = null != measurement.getReleaseOrder() ? measurement.getReleaseOrder()
                                                                                : entityFactory.releaseOrder(EReleaseOrderOrigin.PSX);

        // bucket() parses the requested PSX or PSS ids and loads the PSS release order they point
        // to, if any.
        final ReleaseOrderUpdateBucket bucket = bucket(measurement, stage, releaseOrderUpdateItem, releaseOrder);

        final PssReleaseOrder pssReleaseOrder = bucket.getPssReleaseOrder();
        // Other MAIN measurements on the requested PSS release order in
        // PSSRO_DISALLOW_NEW_MAIN_MEASUREMENTS are fetched with 1 as the last argument. They go
        // into the bucket for the validators.
        final Iterable<Measurement> measurements = measurementHandler.otherWithPssReleaseOrderInState(measurement,
                                                                                                      pssReleaseOrder,
                                                                                                      EMeasurementType.MAIN,
                                                                                                      EMeasurementState.PSSRO_DISALLOW_NEW_MAIN_MEASUREMENTS,
                                                                                                      1
        );

        // QUANTE_V2 as origin and the false flag are fixed values for both create and update.
        return MeasurementUpdateBucket.of(request,
                                          measurementNumber,
                                          measurement,
                                          EMeasurementOrigin.QUANTE_V2,
                                          stage,
                                          allStages,
                                          allPositions,
                                          stagesMap,
                                          createdByUser,
                                          assignedUser,
                                          refMeasurementId,
                                          bucket,
                                          false,
                                          measurements
        );
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public Pair<String, byte[]> csv(final long id, @NonNull final String csvExportTypeCandidate)
    {
        final Measurement measurement = measurementHandler.byIdFailing(id);
        // An unknown export type string is rejected by lookupFailing after the measurement is
        // loaded.
        final ECsvExportType csvExportType = ECsvExportType.lookupFailing(csvExportTypeCandidate);

        final String measurementNumber = measurement.getMeasurementNumber();
        final String csvExportName = csvExportType.name();
        final String csvContent = csvExportService.generate(csvExportType, measurement);

        // The file name combines the measurement number with the export type's enum name.
        final String fileName = messageService.get(EExportFileName.MEASUREMENT_AS_CSV, measurementNumber, csvExportName);

        // CSV content is encoded as UTF-8.
        return Pair.of(fileName, csvContent.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public Pair<String, byte[]> print(final long measurementId,
                                      @NonNull final String templateCandidate,
                                      @NonNull final String fontSizeCandidate,
                                      @NonNull final Map<String, String> allRequestParams,
                                      @Nullable final LocalDate printDateCandidate,
                                      final int transposedColumnAmount,
                                      final int transposedHeaderLength,
                                      @Nullable final Long overrideContractorId)
    {
        // The template lookup returns an Optional. An unknown string skips all work and ends in
        // the enum exception at the bottom, while an unknown font size falls back to DEFAULT.
        final Optional<EMeasurementPrintTemplate> printTemplateCandidate = EMeasurementPrintTemplate.lookup(templateCandidate);

        final EPrintFontSize printFontSize = EPrintFontSize.lookup(fontSizeCandidate, EPrintFontSize.DEFAULT);

        // Boolean print options are read from all request parameters.
        final Iterable<EBooleanPrintOption> booleanPrintOptions = PrintOptionHelper.measurementPrintOptions(allRequestParams);

        // The print date falls back to today.
        final LocalDate printDate = MoreObjects.firstNonNull(printDateCandidate, DateTimeHelper.today());

        // An override contractor is loaded only when an id is given, and stays null otherwise.
        final User overrideContractor = null != overrideContractorId ? userHandler.byIdFailing(overrideContractorId)
                                                                     : null;

        if (printTemplateCandidate.isPresent())
        {
            final EMeasurementPrintTemplate eMeasurementPrintTemplate = printTemplateCandidate.get();

            // The print bucket is built outside the try, so a failed measurement lookup propagates
            // as it is instead of becoming a PDFGenerationException.
            final MeasurementPrintBucket measurementPrintBucket = measurementPrintBucket(measurementId);

            try
            {
                final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();

                final String name = fileName(measurementPrintBucket, eMeasurementPrintTemplate, printFontSize);

                final LocalDate projectExecutionEndDate = measurementPrintBucket.getMeasurement().getProjectExecutionEndDate();

                // The transfer-of-perils date is the last day of the year of the project execution
                // end date. An end date in any month of a year maps to 31 December of that year,
                // and no end date gives null.
                final LocalDate transferOfPerilsDate = null != projectExecutionEndDate ? projectExecutionEndDate.withMonth(12).withDayOfMonth(31) : null;

                switch (eMeasurementPrintTemplate)
                {
                    // UNKNOWN throws IllegalArgumentException inside the try, so the catch turns
                    // it into a PDFGenerationException like any other failure.
                    case UNKNOWN:
                        throw new IllegalArgumentException(String.format("Print Template Candidate: %s not known", templateCandidate));
                    case STANDARD:
                    {
                        // Standard, transposed and grouped all take the print options, print date,
                        // transfer-of-perils date and override contractor. Each pairs its own
                        // configuration with its own mapper output.
                        final MeasurementStandardPrintConfiguration standardPrintConfiguration = MeasurementStandardPrintConfiguration.of(
                                MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR,
                                booleanPrintOptions,
                                printDate,
                                transferOfPerilsDate,
                                overrideContractor);

                        final MeasurementPrintStandard measurementPrintStandard = measurementPrintMapper.mapStandard(measurementPrintBucket,
                                                                                                                     booleanPrintOptions);

                        final byte[] buffer = pdfRoute.generatePDF(measurementPrintStandard,
                                                                   standardPrintConfiguration,
                                                                   printFontSize,
                                                                   configurationCompany);
                        return Pair.of(name, buffer);
                    }
                    case TRANSPOSED:
                    {
                        // The transposed layout also takes the requested column amount and header
                        // length, with 30 passed as a fixed argument between them.
                        final MeasurementTransposedPrintConfiguration printConfiguration = MeasurementTransposedPrintConfiguration.of(
                                MeasurementTransposedPrintConfiguration.DEFAULT_HEADER_BG_COLOR,
                                transposedColumnAmount,
                                30,
                                transposedHeaderLength, booleanPrintOptions, printDate, transferOfPerilsDate, overrideContractor);

                        final MeasurementPrintTransposed measurementPrintTransposed = measurementPrintMapper.mapRotated(measurementPrintBucket,
                                                                                                                        booleanPrintOptions);

                        final byte[] buffer = pdfRoute.generatePDF(measurementPrintTransposed, printConfiguration, printFontSize, configurationCompany);

                        return Pair.of(name, buffer);
                    }
                    case GROUPED:
                    {
                        final MeasurementGroupedPrintConfiguration groupedPrintConfiguration = MeasurementGroupedPrintConfiguration.of(
                                MeasurementGroupedPrintConfiguration.DEFAULT_HEADER_BG_COLOR,
                                booleanPrintOptions,
                                printDate,
                                transferOfPerilsDate,
                                overrideContractor);

                        final MeasurementPrintGrouped measurementPrintGrouped = measurementPrintMapper.mapGrouped(measurementPrintBucket,
                                                                                                                  booleanPrintOptions);

                        final byte[] buffer = pdfRoute.generatePDF(measurementPrintGrouped,
                                                                   groupedPrintConfiguration,
                                                                   printFontSize,
                                                                   configurationCompany);

                        return Pair.of(name, buffer);
                    }
                }
            }
            catch (final Exception e)
            {
                // Any exception from the switch is logged with its cause and rethrown as
                // PDFGenerationException. The message names the measurement id and the template
                // string.
                final String msg = String.format("Error generating PDF: %s for Measurement: %s and Template: %s",
                                                 e.getMessage(),
                                                 measurementId,
                                                 templateCandidate
                );
                log.error(msg, e);
                throw new PDFGenerationException(msg);
            }

            // Reached when the switch has no case for a known template, such as PRELIMINARY, which
            // only the multi-measurement print handles.
            return EMPTY;
        }

        // throwEnumException builds the error from the field name, the rejected string and
        // EMeasurementPrintTemplate.allowedKeys, and the result is thrown here.
        throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PRINT_TEMPLATE),
                                           templateCandidate,
                                           EMeasurementPrintTemplate.class,
                                           EMeasurementPrintTemplate::allowedKeys);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public Pair<String, byte[]> print(@NonNull final Iterable<Long> measurementIds,
                                      @NonNull final String templateCandidate,
                                      @Nullable final Long overrideContractorId)
    {
        final Optional<EMeasurementPrintTemplate> printTemplateCandidate = EMeasurementPrintTemplate.lookup(templateCandidate);

        // The multi-measurement print uses fixed defaults: DEFAULT font size, no boolean options
        // and today's date.
        final EPrintFontSize printFontSize = EPrintFontSize.DEFAULT;

        final Iterable<EBooleanPrintOption> booleanPrintOptions = ImmutableSet.of();

        final LocalDate printDate = DateTimeHelper.today();

        final User overrideContractor = null != overrideContractorId ? userHandler.byIdFailing(overrideContractorId)
                                                                     : null;

        if (printTemplateCandidate.isPresent())
        {
            final EMeasurementPrintTemplate eMeasurementPrintTemplate = printTemplateCandidate.get();

            // The selected measurements are loaded by id.
            final Iterable<Measurement> measurements = measurementHandler.allByIds(measurementIds);

            // All selected measurements must share one quotation number. More than one number
            // throws DuplicationException, and so does none, which happens when no measurement was
            // loaded.
            final ImmutableSet<String> quotationNumbers = Streams.stream(measurements)
                                                                 .map(Measurement::getQuotation)
                                                                 .map(Quotation::getQuotationNumber)
                                                                 .collect(ImmutableSet.toImmutableSet());

            if (Iterables.size(quotationNumbers) > 1)
            {
                throw new DuplicationException("Mehr als eine Angebotsnummer in den gewählten Aufmaßen", ImmutableList.of());
            }

            if (Iterables.isEmpty(quotationNumbers))
            {
                throw new DuplicationException("Keine Angebotsnummer in den gewählten Aufmaßen", ImmutableList.of());
            }
            final String quotationNumber = quotationNumbers.stream().iterator().next();
            // The first quotation with that number supplies the header and the discounts map used
            // by the preliminary mapper.
            final Quotation quotation = stageHandler.firstByQuotationNumberFailing(quotationNumber);

            final Map<Long, BigDecimal> addendumDiscounts = stageHandler.stageDiscountsAsMap(quotation);

            // The company configuration is fetched before the try here, so a failure there is not
            // wrapped in PDFGenerationException.
            final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();

            try
            {
                switch (eMeasurementPrintTemplate)
                {
                    case UNKNOWN:
                        throw new IllegalArgumentException(String.format("Print Template Candidate: %s not known", templateCandidate));
                    // Only PRELIMINARY produces a file here, with a null transfer-of-perils date
                    // and a timestamped file name. Other known templates fall through to EMPTY.
                    case PRELIMINARY:
                    {
                        final MeasurementPreliminaryStandardPrintConfiguration printConfiguration = MeasurementPreliminaryStandardPrintConfiguration.of(
                                MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR,
                                booleanPrintOptions,
                                printDate,
                                null,
                                overrideContractor);

                        final MeasurementPrintPreliminaryStandard measurementPrintStandard = measurementPrintMapper.mapPreliminaryStandard(measurements,
                                                                                                                                           quotation,
                                                                                                                                           addendumDiscounts);

                        final byte[] buffer = pdfRoute.generatePDF(measurementPrintStandard,
                                                                   printConfiguration,
                                                                   printFontSize,
                                                                   configurationCompany);

                        final String dateForFile = dateTimeHelperService.timeStampForFile();
                        final String name = messageService.get(EExportFileName.MEASUREMENT_PRELIMINARY_AS_PDF, dateForFile);
                        return Pair.of(name, buffer);
                    }
                }
            }
            catch (final Exception e)
            {
                final String msg = String.format("Error generating PDF: %s for Measurement: %s and Template: %s",
                                                 e.getMessage(),
                                                 measurementIds,
                                                 templateCandidate
                );
                log.error(msg, e);
                throw new PDFGenerationException(msg);
            }

            return EMPTY;
        }

        throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PRINT_TEMPLATE),
                                           templateCandidate,
                                           EMeasurementPrintTemplate.class,
                                           EMeasurementPrintTemplate::allowedKeys);
    }

    @Override
    @Nonnull
    public Triple<String, String, byte[]> exportCustomerTemplate(@NonNull final Iterable<Long> measurementIds) throws IOException
    {
        // The export requires MEASUREMENT__EXPORT_CUSTOMER_TEMPLATE before anything is loaded.
        userService.checkPrivilege(EPrivilege.MEASUREMENT__EXPORT_CUSTOMER_TEMPLATE);

        final Iterable<Measurement> measurements = measurementHandler.allByIds(measurementIds);

        // The positions of all selected measurements are flattened into one list in selection
        // order. Their stages and customers are collected as distinct sets.
        final Iterable<MeasurementPosition> measurementPositions = Streams.stream(measurements)
                                                                          .flatMap(item -> item.getMeasurementPositions().stream())
                                                                          .collect(ImmutableList.toImmutableList());

        final Iterable<Quotation> stages = Streams.stream(measurements)
                                                  .map(Measurement::getQuotation)
                                                  .collect(ImmutableSet.toImmutableSet());

        final Iterable<Customer> customers = Streams.stream(stages).map(Quotation::getCustomer).collect(ImmutableSet.toImmutableSet());

        // The customer check comes first, so a selection that spans customers reports that error
        // even when it also spans stages.
        if (Iterables.size(customers) > 1)
        {
            final String error = messageService.get(Message.of(EMessageKey.MULTIPLE_CUSTOMERS_ASSOCIATED_ERROR));
            throw new BusinessRuleValidationException(error, List.of());
        }

        if (Iterables.size(stages) > 1)
        {
            final String error = messageService.get(Message.of(EMessageKey.MULTIPLE_STAGES_ASSOCIATED_ERROR));
            throw new BusinessRuleValidationException(error, List.of());
        }

        // With one stage and one customer, the header values come from the first measurement. Its
        // PSS release order supplies the order number, the project number and the place as order
        // text, and empty strings are used when there is none.
        final Measurement measurement = measurements.iterator().next();
        final Quotation stage = stages.iterator().next();

        final Customer customer = customers.iterator().next();

        final Optional<CustomerTemplate> templateCandidate = customerTemplateHandler.findFirstByCustomer(customer);

        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        final PssReleaseOrder pssReleaseOrder = null != releaseOrder ? releaseOrder.getPssReleaseOrder() : null;

        final String orderNumber = null != pssReleaseOrder ? pssReleaseOrder.getReleaseOrderNumber() : "";
        final String projectNumber = null != pssReleaseOrder ? pssReleaseOrder.getProjectNumber() : "";
        final String orderText = null != pssReleaseOrder ? pssReleaseOrder.getPlace() : "";

        // A customer without a template fails with the customer name as the only message argument.
        if (templateCandidate.isEmpty())
        {
            final String error = messageService.get(Message.of(EMessageKey.NO_CUSTOMER_TEMPLATE_ERROR, List.of(customer.getName())));
            throw new BusinessRuleValidationException(error, List.of());
        }

        final List<String> errorDetails = Lists.newArrayList();

        final CustomerTemplate customerTemplate = templateCandidate.get();

        // A null algorithm becomes UNKNOWN before matching, so a template without an algorithm
        // matches a service only if one reports UNKNOWN.
        final ECustomerTemplateAlgorithm algorithm = MoreObjects.firstNonNull(customerTemplate.getAlgorithm(), ECustomerTemplateAlgorithm.UNKNOWN);

        final Optional<CustomerTemplateExportService> customerTemplateExportServiceOptional = customerTemplateExportServices.stream()
                                                                                                                            .filter(item -> algorithm == item.algorithm())
                                                                                                                            .findFirst();

        if (customerTemplateExportServiceOptional.isPresent())
        {
            final CustomerTemplateExportService customerTemplateExportService = customerTemplateExportServiceOptional.get();

            final FileStore fileStore = customerTemplate.getFileStore();
            if (null != fileStore)
            {
                // FileStoreHelper returns the stored template bytes, or empty when there are none.
                final Optional<byte[]> bytesOptional = FileStoreHelper.fetchBytes(fileStore);

                if (bytesOptional.isPresent())
                {
                    final byte[] buffer = bytesOptional.get();

                    // The stored template is read from memory, and the export service writes the
                    // filled workbook to the output buffer. The media type also comes from the
                    // service.
                    try (final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                         final ByteArrayOutputStream bos = new ByteArrayOutputStream())
                    {

                        customerTemplateExportService.detailXLS(bis, bos, stage, projectNumber, orderNumber, orderText, measurementPositions);

                        final String mediaType = customerTemplateExportService.mediaType();

                        final byte[] byteArray = bos.toByteArray();

                        final String fileName = fileName(fileStore, stage, measurement, customerTemplate);

                        return Triple.of(mediaType, fileName, byteArray);
                    }
                }
                // Reaching this line means the file store had no bytes. Each failing branch adds
                // one reason and falls through to the shared error below.
                errorDetails.add("no file data associated with customer template");
            }
            else
            {
                errorDetails.add("no file associated with customer template");
            }
        }
        else
        {
            errorDetails.add("no service for algorithm: " + algorithm);
        }

        // The customer name is inserted as the first detail, ahead of the reason, before the
        // message is built.
        errorDetails.add(0, customer.getName());
        final String error = messageService.get(Message.of(EMessageKey.NO_CUSTOMER_TEMPLATE_ERROR, ImmutableList.copyOf(errorDetails)));
        throw new BusinessRuleValidationException(error, List.of());
    }

    @Nonnull
    private String fileName(@NonNull final FileStore fileStore,
                            @NonNull final Quotation stage,
                            @NonNull final Measurement measurement,
                            @NonNull final CustomerTemplate customerTemplate)
    {
        // The suffix is the text after the last dot of the uploaded original name, so
        // "template.xlsx" gives "xlsx". A name without a dot gives an empty suffix.
        final String fileSuffix = StringUtils.substringAfterLast(fileStore.getUploadOriginalFilename(), ".");

        final String dateForFile = dateTimeHelperService.dateForFile();
        final String orderNumber = MeasurementHelper.effectiveOrderNumber(measurement);
        // The cost center is that of the assigned user at the project execution start date, or
        // empty when none is found.
        final String costCenter = EmployeeHelper.currentUserCostCenterNotFailing(measurement.getAssignedUser(), measurement.getProjectExecutionStartDate())
                                                .map(UserCostCenter::getCostCenter)
                                                .orElse("");
        final String alias = stage.getAlias();

        final String fileNamePattern = customerTemplate.getFileNamePattern();

        // The template's pattern takes MessageFormat arguments {0} date, {1} order number, {2}
        // stage alias, {3} cost center and {4} suffix. For example, "{1}_{0}.{4}" gives the order
        // number, an underscore, the date, a dot and the suffix.
        return MessageFormat.format(fileNamePattern, dateForFile, orderNumber, alias, costCenter, fileSuffix);
    }

    @Nonnull
    private MeasurementPrintBucket measurementPrintBucket(final long measurementId)
    {
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);
        final Quotation stage = measurement.getQuotation();

        // The measurement's own stage is passed in both quotation slots of the print bucket.
        return MeasurementPrintBucket.of(measurement, stage, stage);
    }

    @Nonnull
    private ReleaseOrderUpdateBucket bucket(@NonNull final Measurement measurement,
                                            @NonNull final Quotation quotation,
                                            @NonNull final ReleaseOrderUpdateItem releaseOrderUpdateItem,
                                            @NonNull final ReleaseOrder releaseOrder)
    {
        // A new random reference id is generated on each call and passed to the bucket.
        final String randomReferenceId = UUID.randomUUID().toString();

        final String psxConstructionSiteIdRequested = StringUtils.trimToEmpty(releaseOrderUpdateItem.getPsxConstructionSiteReferenceId());
        final String psxReleaseOrderIdRequested = StringUtils.trimToEmpty(releaseOrderUpdateItem.getPsxReleaseOrderReferenceId());

        // Ids prefixed with pss_ carry a PSS release order id. "pss_42" parses to 42, while
        // "pss_x" or an unprefixed id gives null.
        final Long constructionSitePSSIdCandidate = StringUtils.startsWith(psxConstructionSiteIdRequested, "pss_") ? Longs.tryParse(StringUtils.removeStart(
                psxConstructionSiteIdRequested,
                "pss_")) : null;
        final Long releaseOrderPSSIdCandidate = StringUtils.startsWith(psxReleaseOrderIdRequested, "pss_") ? Longs.tryParse(StringUtils.removeStart(
                psxReleaseOrderIdRequested,
                "pss_")) : null;

        // The construction site value wins when both ids parse.
        final Long pssReleaseOrderId = null != constructionSitePSSIdCandidate ? constructionSitePSSIdCandidate : releaseOrderPSSIdCandidate;

        final boolean isPSS = null != pssReleaseOrderId;
        // With a PSS id the order is loaded and the origin becomes PSS. Otherwise the origin is
        // PSX with no PSS order.
        final PssReleaseOrder pssReleaseOrder = isPSS ? pssHandler.byExternalPssReleaseOrderIdFailing(pssReleaseOrderId) : null;

        final EReleaseOrderOrigin origin = isPSS ? EReleaseOrderOrigin.PSS : EReleaseOrderOrigin.PSX;

        // The PSX bucket is built from the same requested ids, and it stays empty whenever either
        // id is a pss_ id.
        final PsxBucket psxBucket = psxBucket(psxConstructionSiteIdRequested, psxReleaseOrderIdRequested);

        // Name and order number are trimmed before entering the bucket.
        final String name = StringUtils.trimToEmpty(releaseOrderUpdateItem.getName());
        final String orderNumber = StringUtils.trimToEmpty(releaseOrderUpdateItem.getOrderNumber());

        return ReleaseOrderUpdateBucket.of(name,
                                           orderNumber,
                                           randomReferenceId,
                                           measurement,
                                           quotation,
                                           releaseOrder,
                                           origin,
                                           pssReleaseOrder,
                                           psxBucket
        );
    }

    @Nonnull
    private PsxBucket psxBucket(@NonNull final String psxConstructionSiteIdRequested, @NonNull final String psxReleaseOrderIdRequested)
    {
        // Either id carrying the pss_ prefix means no external PSX lookup, and the empty bucket is
        // returned.
        final boolean isPSS = StringUtils.startsWith(psxConstructionSiteIdRequested, "pss_") || StringUtils.startsWith(psxReleaseOrderIdRequested, "pss_");

        final boolean hasConstructionSiteId = StringUtils.isNotBlank(psxConstructionSiteIdRequested);
        final boolean hasReleaseOrderId = StringUtils.isNotBlank(psxReleaseOrderIdRequested);

        // A construction site id takes precedence and fetches the site from the external client. A
        // release order id is fetched only when no site id is given, and with both blank the
        // bucket is empty.
        if (!isPSS)
        {
            if (hasConstructionSiteId)
            {
                final ExtPsxConstructionSiteCommon extPsxConstructionSiteCommon = psxConstructionSiteClientService.constructionSite(psxConstructionSiteIdRequested);

                return psxBucket(extPsxConstructionSiteCommon);
            }
            else if (hasReleaseOrderId)
            {
                final ExtPsxReleaseOrderCommon extPsxReleaseOrderCommon = psxReleaseOrderClientService.releaseOrder(psxReleaseOrderIdRequested);

                return psxBucket(extPsxReleaseOrderCommon);
            }
        }

        return PsxBucket.empty();
    }

    @Nonnull
    private static PsxBucket psxBucket(@NonNull final ExtPsxConstructionSiteCommon extPsxConstructionSiteCommon)
    {
        // Fills a bucket of type CONSTRUCTION_SITE. Both PSX number slots get the site's number,
        // and the release order fields come from the release order data attached to the site.
        final Long psxEntityId = extPsxConstructionSiteCommon.getId();
        final String psxEntityType = "CONSTRUCTION_SITE";

        final String psxNumber = extPsxConstructionSiteCommon.getPsxNumber();
        final String psxConstructionSitePsxNumber = extPsxConstructionSiteCommon.getPsxNumber();
        final String psxReleaseOrderPsxNumber = extPsxConstructionSiteCommon.getReleaseOrderPsxNumber();

        // Numeric ids are turned into strings by concatenation with "".
        final String psxConstructionSiteReferenceId = "" + extPsxConstructionSiteCommon.getId();
        final String psxReleaseOrderReferenceId = "" + extPsxConstructionSiteCommon.getReleaseOrderId();

        final String psxProjectNumber = extPsxConstructionSiteCommon.getProjectNumber();
        // The general project number is passed as received, while the construction site project
        // number is trimmed.
        final String psxConstructionSiteProjectNumber = StringUtils.trimToEmpty(extPsxConstructionSiteCommon.getProjectNumber());

        final String psxReleaseOrderOrderNumber = extPsxConstructionSiteCommon.getReleaseOrderOrderNumber();

        final String street = extPsxConstructionSiteCommon.getStreet();
        final String streetNo = extPsxConstructionSiteCommon.getStreetNo();
        final String zipCode = extPsxConstructionSiteCommon.getZipCode();
        final String city = extPsxConstructionSiteCommon.getCity();

        // The location text has the form street, space, number, comma, zip code, space, city.
        final String psxConstructionSiteLocation = street + " " + streetNo + ", " + zipCode + " " + city;

        final String psxConstructionSiteStateName = extPsxConstructionSiteCommon.getConstructionSiteStateName();
        final String psxReleaseOrderStateName = extPsxConstructionSiteCommon.getReleaseOrderStateName();

        return PsxBucket.of(psxEntityId,
                            psxEntityType,
                            psxNumber,
                            psxConstructionSitePsxNumber,
                            psxReleaseOrderPsxNumber,
                            psxConstructionSiteReferenceId,
                            psxReleaseOrderReferenceId,
                            psxProjectNumber,
                            psxConstructionSiteProjectNumber,
                            psxReleaseOrderOrderNumber,
                            psxConstructionSiteLocation,
                            psxConstructionSiteStateName,
                            psxReleaseOrderStateName);
    }

    @Nonnull
    private static PsxBucket psxBucket(@NonNull final ExtPsxReleaseOrderCommon psxReleaseOrder)
    {
        // Fills a bucket of type RELEASE_ORDER. The release order's PSX number fills all three
        // number slots, and the construction site fields are empty strings.
        final Long psxEntityId = psxReleaseOrder.getId();
        final String psxEntityType = "RELEASE_ORDER";

        final String psxNumber = psxReleaseOrder.getPsxNumber();
        final String psxConstructionSitePsxNumber = psxReleaseOrder.getPsxNumber();
        final String psxReleaseOrderPsxNumber = psxReleaseOrder.getPsxNumber();

        final String psxConstructionSiteReferenceId = "";
        // Only the release order reference id is set, from the numeric id.
        final String psxReleaseOrderReferenceId = "" + psxReleaseOrder.getId();

        final String psxProjectNumber = "";
        final String psxConstructionSiteProjectNumber = "";

        final String psxReleaseOrderOrderNumber = psxReleaseOrder.getOrderNumber();

        final String psxConstructionSiteLocation = "";

        final String psxConstructionSiteStateName = "";
        final String psxReleaseOrderStateName = psxReleaseOrder.getReleaseOrderStateName();

        return PsxBucket.of(psxEntityId,
                            psxEntityType,
                            psxNumber,
                            psxConstructionSitePsxNumber,
                            psxReleaseOrderPsxNumber,
                            psxConstructionSiteReferenceId,
                            psxReleaseOrderReferenceId,
                            psxProjectNumber,
                            psxConstructionSiteProjectNumber,
                            psxReleaseOrderOrderNumber,
                            psxConstructionSiteLocation,
                            psxConstructionSiteStateName,
                            psxReleaseOrderStateName);
    }

    @Nonnull
    private Optional<PsxReleaseOrder> psxReleaseOrder(@NonNull final String psxReleaseOrderIdRequested)
    {
        // A blank id gives Optional.empty without any lookup.
        if (StringUtils.isBlank(psxReleaseOrderIdRequested))
        {
            return Optional.empty();
        }

        // Loads the stored PSX release order by reference id, or starts a new entity, then
        // overwrites it with the external service's data and saves it.
        final PsxReleaseOrder entity = psxHandler.byReferenceIdNotFailing(psxReleaseOrderIdRequested).orElse(entityFactory.psxReleaseOrder());

        final ExtPsxReleaseOrderCommon extPsxReleaseOrderCommon = psxReleaseOrderClientService.releaseOrder(psxReleaseOrderIdRequested);

        psxMapper.merge(entity, extPsxReleaseOrderCommon);

        final PsxReleaseOrder psxReleaseOrderUpdated = psxHandler.update(entity);

        return Optional.of(psxReleaseOrderUpdated);
    }

    @Nonnull
    private MeasurementCommon mergeAndPersist(@NonNull final MeasurementUpdateBucket measurementUpdateBucket,
                                              @NonNull final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket,
                                              @NonNull final MeasurementTransposedRemarksUpdateBucket measurementTransposedRemarksUpdateBucket)
    {
        // The snapshot is taken before any merge so that persistChanges compares against the
        // entity as it was before the request.
        final MeasurementHistorySnapShot measurementHistorySnapShot = historyItemRoute.snapShot(measurementUpdateBucket.getEntity());

        final Measurement measurement = measurementUpdateBucket.getEntity();

        // The old state and type are captured before the merge so that the change bucket holds the
        // values the request started from.
        final MeasurementState measurementStateOld = measurement.getMeasurementState();
        final EMeasurementState eMeasurementStateOld = measurementStateOld.getMeasurementState();
        final EMeasurementType measurementTypeOld = measurement.getMeasurementType();

        final Quotation stage = measurementUpdateBucket.getQuotation();
        // A missing sheet number is assigned on the entity here. NO_OP is enough because the value
        // is saved with the merged measurement.
        ensureSheetNumber(measurement, stage, NO_OP);

        // The header is merged first, then the positions and the transposed remarks from their own
        // buckets.
        final Measurement measurementMerged = mapper.mergeMeasurement(measurementUpdateBucket);

        mapper.mergeMeasurementPositions(measurementPositionsUpdateBucket);
        mapper.mergeMeasurementTransposedRemarks(measurementTransposedRemarksUpdateBucket);

        // Calculators run after all merges so the totals reflect the new positions, and
        // validBeforeUpdate then checks the calculated entity.
        measurementCalculators.standard().calculateAndApply(measurementMerged);

        validators.measurementValidation(measurementUpdateBucket).validBeforeUpdate().validate();

        final MeasurementState measurementStateNew = measurement.getMeasurementState();
        final EMeasurementState eMeasurementStateNew = measurementStateNew.getMeasurementState();
        final EMeasurementType measurementTypeNew = measurement.getMeasurementType();

        // Other PARTIAL measurements on the same PSS order that are TEMPORARY go into the change
        // bucket.
        final Iterable<Measurement> measurementsWithSamePSSRO = measurementHandler.otherWithPssReleaseOrderInState(measurement,
                                                                                                                   EMeasurementType.PARTIAL,
                                                                                                                   ImmutableSet.of(EMeasurementState.TEMPORARY),
                                                                                                                   MAX_SAME_PSS_RO);

        final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurementMerged,
                                                                                           eMeasurementStateOld,
                                                                                           eMeasurementStateNew,
                                                                                           measurementTypeOld,
                                                                                           measurementTypeNew,
                                                                                           measurementsWithSamePSSRO
        );

        // State change validation runs before the save, so a rejected transition throws without a
        // save, queue entry or event.
        validators.measurementStateChange(measurementChangeBucket).validate();

        final Measurement updatedMeasurement = saveAndEmitMessage(measurementChangeBucket);

        historyItemRoute.persistChanges(measurementHistorySnapShot, updatedMeasurement);

        // The measurement's usage record is updated, and its stage is marked as referenced.
        entityUsageService.update(updatedMeasurement);
        entityUsageService.reference(stage);

        return mapper.map(updatedMeasurement);
    }

    @Override
    @Transactional
    public boolean handlePssReleaseOrderUpdate(@NonNull final Long referenceId)
    {
        // Returns false only when no PSS release order has this id. A found order returns true
        // whether or not the name changed.
        final Optional<PssReleaseOrder> pssReleaseOrderCandidate = pssHandler.byIdNotFailing(referenceId);

        if (pssReleaseOrderCandidate.isPresent())
        {
            final PssReleaseOrder pssReleaseOrder = pssReleaseOrderCandidate.get();

            final String releaseOrderNamePrevious = pssReleaseOrder.getReleaseOrderNameSelectPrevious();
            final String releaseOrderNameCurrent = pssReleaseOrder.getReleaseOrderNameSelectCurrent();

            // Work happens only when the previous and current selected names differ, ignoring
            // case.
            if (!StringUtils.equalsIgnoreCase(releaseOrderNamePrevious, releaseOrderNameCurrent))
            {
                final Iterable<ReleaseOrder> releaseOrders = releaseOrderHandler.allByPssReleaseOrderAndName(pssReleaseOrder);

                final ImmutableList.Builder<Measurement> measurementsUpdate = ImmutableList.builder();

                for (final ReleaseOrder releaseOrder : releaseOrders)
                {
                    final Measurement measurement = releaseOrder.getMeasurement();

                    final String releaseOrderName = StringUtils.trimToEmpty(releaseOrder.getName());
                    final String constructionSite = StringUtils.trimToEmpty(measurement.getConstructionSite());

                    // The construction site text follows the rename only when it matched the old
                    // release order name, trimmed and ignoring case. For example, a release order
                    // "Hall 3" and a site "hall 3" both take the new name, while a site with other
                    // text keeps it.
                    if (StringUtils.equalsIgnoreCase(releaseOrderName, constructionSite))
                    {
                        measurement.setConstructionSite(releaseOrderNameCurrent);
                    }

                    // Every release order the handler returned is renamed to the current name.
                    releaseOrder.setName(releaseOrderNameCurrent);

                    measurementsUpdate.add(measurement);
                }

                final ImmutableList<Measurement> measurementsUpdated = measurementsUpdate.build();

                // Each measurement is saved with unchanged state and type, no change message and
                // refreshUpdated false. It still gets a queue update entry.
                for (final Measurement measurement : measurementsUpdated)
                {
                    final MeasurementState measurementState = measurement.getMeasurementState();
                    final EMeasurementState eMeasurementState = measurementState.getMeasurementState();

                    final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurement,
                                                                                                       eMeasurementState,
                                                                                                       eMeasurementState,
                                                                                                       measurement.getMeasurementType(),
                                                                                                       measurement.getMeasurementType(),
                                                                                                       ImmutableList.of()
                    );

                    saveAndEmitMessage(measurementChangeBucket, false, false);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    @Transactional
    @Nonnull
    public MeasurementImportResultListCommon fromFile(@NonNull final MultipartFile[] multiPartFiles)
    {
        final ImmutableList.Builder<MeasurementXlsImportResult> measurementXLSImportResultBuilder = ImmutableList.builder();

        // Files that cannot be read, or that yield no extract result, add nothing, so the result
        // list can be shorter than the input.
        for (final MultipartFile multipartFile : multiPartFiles)
        {
            final Optional<MeasurementXlsImportResult> importResultOptional = handleMultiPart(multipartFile);
            importResultOptional.ifPresent(measurementXLSImportResultBuilder::add);
        }

        final ImmutableList<MeasurementXlsImportResult> measurementXlsExtractResults = measurementXLSImportResultBuilder.build();

        return mapper.map(measurementXlsExtractResults);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public MeasurementAvailableStatesCommon availableStates(final long measurementId)
    {
        final Measurement measurement = measurementHandler.byIdFailing(measurementId);
        // The service computes which states the measurement may move to, and the mapper combines
        // them with the measurement.
        final AvailableMeasurementStates availableMeasurementStates = measurementService.availableStates(measurement);

        return mapper.mapAvailableStates(measurement, availableMeasurementStates);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public MeasurementValidationResponse validate(@NonNull final MeasurementValidationRequest validationRequest)
    {
        // A null id list counts as empty, which yields no warnings.
        final List<Long> measurementIds = MoreObjects.firstNonNull(validationRequest.getMeasurementIds(), ImmutableList.of());

        final Iterable<Measurement> measurements = measurementHandler.allByIds(measurementIds);

        final List<Triple<MeasurementPosition, String, Iterable<EMeasurementValidationFlag>>> validationWarnings = Lists.newArrayList();

        for (final Measurement measurement : measurements)
        {
            final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

            // Only positions whose type is in WAGE_AND_VALUE_TYPES are checked, and other types
            // never produce warnings.
            final List<MeasurementPosition> measurementPositionsToBeValidated = measurementPositions.stream()
                                                                                                    .filter(item -> IterableUtils.contains(EPositionType.WAGE_AND_VALUE_TYPES,
                                                                                                                                           item.getPositionType()))
                                                                                                    .collect(ImmutableList.toImmutableList());

            for (final MeasurementPosition measurementPosition : measurementPositionsToBeValidated)
            {
                final QuotationPosition quotationPosition = measurementPosition.getQuotationPosition();

                // A position without a quotation position, or whose quotation position has no
                // stage, is flagged NOT_EXISTING_IN_QUOTATION.
                if (null != quotationPosition)
                {
                    final Quotation stage = quotationPosition.getQuotation();

                    if (null != stage)
                    {
                        final EQStageType stageType = stage.getStageType();
                        final EQStageState stageState = stage.getStageState();

                        // A stage is accountable only if both its type and its state are in the
                        // accountable sets; otherwise the position is flagged NOT_COMMISSIONED.
                        // For example, an accountable type in a non-accountable state still warns.
                        final boolean accountableType = IterableUtils.contains(EQStageType.MEASUREMENT_ACCOUNTABLE_STAGE_TYPES, stageType);

                        final boolean accountableState = IterableUtils.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState);

                        if (accountableType && accountableState)
                        {
                            // all accountable
                        }
                        else
                        {
                            final String message = messageService.get(EMessageKey.RULE_MEASUREMENT_NOT_COMMISSIONED_POSITION_WARNING,
                                                                      measurement.getMeasurementNumber(),
                                                                      measurementPosition.getSurrogatePositionNumber()
                            );
                            validationWarnings.add(Triple.of(measurementPosition,
                                                             message,
                                                             ImmutableSet.of(EMeasurementValidationFlag.NOT_COMMISSIONED)));
                        }
                    }
                    else
                    {
                        final String message = messageService.get(EMessageKey.RULE_MEASUREMENT_NOT_EXISTING_POSITION_WARNING,
                                                                  measurement.getMeasurementNumber(),
                                                                  measurementPosition.getSurrogatePositionNumber()
                        );
                        validationWarnings.add(Triple.of(measurementPosition,
                                                         message,
                                                         ImmutableSet.of(EMeasurementValidationFlag.NOT_EXISTING_IN_QUOTATION)));
                    }
                }
                else
                {
                    final String message = messageService.get(EMessageKey.RULE_MEASUREMENT_NOT_EXISTING_POSITION_WARNING,
                                                              measurement.getMeasurementNumber(),
                                                              measurementPosition.getSurrogatePositionNumber()
                    );
                    validationWarnings.add(Triple.of(measurementPosition, message, ImmutableSet.of(EMeasurementValidationFlag.NOT_EXISTING_IN_QUOTATION)));
                }
            }
        }

        // The mapper turns the position, message and flag triples into the validation response.
        return mapper.mapToInvoiceMeasurementValidation(validationWarnings);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public Pair<String, byte[]> boqXLSCluster35(final long id) throws IOException
    {
        // Requires the Cluster 3.5 download privilege before loading.
        userService.checkPrivilege(EPrivilege.MEASUREMENT__BOQ_CLUSTER35_MEASUREMENT_DOWNLOAD_ALLOW);

        final Measurement measurement = measurementHandler.byIdFailing(id);
        final Quotation quotation = measurement.getQuotation();

        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        // Each measurement position becomes one export row through map(MeasurementPosition),
        // collected into a list before the template is opened.
        final Iterable<BillOfQuantitiesMeasurementExport> boqStream = measurementPositions.stream().map(this::map).collect(ImmutableList.toImmutableList());

        // The template is read from the classpath on each call, so the packaged file stays
        // unchanged. The bytes written are those of the workbook that the export service returns.
        try (final InputStream fis = FileHelper.fisFromResource(getClass(), BOQ_CLUSTER_35_TEMPLATE_PATH);
             final ByteArrayOutputStream bos = new ByteArrayOutputStream();)
        {
            final XSSFWorkbook template = new XSSFWorkbook(fis);

            final XSSFWorkbook workbook = billOfQuantitiesMeasurementXlsCluster35ExportService.detailXLS(template,
                                                                                                          BOQ_CLUSTER_35_MEASUREMENT_SHEET_NAME,
                                                                                                          measurement.getMeasurementNumber(),
                                                                                                          boqStream
            );
            // Makes the first sheet the active one in the written file.
            workbook.setActiveSheet(0);

            workbook.write(bos);
            final byte[] bytes = bos.toByteArray();

            final String dateForFile = dateTimeHelperService.dateForFile();
            final String quotationNumber = quotation.getQuotationNumber();
            // The file name uses the date and the quotation number.
            final String fileName = messageService.get(EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX, dateForFile, quotationNumber);

            return Pair.of(fileName, bytes);
        }
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public Pair<String, byte[]> boqXLSSubContractor(final long id) throws IOException
    {
        // This export is guarded by a different privilege than the Cluster 3.5 export.
        userService.checkPrivilege(EPrivilege.QUOTATION__BOQ_MEASUREMENT_DOWNLOAD_ALLOW);

        final Measurement measurement = measurementHandler.byIdFailing(id);

        final Quotation stage = measurement.getQuotation();

        // The rows come from the stage's quotation positions under COMMISSION__COST_UNIT_CE across
        // all returned stages, not from the measurement's positions.
        final Map<Quotation, Iterable<QuotationPosition>> allPositions = stageHandler.allPositionStages(stage, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE, true);

        // The stream is lazy: sorting by grouping level and mapping happen when detailXLS reads
        // it. map(QuotationPosition) puts the ordered amount in the product column.
        final Stream<BillOfQuantitiesMeasurementExport> boqStream = allPositions.values().stream()
                                                                                .flatMap(Streams::stream)
                                                                                .sorted(QuotationPositionGroupingLevelComparator.of(true))
                                                                                .map(this::map)
                ;

        try (final InputStream fis = FileHelper.fisFromResource(getClass(), "/xls/BillOfQuantities_Measurement_XLS_Template.xlsx");
             final ByteArrayOutputStream bos = new ByteArrayOutputStream();)
        {
            // The company name from configuration goes into the workbook.
            final String companyName = companyConfig.getCompanyName();

            final XSSFWorkbook template = new XSSFWorkbook(fis);
            final XSSFWorkbook workbook = billOfQuantitiesMeasurementXlsSubContractorExportService.detailXLS(template,
                                                                                                             companyName,
                                                                                                             "Aufmass",
                                                                                                             "Positionen",
                                                                                                             measurement,
                                                                                                             boqStream);
            workbook.setActiveSheet(0);

            workbook.write(bos);
            final byte[] bytes = bos.toByteArray();

            final String dateForFile = dateTimeHelperService.dateForFile();
            final String qNumber = stage.getQNumber();
            // The file name uses the stage QNumber, where the Cluster 3.5 export uses the
            // quotation number.
            final String fileName = messageService.get(EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX, dateForFile, qNumber);

            return Pair.of(fileName, bytes);
        }
    }

    @Override
    @Transactional
    @Nonnull
    public MeasurementPatchResponse patchAccountingMonthPlanned(@NonNull final MeasurementPatchRequest patchRequest)
    {
        final Set<Long> measurementIds = patchRequest.getMeasurementIds();
        final Object value = patchRequest.getValue();

        // A value that is neither LocalDate nor String is ignored. The response reports success
        // with no ids, and nothing is changed.
        if (!(value instanceof LocalDate) && !(value instanceof String))
        {
            return MeasurementPatchResponse.of(true, ImmutableList.of());
        }

        final LocalDate referenceDate;
        // A String must be in ISO yyyy-MM-dd form. A malformed one makes LocalDate.parse throw
        // DateTimeParseException before any measurement is loaded.
        if (value instanceof String)
        {
            final String valueAsString = (String) value;
            referenceDate = LocalDate.parse(valueAsString, DateTimeFormatter.ISO_LOCAL_DATE);
        }
        else
        {
            referenceDate = (LocalDate) value;
        }

        final ImmutableList.Builder<Long> successIDsBuilder = ImmutableList.builder();

        // All ids are loaded together before any measurement is changed.
        final Iterable<Measurement> allMeasurements = measurementHandler.byIdsFailing(measurementIds);
        for (final Measurement measurement : allMeasurements)
        {
            measurement.setAccountingMonthPlanned(referenceDate);
            // Only the planned month changes, so state and type go in as both old and new. Saving
            // with externalChange false skips the change message, and refreshUpdated true is kept.
            final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurement,
                                                                                               measurement.getMeasurementState().getMeasurementState(),
                                                                                               measurement.getMeasurementState().getMeasurementState(),
                                                                                               measurement.getMeasurementType(),
                                                                                               measurement.getMeasurementType(),
                                                                                               ImmutableList.of());
            final Measurement measurementUpdated = saveAndEmitMessage(measurementChangeBucket, false, true);

            // The ids of the saved measurements are collected as the success list.
            successIDsBuilder.add(measurementUpdated.getId());
        }

        final ImmutableList<Long> successIds = successIDsBuilder.build();

        return MeasurementPatchResponse.of(true, successIds);
    }

    @Override
    @Transactional
    @Nonnull
    public MeasurementPatchResponse patchRemarksInternal(@NonNull final MeasurementPatchRequest patchRequest)
    {
        final Set<Long> measurementIds = patchRequest.getMeasurementIds();
        final Object value = patchRequest.getValue();

        // Only String values are applied; any other value returns success with an empty id list.
        if (!(value instanceof String))
        {
            return MeasurementPatchResponse.of(true, ImmutableList.of());
        }

        final String valueAsString = (String) value;

        final ImmutableList.Builder<Long> successIDsBuilder = ImmutableList.builder();

        final Iterable<Measurement> allMeasurements = measurementHandler.byIdsFailing(measurementIds);
        for (final Measurement measurement : allMeasurements)
        {
            // The same text is written to every selected measurement, and each is saved without a
            // change message.
            measurement.setRemarksInternal(valueAsString);
            final MeasurementChangeBucket measurementChangeBucket = MeasurementChangeBucket.of(measurement,
                                                                                               measurement.getMeasurementState().getMeasurementState(),
                                                                                               measurement.getMeasurementState().getMeasurementState(),
                                                                                               measurement.getMeasurementType(),
                                                                                               measurement.getMeasurementType(),
                                                                                               ImmutableList.of());
            final Measurement measurementUpdated = saveAndEmitMessage(measurementChangeBucket, false, true);

            successIDsBuilder.add(measurementUpdated.getId());
        }

        final ImmutableList<Long> successIds = successIDsBuilder.build();

        return MeasurementPatchResponse.of(true, successIds);
    }

    @Nonnull
    private BillOfQuantitiesMeasurementExport map(@NonNull final MeasurementPosition measurementPosition)
    {
        // Export row from a measurement position: the product is the measured product, and the
        // discount is set to zero.
        final BillOfQuantitiesMeasurementExport boq = new BillOfQuantitiesMeasurementExport();

        boq.setUnit(measurementPosition.getUnit());
        boq.setShortText(measurementPosition.getShortText());
        boq.setSurrogatePositionNumber(measurementPosition.getSurrogatePositionNumber());
        boq.setPricePerUnit(measurementPosition.getPricePerUnit());
        boq.setRemarks(measurementPosition.getRemarks());
        boq.setPriceAggregated(measurementPosition.getPriceAggregated());

        boq.setProduct(measurementPosition.getProduct());
        boq.setDiscount(BigDecimal.ZERO);

        return boq;
    }

    @Nonnull
    private BillOfQuantitiesMeasurementExport map(@NonNull final QuotationPosition quotationPosition)
    {
        // Export row from a quotation position: the ordered amount fills the product column, and
        // the discount is set to zero.
        final BillOfQuantitiesMeasurementExport boq = new BillOfQuantitiesMeasurementExport();

        boq.setUnit(quotationPosition.getUnit());
        boq.setShortText(quotationPosition.getShortText());
        boq.setSurrogatePositionNumber(quotationPosition.getSurrogatePositionNumber());
        boq.setPricePerUnit(quotationPosition.getPricePerUnit());
        boq.setRemarks(quotationPosition.getRemarks());
        boq.setPriceAggregated(quotationPosition.getPriceAggregated());

        boq.setProduct(quotationPosition.getOrderedAmount());
        boq.setDiscount(BigDecimal.ZERO);

        return boq;
    }

    @Nonnull
    private Optional<MeasurementXlsImportResult> handleMultiPart(@NonNull final MultipartFile multiPartFile)
    {
        try
        {
            // Reads the upload and lets the XLS import service extract it. An IOException while
            // reading is printed, and the file yields Optional.empty.
            final String originalFilename = StringUtils.trimToEmpty(multiPartFile.getOriginalFilename());

            final byte[] fileContent = multiPartFile.getBytes();

            final Optional<MeasurementXlsExtractResult> measurementXLSImportResultCandidate = measurementXLSImportService.handleMultiPart(fileContent);

            // Warnings go into an insertion-ordered set, so identical messages appear once, in the
            // order first seen.
            final Set<String> importErrors = Sets.newLinkedHashSet();

            if (measurementXLSImportResultCandidate.isPresent())
            {
                final MeasurementXlsExtractResult measurementXlsExtractResult = measurementXLSImportResultCandidate.get();

                final String quotationNumber = measurementXlsExtractResult.getQuotationNumber();
                final Integer stageVersion = measurementXlsExtractResult.getStageVersion();
                final Integer personalNumber = measurementXlsExtractResult.getPersonalNumber();

                // The personal number decides the assigned user. A found number uses that user,
                // with a warning when the number is 0. A missing or unknown number uses the
                // authenticated user and adds a warning.
                final User user;
                if (null != personalNumber)
                {
                    final Optional<User> userCandidate = userHandler.byPersonalNumberNotFailing(personalNumber);

                    if (userCandidate.isPresent())
                    {
                        if (personalNumber == 0)
                        {
                            importErrors.add(String.format("Mitarbeiter mit Personalnummer: '%s' wird verwendet, ist das korrekt?", personalNumber));
                        }
                        user = userCandidate.get();
                    }
                    else
                    {
                        importErrors.add(String.format("Mitarbeiter mit Personalnummer: '%s' nicht gefunden, verwende angemeldeten Mitarbeiter",
                                                       personalNumber));
                        user = userService.authenticatedUser();
                    }
                }
                else
                {
                    importErrors.add("Keine Personalnummer angegeben:, verwende angemeldeten Mitarbeiter");
                    user = userService.authenticatedUser();
                }

                // The sheet's quotation number and version select the primary stage. The positions
                // of every quotation with that number are pooled and indexed by surrogate number
                // and by position number.
                final Quotation primaryStage = stageHandler.firstByQuotationNumberFailing(quotationNumber, stageVersion);
                final List<Quotation> quotations = stageHandler.allQuotationsByQuotationNumberFailing(primaryStage);

                final ImmutableList<QuotationPosition> allPositions = quotations.stream()
                                                                                .flatMap(item -> MoreObjects.firstNonNull(item.getQuotationPositions(),
                                                                                                                          ImmutableList.<QuotationPosition>of()).stream())
                                                                                .collect(ImmutableList.toImmutableList());

                final Map<String, QuotationPosition> positionsByPosNr = MapsHelper.mapFirst(allPositions,
                                                                                            QuotationPosition::getPositionNumber);
                final Map<String, QuotationPosition> positionsBySPN = MapsHelper.mapFirst(allPositions, QuotationPosition::getSurrogatePositionNumber);

                // Standard sequence numbers count from 1 over imported rows only, so skipped rows
                // use no number.
                final AtomicInteger sequenceNumberStandard = new AtomicInteger(1);

                final Iterable<MeasurementXLSImportRow> positions = measurementXlsExtractResult.getPositions();

                final ImmutableList.Builder<MeasurementPosition> measurementPositionBuilder = ImmutableList.builder();

                for (final MeasurementXLSImportRow position : positions)
                {
                    final String positionNumber = position.getPositionNumber();

                    final BigDecimal amount = position.getAmount();
                    final BigDecimal factor1 = position.getFactor1();
                    final BigDecimal factor2 = position.getFactor2();
                    final BigDecimal factor3 = position.getFactor3();

                    final String remarks = StringUtils.trimToEmpty(position.getRemarks());

                    final String asIsShortText = StringUtils.trimToEmpty(position.getShortText());
                    final BigDecimal asIsProduct = MoreObjects.firstNonNull(position.getProduct(), BigDecimal.ZERO);
                    final BigDecimal asIsPricePerUnit = MoreObjects.firstNonNull(position.getPricePerUnit(), BigDecimal.ZERO);
                    final BigDecimal asIsPriceAggregated = MoreObjects.firstNonNull(position.getPricePerAggregated(), BigDecimal.ZERO);

                    // Rows with a blank position number are skipped without a warning.
                    if (StringUtils.isBlank(positionNumber))
                    {
                        continue;
                    }

                    // The row's number is tried as a surrogate number first, then as a plain
                    // position number. With neither, the row is skipped with a warning.
                    final QuotationPosition quotationPositionBySPN = positionsBySPN.get(positionNumber);
                    final QuotationPosition quotationPosition = null == quotationPositionBySPN ? positionsByPosNr.get(positionNumber)
                                                                                               : quotationPositionBySPN;

                    if (null == quotationPosition)
                    {
                        importErrors.add(String.format("Aufmaßposition mit Positionsnummer: '%s' nicht gefunden", positionNumber));
                        continue;
                    }

                    final Optional<QuotationPosition> jumboPositionCandidate = StageHelper.determineJumboPosition(quotationPosition);

                    final MeasurementPosition measurementPosition = entityFactory.measurementPosition();

                    measurementPosition.setAmount(amount);
                    measurementPosition.setFactor1(factor1);
                    measurementPosition.setFactor2(factor2);
                    measurementPosition.setFactor3(factor3);
                    measurementPosition.setRemarks(remarks);
                    // Imported positions get the current month as accounting month, and 0 as both
                    // the transposed and the invoice sequence number.
                    measurementPosition.setAccountingMonth(DateTimeHelper.thisMonth());

                    measurementPosition.setSequenceNumberMeasurementStandard(sequenceNumberStandard.getAndIncrement());
                    measurementPosition.setSequenceNumberMeasurementTransposed(0);

                    measurementPosition.setSequenceNumberInvoice(0);

                    final String expectedShortText = quotationPosition.getShortText();
                    // A short text that differs ignoring case only adds a warning naming both
                    // texts.
                    if (!StringUtils.equalsIgnoreCase(asIsShortText, expectedShortText))
                    {
                        importErrors.add(String.format("Kurztext der Position: '%s' stimmt nicht überein: %s <-> %s",
                                                       positionNumber,
                                                       asIsShortText,
                                                       expectedShortText));
                    }

                    // The product is recomputed from the amount and the three factors and compared
                    // by value, so scale differences such as 2.0 against 2.00 do not warn.
                    final BigDecimal expectedProduct = ProductCalculatorHelper.product(amount, factor1, factor2, factor3);
                    if (expectedProduct.compareTo(asIsProduct) != 0)
                    {
                        importErrors.add(String.format("Produkt der Position '%s' stimmt nicht überein: %s <-> %s",
                                                       positionNumber,
                                                       expectedProduct,
                                                       asIsProduct));
                    }

                    // The unit price is rounded to two places half up before comparing, so 12.345
                    // becomes 12.35 and a sheet value of 12.34 then warns.
                    final BigDecimal expectedPricePerUnit = quotationPosition.getPricePerUnit().setScale(2, RoundingMode.HALF_UP);
                    if (expectedPricePerUnit.compareTo(asIsPricePerUnit) != 0)
                    {
                        importErrors.add(String.format("EP der Position: '%s' stimmt nicht überein: %s <-> %s",
                                                       positionNumber,
                                                       asIsPricePerUnit,
                                                       expectedPricePerUnit));
                    }

                    // The total is the product times the rounded unit price, rounded to two
                    // places. For example, product 3 and price 12.35 give 37.05.
                    final BigDecimal expectedPriceAggregated = expectedProduct.multiply(expectedPricePerUnit).setScale(2, RoundingMode.HALF_UP);
                    if (expectedPriceAggregated.compareTo(asIsPriceAggregated) != 0)
                    {
                        importErrors.add(String.format("GP der Position: '%s' stimmt nicht überein: %s <-> %s",
                                                       positionNumber,
                                                       asIsPriceAggregated,
                                                       expectedPriceAggregated));
                    }

                    // Mismatches only add warnings. The row is still imported, merged with its
                    // quotation position and the jumbo position when one is found.
                    final MeasurementPosition measurementPositionMerged = measurementPositionMapper.mergeQuotationPositionIntoMeasurementPosition(
                            measurementPosition,
                            quotationPosition,
                            jumboPositionCandidate.orElse(
                                    null));

                    measurementPositionBuilder.add(measurementPositionMerged);
                }

                final Iterable<MeasurementPosition> measurementPositions = measurementPositionBuilder.build();

                // A new QUANTE_V2 measurement is created, and the snapshot is taken before its
                // number, stage, user and other fields are set.
                final Measurement measurement = entityFactory.measurement(EMeasurementOrigin.QUANTE_V2);

                final String measurementNumber = measurementService.determineNextMeasurementNumber();
                final MeasurementHistorySnapShot measurementHistorySnapShot1 = historyItemRoute.snapShot(measurement);

                measurement.setMeasurementNumber(measurementNumber);
                measurement.setQuotation(primaryStage);
                measurement.setAssignedUser(user);

                // A new PSX-origin release order is linked both ways and named from the sheet.
                final ReleaseOrder releaseOrder = entityFactory.releaseOrder(EReleaseOrderOrigin.PSX);
                releaseOrder.setMeasurement(measurement);
                releaseOrder.setName(measurementXlsExtractResult.getReleaseOrder());

                // Imported measurements are fixed as PARTIAL, standard view and
                // COMMISSION__COST_UNIT_CE, in TEMPORARY with reason XLS_UPLOAD.
                measurement.setMeasurementType(EMeasurementType.PARTIAL);
                measurement.setMeasurementViewType(EMeasurementViewType.STANDARD);
                measurement.setCostUnitCEViewMode(ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE);
                measurementService.switchMeasurementState(measurement, EMeasurementState.TEMPORARY, EMeasurementStateReason.XLS_UPLOAD);
                measurement.setReleaseOrder(releaseOrder);
                measurement.setConstructionSite(measurementXlsExtractResult.getConstructionSite());
                measurement.setProjectExecutionStartDate(measurementXlsExtractResult.getProjectExecutionStart());
                measurement.setProjectExecutionEndDate(measurementXlsExtractResult.getProjectExecutionEnd());
                measurement.setRemarks(measurementXlsExtractResult.getRemarks());

                // Both accounting months are the first day of the project start month, falling
                // back to today when the sheet gives no start. A start in mid-month gives the
                // first of that month.
                final LocalDate safeProjectExecutionStart = MoreObjects.firstNonNull(measurementXlsExtractResult.getProjectExecutionStart(),
                                                                                     DateTimeHelper.today());
                measurement.setAccountingMonth(YearMonth.from(safeProjectExecutionStart).atDay(1));
                measurement.setAccountingMonthPlanned(YearMonth.from(safeProjectExecutionStart).atDay(1));

                measurement.setMeasurementPositions(ImmutableList.copyOf(measurementPositions));

                // Each position gets its back reference to the measurement before the calculators
                // run.
                measurementPositions.forEach(measurementPosition -> measurementPosition.setMeasurement(measurement));

                measurementCalculators.standard().calculateAndApply(measurement);

                // Warnings are joined with commas and cut to their first 2000 characters.
                final String importErrorText = StringUtils.left(IMPORT_ERROR_JOINER.join(importErrors), 2000);
                measurement.setImportErrors(importErrorText);
                measurement.setImportFileName(originalFilename);

                // Saved through the handler only: no queue entry and no change message are
                // produced on this path.
                final Measurement measurementUpdated = measurementHandler.update(measurement);
                historyItemRoute.persistChanges(measurementHistorySnapShot1, measurementUpdated);

                return Optional.of(MeasurementXlsImportResult.of(originalFilename,
                                                                 measurementXlsExtractResult,
                                                                 measurementUpdated,
                                                                 primaryStage,
                                                                 user,
                                                                 ImmutableList.copyOf(importErrors)));
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return Optional.empty();
    }

    @Nonnull
    String fileName(@NonNull final MeasurementPrintBucket measurementPrintBucket,
                    @NonNull final EMeasurementPrintTemplate eMeasurementPrintTemplate,
                    @NonNull final EPrintFontSize printFontSize)
    {
        final Measurement measurement = measurementPrintBucket.getMeasurement();
        final Quotation quotation = measurementPrintBucket.getQuotation();

        final String measurementNumber = measurement.getMeasurementNumber();
        final String quotationNumber = quotation.getQuotationNumber();
        final Long addendumNumber = quotation.getAddendumNumber();

        // The two %s join the quotation number and the addendum number, so "Q100" and 2 give
        // "Q100_2".
        final String quotationPart = String.format("%s_%s", quotationNumber, addendumNumber);

        final String templatePart = eMeasurementPrintTemplate.name();

        final String dateForFile = dateTimeHelperService.dateForFile();
        // The PDF name is built through getDE from the date, the measurement number, the quotation
        // part and the template's enum name.
        return messageService.getDE(EExportFileName.MEASUREMENT_AS_PDF,
                                    dateForFile,
                                    measurementNumber, quotationPart, templatePart);
    }

    void checkCurrentUserIsAllowedToOpen(@NonNull final Measurement measurement)
    {
        // Does nothing unless the access restriction is enabled in the application config.
        if (applicationConfig.isRestrictMeasurementAccessEnabled())
        {
            final User authenticatedUser = userService.authenticatedUser();

            // && binds tighter than ||. Access is granted with ACCESS_MEASUREMENT_ALL, or with
            // OP_MEASUREMENT_CREATE when the user created the measurement, or when the user is the
            // assigned user. Users are compared by reference.
            final boolean allowed = userService.hasPrivilege(EPrivilege.ACCESS_MEASUREMENT_ALL)
                    || userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_CREATE) && measurement.getCreatedByUser() == authenticatedUser
                    || measurement.getAssignedUser() == authenticatedUser;

            if (!allowed)
            {
                final Long id = measurement.getId();
                final String measurementNumber = measurement.getMeasurementNumber();

                final String message = String.format("User is not allowed to open Measurement (Number: %s, Id: %s)", measurementNumber, id);
                // A refusal carries the entity class, id and number in
                // EntityAccessRestrictionException.
                throw new EntityAccessRestrictionException(message, EEntityClass.MEASUREMENT, id, measurementNumber);
            }
        }
    }

    @Nonnull
    public synchronized Long determineNextMeasurementSheetNumber(@NonNull final Quotation stage)
    {
        // Uses the stage's counter row, created from the factory when the stage has none yet. The
        // method is synchronized on this bean, so concurrent callers in this instance cannot
        // interleave between reading and updating the counter.
        final MeasurementSheetNumber measurementSheetNumber = measurementSheetNumberHandler.byStage(stage)
                                                                                           .orElseGet(() -> entityFactory.measurementSheetNumber(stage));

        // A null counter counts as 0, and the next number is one more; for example, a stored 4
        // gives 5, which is saved and returned. The first number for a stage is therefore 1.
        final Long currentNumber = MoreObjects.firstNonNull(measurementSheetNumber.getSheetNumberValue(), 0L);
        final Long nextNumber = 1L + currentNumber;

        measurementSheetNumber.setSheetNumberValue(nextNumber);
        final MeasurementSheetNumber measurementSheetNumberUpdated = measurementSheetNumberHandler.update(measurementSheetNumber);

        return measurementSheetNumberUpdated.getSheetNumberValue();
    }

    private Long ensureSheetNumber(@NonNull final Measurement measurement,
                                   @NonNull final Quotation stage,
                                   @NonNull final Consumer<Long> sheetNumberConsumer)
    {
        // A null or non-positive stored value counts as missing. For example, null becomes 0, so
        // the next stage number is drawn, set on the entity and passed to the consumer. An
        // existing value such as 3 is left as it is and returned.
        final Long sheetNumberValue = MoreObjects.firstNonNull(measurement.getSheetNumberValue(), 0L);

        if (sheetNumberValue < 1L)
        {
            final Long sheetNumberValueNew = determineNextMeasurementSheetNumber(stage);

            measurement.setSheetNumberValue(sheetNumberValueNew);
            sheetNumberConsumer.accept(sheetNumberValueNew);
        }

        return measurement.getSheetNumberValue();
    }
}

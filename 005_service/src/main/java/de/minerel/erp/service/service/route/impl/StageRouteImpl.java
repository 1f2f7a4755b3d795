package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;
import de.minerel.erp.common.response.quotation.StageBudgetCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageOrderNumberListCommon;
import de.minerel.erp.common.response.quotation.StagePageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.configuration.StageConfig;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.external.psx.ExtPsxOrderNumberPageCommon;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.measurement.MeasurementAccountData;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EQuotationHint;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.quotation.StageBudget;
import de.minerel.erp.service.model.internal.quotation.StageBudgetResult;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.BoilerPlateHandler;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PersonAutoCompleteHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.handler.StagePropagationHandler;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.history.StageHistoryPreparer;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.QEntityMapper;
import de.minerel.erp.service.service.mapper.QStagePrintMapper;
import de.minerel.erp.service.service.mapper.ReportingMapper;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.mapper.StageUserMapper;
import de.minerel.erp.service.service.mapper.ValidationMapper;
import de.minerel.erp.service.service.psx.PsxReleaseOrderClientService;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DataAggregationService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.DiamantER2Service;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.PayrollMonthHelperService;
import de.minerel.erp.service.service.service.QNumberService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.er2.StageER2CostUnitExportService;
import de.minerel.erp.service.service.service.gaeb.GaebX83ImportService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ExportService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ImportService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.print.QStageCalculationPrintService;
import de.minerel.erp.service.service.service.print.QStageCostEstimatePrintService;
import de.minerel.erp.service.service.service.print.QStageQuotationPrintService;
import de.minerel.erp.service.service.service.print.QStageWagesPrintService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsExportService;
import de.minerel.erp.service.service.service.xls.StageXlsExportService;
import de.minerel.erp.service.service.validator.Validators;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("OverlyCoupledClass")
@Log4j2
@Service
@RequiredArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    /**
     * Title matching against these sets is case-sensitive, so only the exact lowercase form
     * matches.
     */
    private static final Set<String> MALE_TITLES = ImmutableSet.of("herr");

    private static final Set<String> FEMALE_TITLES = ImmutableSet.of("frau");

    private final ApplicationEventPublisher applicationEventPublisher;

    private final ApplicationConfig applicationConfig;

    private final StageConfig entityConfig;

    private final EntityFactory entityFactory;

    private final FileStoreMapper fileStoreMapper;

    private final QEntityMapper entityMapper;

    private final StageMapper mapper;

    private final StageUserMapper stageUserMapper;

    private final StagePositionMapper positionMapper;

    private final ReportingMapper reportingMapper;

    private final ValidationMapper validationMapper;

    private final StageHandler stageHandler;

    private final StagePositionHandler stagePositionHandler;

    private final QStagePrintMapper stagePrintMapper;

    private final EntityHandler entityHandler;

    private final DataAggregationService dataAggregationService;

    private final PayrollMonthHelperService payrollMonthHelperService;

    private final PersonAutoCompleteHandler personAutoCompleteHandler;

    private final StageHistoryPreparer stageHistoryPreparer;

    private final HistoryItemRoute historyItemRoute;

    private final AddressHandler addressHandler;

    private final BoilerPlateHandler boilerPlateHandler;

    private final CustomerHandler customerHandler;

    private final ContactPersonHandler contactPersonHandler;

    private final FileStoreHandler fileStoreHandler;

    private final ConfigurationCompanyHandler configurationCompanyHandler;

    private final UserHandler userHandler;

    private final ProjectHandler projectHandler;

    private final SubProjectHandler subProjectHandler;

    private final TaxKeyHandler taxKeyHandler;

    private final MeasurementHandler measurementHandler;

    private final InvoiceHandler invoiceHandler;

    private final StagePropagationHandler stagePropagationHandler;

    private final DateTimeHelperService dateTimeHelperService;

    private final GaebX84ExportService gaebX84ExportService;

    private final StageXlsExportService stageXlsExportService;

    private final GaebX83ImportService gaebX83ImportService;

    private final GaebX84ImportService gaebX84ImportService;

    private final MessageService messageService;

    private final QNumberService qNumberService;

    private final UserService userService;

    private final DiamantER2Service diamantER2Service;

    private final StageER2CostUnitExportService stageEr2CostUnitExportService;

    private final StageCalculators stageCalculators;

    private final Validators validators;

    private final BillOfQuantitiesMeasurementXlsExportService billOfQuantitiesMeasurementXlsExportService;

    private final QStageCostEstimatePrintService costEstimatePrintService;

    private final QStageQuotationPrintService stagePrintService;

    private final QStageCalculationPrintService calculationPrintService;

    private final QStageWagesPrintService wagesPrintService;

    private final PDFHelperService pdfHelperService;

    private final StageHelperService stageHelperService;

    private final CompanyConfig companyConfig;

    private final PsxReleaseOrderClientService psxReleaseOrderClientService;

    // maps a stage type and stage state to the resulting entity state
    private static final Map<Pair<EQStageType, EQStageState>, EQEntityState> MAP = ImmutableMap.<Pair<EQStageType, EQStageState>, EQEntityState>builder()
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.TEMPORARY), EQEntityState.INQUIRY_TEMPORARY)
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.ARCHIVED), EQEntityState.INQUIRY_ARCHIVED)
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.NOTIFIED), EQEntityState.INQUIRY_NOTIFIED)
        .put(Pair.of(EQStageType.CALCULATION, EQStageState.ARCHIVED), EQEntityState.CALCULATION_ARCHIVED)
        .put(Pair.of(EQStageType.CALCULATION, EQStageState.TEMPORARY), EQEntityState.CALCULATION_TEMPORARY)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.ARCHIVED), EQEntityState.QUOTATION_ARCHIVED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.APPROVED), EQEntityState.QUOTATION_APPROVED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.DESIGNATED_COMMISSION), EQEntityState.QUOTATION_DESIGNATED_COMMISSION)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.SUBMITTED), EQEntityState.QUOTATION_SUBMITTED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.TEMPORARY), EQEntityState.QUOTATION_TEMPORARY)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.ACTIVE), EQEntityState.COMMISSION_ACTIVE)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.ARCHIVED), EQEntityState.COMMISSION_ARCHIVED)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.TEMPORARY), EQEntityState.COMMISSION_TEMPORARY)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.CLOSED), EQEntityState.COMMISSION_CLOSED)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.REWORK), EQEntityState.COMMISSION_REWORK)
        .build();

    /**
     * Entries are lowercase, so a suffix must be lowercased before it is checked against this set.
     */
    private static final Set<String> GAEB_FILE_SUFFIXES = ImmutableSet.of("x83", "x84", "gaeb", "xml");

    private static final Set<String> GAEB_CONTENT_TYPES = ImmutableSet.of("text/xml", "application/xhtml+xml", "application/xml", "application/octet-stream");

    static final int DIAMANT_PUSH__BATCH_SIZE = 3;

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    @SuppressWarnings({"squid:S2447", "MethodLength"})
    public StageCommon byId(final long stageId, final boolean includeAllPositions, final boolean ignoreVersionFlag, @NonNull final String costUnitCEViewModeCandidate, @NonNull final String sortOptionsCandidate) {
        // An unrecognised candidate string falls back to COMMISSION rather than failing, and the
        // sort option below falls back to SEQUENTIAL_NUMBER_ASC the same way.
        final ECostUnitCEViewMode desiredCEViewMode = ECostUnitCEViewMode.lookup(costUnitCEViewModeCandidate, ECostUnitCEViewMode.COMMISSION);

        // The requested view mode is honoured only for users holding
        // OP_MEASUREMENT_COST_ESTIMATE_VIEW; everyone else is forced back to COMMISSION, whatever
        // they asked for.
        final ECostUnitCEViewMode costUnitCEViewMode = userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_COST_ESTIMATE_VIEW) ? desiredCEViewMode : ECostUnitCEViewMode.COMMISSION; // desired mode is restricted to actual privilege
        final EQuotationPositionSortOption sortOption = EQuotationPositionSortOption.lookup(sortOptionsCandidate, EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC);

        final Quotation stage = stageHandler.byIdFailing(stageId);
        final QEntity qEntity = stage.getQEntity();

        final Iterable<QuotationPosition> quotationPositions;
        final Iterable<Quotation> stages;
        // With all positions requested, the stage set is the key set of the map from
        // allPositionStages; otherwise only the requested stage itself contributes positions.
        if ( includeAllPositions ) {
            final Map<Quotation, Iterable<QuotationPosition>> quotationIterableMap = stageHandler.allPositionStages(stage, costUnitCEViewMode, includeAllPositions);
            stages = quotationIterableMap.keySet();
        } else {
            stages = ImmutableSet.of(stage);
        }
        // Positions are collected from each stage's own position list in stage iteration order;
        // duplicates across stages are kept, because this is a list, not a set.
        quotationPositions = Streams.stream(stages).flatMap(item -> item.getQuotationPositions().stream()).collect(ImmutableList.toImmutableList());

        final Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts(stage);

        // Hints are computed over the same position list that is mapped, so the empty-position
        // hint reflects exactly what the caller will see.
        final Iterable<EQuotationHint> quotationHints = hints(stage, quotationPositions, includeAllPositions);

        // A stage without a QEntity yields empty folder paths instead of null, and present paths
        // are trimmed, so the mapper never receives null or padded folder strings.
        final String absoluteClientHomeFolder = null != qEntity ? StringUtils.trimToEmpty(qEntity.getAbsoluteClientHomeFolder()) : StringUtils.EMPTY;
        final String absoluteServerHomeFolder = null != qEntity ? StringUtils.trimToEmpty(qEntity.getAbsoluteServerHomeFolder()) : StringUtils.EMPTY;

        return mapper.mapToCommon(
            QuotationBucket.of(costUnitCEViewMode, sortOption, stage, absoluteClientHomeFolder, absoluteServerHomeFolder, iAddendumDiscounts, quotationPositions, quotationHints),
            includeAllPositions
        );
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageBudgetCommon budgetById(final long id) {
        final Quotation stage = stageHandler.byIdFailing(id);

        // The budget result carries two separate lists: stage budgets are mapped as they are,
        // while measurement budgets are used only for their stage ids.
        final StageBudgetResult stageBudgetResult = stageHelperService.budgets(stage);

        final Iterable<StageBudget> stageBudgets = stageBudgetResult.getStageBudgets();
        final Iterable<StageBudget> measurementBudgets = stageBudgetResult.getMeasurementBudgets();

        // Null stage ids are dropped and duplicates collapse in the set, so each stage's
        // measurement account data is requested once.
        final Iterable<Long> stageIds = Streams.stream(measurementBudgets).map(StageBudget::getStageId).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        final Iterable<MeasurementAccountData> measurementAccountData = measurementHandler.measurementAccountData(stageIds);

        return mapper.map(stage, stageBudgets, measurementAccountData);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageOrderNumberListCommon orderNumbersByStageId(final long id) {
        final Quotation stage = stageHandler.byIdFailing(id);
        // A null order number set is treated as empty, so the mapper always gets a non-null set.
        final Set<StageOrderNumber> orderNumbers = MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.<StageOrderNumber>of());
        // The external order numbers are fetched on every call, keyed by the stage id, and are not
        // cached here.
        final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon = psxReleaseOrderClientService.orderNumbers(id);
        return mapper.map(id, orderNumbers, extPsxOrderNumberPageCommon);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageOrderNumberAutoCompleteResponse orderNumbersAutoCompleteByStageId(final long id, @NonNull final String filterText) {
        final Quotation stage = stageHandler.byIdFailing(id);
        // Same null-to-empty rule as the plain order number lookup; the filter text is applied by
        // the mapper, not here.
        final Set<StageOrderNumber> orderNumbers = MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.<StageOrderNumber>of());
        final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon = psxReleaseOrderClientService.orderNumbers(id);
        return mapper.mapToAutoComplete(id, filterText, orderNumbers, extPsxOrderNumberPageCommon);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StagePageCommon list(final int page, final int size, @NonNull final String filterText, @Nullable final Long filterCustomerId, final boolean flagIncludeArchived) {

        // A null customer id means no customer filter, and an empty list is passed on. A given id
        // must resolve, or the failing lookup ends the request.
        final Iterable<Customer> filterCustomers = null != filterCustomerId ? ImmutableList.of(customerHandler.byIdFailing(filterCustomerId)) : ImmutableList.<Customer>of();
        // Archived stages are included in the state filter only when the flag is set.
        final Iterable<StageTypeAndState> relevantStates = StageHelper.allStates(flagIncludeArchived);

        // Results are sorted newest qNumber first. Spring's PageRequest.of rejects a negative page
        // or a size below one with IllegalArgumentException, before any query runs. The three
        // empty lists apply no filter on those criteria.
        final Page<Quotation> stages = stageHandler.stages(ImmutableList.of(), ImmutableList.of(), ImmutableList.of(), filterCustomers, relevantStates, filterText, PageRequest.of(page, size, Sort.Direction.DESC, "qNumber"));
        return mapper.mapToPage(stages, true);
    }

    @Nonnull
    @VisibleForTesting
    static Iterable<EQuotationHint> hints(@NonNull final Quotation quotation, @NonNull final Iterable<QuotationPosition> quotationPositions, final boolean includeAllPositions) {

        // The set builder drops duplicate hints and keeps insertion order, so hints come back in
        // the order they are checked below.
        final ImmutableSet.Builder<EQuotationHint> quotationHintBuilder = ImmutableSet.builder();

        // This hint needs all three conditions: the caller asked for all positions, none were
        // found, and the helper reports the commission number check as applicable. A plain
        // single-stage view never raises it.
        if ( includeAllPositions && Iterables.isEmpty(quotationPositions) && QuotationHelper.isQuotationCommissionNumberPresentAndNeeded(quotation) ) {

            quotationHintBuilder.add(EQuotationHint.MEASUREMENT_WITHOUT_COMMISSION_NUMBER_NOT_ALLOWED);
        }

        if ( QuotationHelper.isQuotationEnded(quotation) ) {
            quotationHintBuilder.add(EQuotationHint.QUOTATION_ORDER_END);
        }

        final LocalDate projectExecutionStartDate = quotation.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDate = quotation.getProjectExecutionEndDate();

        // Both execution dates must be present for any range check; if either one is null, only
        // QUOTATION_PROJECT_EXECUTION_MISSING is added.
        if ( null != projectExecutionStartDate && null != projectExecutionEndDate ) {

            // A start after the end is reported as an invalid range, and no started or finished
            // hint is added in that case.
            if ( projectExecutionStartDate.isAfter(projectExecutionEndDate) ) {

                quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_INVALID_RANGE);

            } else {

                // The range is closed, so the start day and the end day both count as inside. A
                // one-day project whose start equals its end is running on exactly that day.
                final Range<LocalDate> validRange = Range.closed(projectExecutionStartDate, projectExecutionEndDate);
                // Today is taken as the UTC date, so close to midnight it can differ from the
                // local calendar date, and a hint can change a few hours earlier or later than
                // local time suggests.
                final LocalDate now = LocalDate.now(Clock.systemUTC());

                // Outside a closed range, today is either before the start or after the end, so
                // exactly one of the two branches below adds a hint.
                if ( !validRange.contains(now) ) {
                    if ( now.isBefore(projectExecutionStartDate) ) {

                        quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_NOT_STARTED);

                    } else if ( now.isAfter(projectExecutionEndDate) ) {

                        quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_FINISHED);
                    }
                }
            }

        } else {
            quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_MISSING);
        }

        return quotationHintBuilder.build();

    }

}

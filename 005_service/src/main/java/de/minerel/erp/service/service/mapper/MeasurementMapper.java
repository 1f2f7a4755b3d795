/*
 * Builds response objects from measurement entities, flat search-index entries, import results and
 * validation triples, and writes incoming changes back into measurement entities. On the read
 * side, map(Measurement) checks the current user's privileges once and hands them to a private
 * mapper. That mapper fills a MeasurementCommon and delegates positions, states, projects and
 * release orders to the injected mappers. On the write side, the update-bucket mergeMeasurement
 * copies request values into an entity, mergeMeasurementPositions reconciles positions by id and
 * soft-deletes dropped ones, and the second mergeMeasurement copies one measurement into another.
 * Privileges from UserService decide which money fields leave the service.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.common.response.invoice.MeasurementValidationItem;
import de.minerel.erp.common.response.invoice.MeasurementValidationResponse;
import de.minerel.erp.common.response.measurement.MeasurementAvailableStatesCommon;
import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.common.response.measurement.MeasurementImportResultCommon;
import de.minerel.erp.common.response.measurement.MeasurementImportResultListCommon;
import de.minerel.erp.common.response.measurement.MeasurementNumberExistsResponse;
import de.minerel.erp.common.response.measurement.MeasurementPageCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionCommon;
import de.minerel.erp.common.response.measurement.MeasurementSearchResultCommon;
import de.minerel.erp.common.response.measurement.MeasurementSearchResultItemCommon;
import de.minerel.erp.common.response.measurement.MeasurementStateCommon;
import de.minerel.erp.common.response.measurement.MeasurementTransposedRemarkCommon;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV2;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.search.MeasurementSearchItem;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.AvailableMeasurementStates;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionsUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementTransposedRemarkUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementTransposedRemarksUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementXlsImportResult;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.MeasurementSearchItemBucket;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.MeasurementTransposedRemark;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementValidationFlag;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementViewType;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.model.search.SearchResultItem;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.service.mapper.BaseMapper.apply;

/**
 * Spring service whose only state is the final collaborators passed to the Lombok-generated
 * constructor and a static no-op callback, so results depend only on arguments, collaborators and
 * the current user's privileges.
 */
@Service
@SuppressWarnings("UnstableApiUsage")
@RequiredArgsConstructor
public class MeasurementMapper {

    /**
     * Used only for the debug counts written while merging measurement positions.
     */
    private static final Logger log = LogManager.getLogger(MeasurementMapper.class);

    /**
     * Creates fresh MeasurementTransposedRemark entities, both when copying a measurement and when
     * BaseMapper.merge needs a new remark.
     */
    private final EntityFactory               entityFactory;
    private final ConfigService               configService;
    private final MessageService              messageService;
    /**
     * Position-level merging and mapping is delegated here; this class only decides which
     * positions are added, updated or removed.
     */
    private final MeasurementPositionMapper   measurementPositionMapper;
    private final MeasurementStateMapper      measurementStateMapper;
    private final ProjectMapper               projectMapper;
    private final ReleaseOrderMapper          releaseOrderMapper;
    private final HighlightMapper             highlightMapper;
    /**
     * Supplies the user name stamped into deletedBy on soft-deleted positions and handed to
     * BaseMapper.merge for transposed remarks.
     */
    private final AuthenticationHelper        authenticationHelper;
    /**
     * Privilege checks against the current user decide which monetary fields are mapped and
     * whether assignee and planned accounting month may be overwritten.
     */
    private final UserService                 userService;
    /**
     * Company name from here is one of the arguments used to build the localized field label of a
     * search hit.
     */
    private final CompanyConfig               companyConfig;
    /**
     * Does nothing with either argument; it fills the final callback slot of BaseMapper.merge in
     * mergeMeasurementTransposedRemarks when no extra step is wanted.
     */
    private final static BiConsumer<MeasurementTransposedRemark, MeasurementTransposedRemarkUpdateBucket> NO_CALLBACK_IPM = (x, y) -> {
    };

    /**
     * Full single-measurement view: the two privileges are read once here and the private mapper
     * is run with positions, transposed remarks and states all enabled.
     */
    @Nonnull
    public MeasurementCommon map(@NonNull final Measurement measurement) {

        boolean allAttributesVisible = userService.hasPrivilege(EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE);
        boolean valueOverallVisible  = userService.hasPrivilege( EPrivilege.MEASUREMENT__VALUE_OVERALL_VISIBLE );
        return map(measurement, true, true, true, allAttributesVisible, valueOverallVisible);
    }

    /**
     * some uses do not need all this complicated stuff
     *
     * @param measurement measurement
     * @param mapPositions map positions
     * @param mapTranspose map transposed
     * @param mapStates map measurement states
     * @return MeasurementCommon
     */
    @Nonnull
    private MeasurementCommon map(@NonNull final Measurement measurement,
                                  final boolean mapPositions,
                                  final boolean mapTranspose,
                                  final boolean mapStates,
                                  final boolean allAttributesVisible,
                                  final boolean valueOverallVisible
                                  ) {

        // Builds the response field by field from the entity. The three boolean switches skip
        // position, transposed-remark and state mapping. The two visibility flags limit which
        // money totals are copied. Nested entities (state, users, quotation, invoice, release
        // order, source measurement) are each checked for null, and the matching response fields
        // are left unset when they are missing.
        MeasurementCommon measurementCommon = new MeasurementCommon();

        // Runs before the explicit setters below, so any field it also writes ends up with the
        // value assigned afterwards.
        BaseMapper.map(measurement, measurementCommon);
        measurementCommon.setId(measurement.getId());
        measurementCommon.setReferenceId(measurement.getReferenceId());
        // A null origin is reported as the value of UNKNOWN instead of null. The same pattern
        // gives STANDARD for the view type and NONE for the measurement type, so these strings are
        // never null in the response.
        String origin = MoreObjects.firstNonNull(measurement.getOrigin(), EMeasurementOrigin.UNKNOWN).getValue();
        measurementCommon.setOrigin(origin);
        String lastOrigin = MoreObjects.firstNonNull(measurement.getLastOrigin(), EMeasurementOrigin.UNKNOWN).getValue();
        measurementCommon.setLastOrigin(lastOrigin);
        measurementCommon.setMeasurementNumber(measurement.getMeasurementNumber());
        measurementCommon.setOriginalMeasurementNumber(measurement.getOriginalMeasurementNumber());
        measurementCommon.setSheetNumber(measurement.getSheetNumberValue());
        String measurementViewType = MoreObjects.firstNonNull(measurement.getMeasurementViewType(), EMeasurementViewType.STANDARD).getValue();
        measurementCommon.setMeasurementViewType(measurementViewType);
        String measurementType = MoreObjects.firstNonNull(measurement.getMeasurementType(), EMeasurementType.NONE).getValue();
        measurementCommon.setMeasurementType(measurementType);
        // Unlike the neighbouring fields this uses the enum constant name rather than getValue(),
        // so the response carries e.g. COMMISSION__COST_UNIT_CE when the entity has no mode.
        String costUnitCEViewMode = MoreObjects.firstNonNull(measurement.getCostUnitCEViewMode(), ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE ).name();
        measurementCommon.setCostUnitCeViewMode(costUnitCEViewMode);

        MeasurementState measurementState = measurement.getMeasurementState();
        // The guard matters because measurementStateToCommon dereferences the state entity
        // directly; without it a measurement lacking a state entity would throw instead of simply
        // leaving state and stateSince unset.
        if (null != measurementState) {
            String measurementStateString = measurementStateToCommon(measurement);
            measurementCommon.setMeasurementState(measurementStateString);
            measurementCommon.setMeasurementStateSince(measurementState.getMeasurementStateSince());
        }

        measurementCommon.setImportErrors(measurement.getImportErrors());
        measurementCommon.setImportFileName(measurement.getImportFileName());

        User createdByUser = measurement.getCreatedByUser();
        if (null != createdByUser) {
            measurementCommon.setCreatedByUserId(createdByUser.getId());
            measurementCommon.setCreatedByUserFullName(createdByUser.getFullName());
        }

        User assignedUser = measurement.getAssignedUser();
        if (null != assignedUser) {
            measurementCommon.setAssignedUserId(assignedUser.getId());
            measurementCommon.setAssignedUserFullName(assignedUser.getFullName());

            // The cost center is looked up for the date the execution starts, not for today. If
            // the user has no cost center on that date the empty string is sent. If there is no
            // start date the field stays unset.
            LocalDate projectExecutionStartDate = measurement.getProjectExecutionStartDate();
            if (null != projectExecutionStartDate) {
                String cc = EmployeeHelper.currentUserCostCenterNotFailing(assignedUser, projectExecutionStartDate)
                                          .map(UserCostCenter::getCostCenter)
                                          .orElse( "" );
                measurementCommon.setAssignedUserCostCenter( cc );
            }
        }

        Quotation stage = measurement.getQuotation();
        if (null != stage) {

            // The quotation's id is written both as quotationId and as stageId, so clients reading
            // either name see the same value.
            measurementCommon.setQuotationId(stage.getId());
            measurementCommon.setQuotationNumber(stage.getQuotationNumber());

            measurementCommon.setStageId(stage.getId());
            measurementCommon.setAlias(stage.getAlias());
            measurementCommon.setQentityNumber(stage.getQNumber());
            measurementCommon.setStageText(StageHelper.stageText(stage));
            measurementCommon.setStageVersion(stage.getVersion());

            Project project = stage.getProject();
            // Project data is only reached through the quotation; a measurement without a
            // quotation never gets a project in this view.
            if (null != project) {
                ProjectCommon projectCommon = projectMapper.map(project);
                measurementCommon.setProject(projectCommon);
            }
        }

        Invoice invoice = measurement.getInvoice();
        if ( null != invoice )
        {
            measurementCommon.setInvoiceId(invoice.getId());
            measurementCommon.setInvoiceNumber(invoice.getInvoiceNumber());
        }

        measurementCommon.setConstructionSite(measurement.getConstructionSite());
        measurementCommon.setRemarks(measurement.getRemarks());
        measurementCommon.setRemarksInternal( measurement.getRemarksInternal() );
        measurementCommon.setPersonResponsibleAtCustomer(measurement.getPersonResponsibleAtCustomer());
        measurementCommon.setCustomerArea(measurement.getCustomerArea());
        measurementCommon.setProjectExecutionStartDate(measurement.getProjectExecutionStartDate());
        measurementCommon.setProjectExecutionEndDate(measurement.getProjectExecutionEndDate());
        measurementCommon.setAccountingMonth(measurement.getAccountingMonth());
        measurementCommon.setAccountingMonthPlanned(measurement.getAccountingMonthPlanned());
        measurementCommon.setAddendumNumbers(measurement.getAddendumNumbers());

        // valueOverall needs either privilege, while every other total in the next block needs
        // MEASUREMENT__ALL_ATTRIBUTES_VISIBLE. A user holding only the value privilege gets
        // valueOverall and squadWageOverall, and the purchase, selling and wage totals stay unset.
        // Each copy goes through BaseMapper.apply with BigDecimal.ZERO as its fallback.
        if ( allAttributesVisible || valueOverallVisible ) {
            apply(measurement::getValueOverall, measurementCommon::setValueOverall, BigDecimal.ZERO);
        }

        if ( allAttributesVisible ) {
            apply(measurement::getMaterialPurchasePriceOverall, measurementCommon::setMaterialPurchasePriceOverall, BigDecimal.ZERO);
            apply(measurement::getMaterialSellingPriceOverall, measurementCommon::setMaterialSellingPriceOverall, BigDecimal.ZERO);
            apply(measurement::getCompanyWageOverall, measurementCommon::setCompanyWageOverall, BigDecimal.ZERO);
            apply(measurement::getExternalServicePurchasePriceOverall, measurementCommon::setExternalServicePurchasePriceOverall, BigDecimal.ZERO);
            apply(measurement::getExternalServiceSellingPriceOverall, measurementCommon::setExternalServiceSellingPriceOverall, BigDecimal.ZERO);
            apply( measurement::getWageOverall, measurementCommon::setWageOverall, BigDecimal.ZERO);
            apply( measurement::getInternalWageOverall, measurementCommon::setInternalWageOverall, BigDecimal.ZERO);

            // Derived figures are computed by MeasurementHelper from the entity and wrapped in
            // suppliers so they go through the same apply call and fallback as the stored totals.
            BigDecimal wagePercentage = MeasurementHelper.wagePercentage( measurement  );
            apply( () -> wagePercentage, measurementCommon::setWagePercentage, BigDecimal.ZERO);

            BigDecimal companyWagePlusMaterialPurchasePriceOverall = MeasurementHelper.notAccountedPurchasePrice( measurement);
            apply(() ->companyWagePlusMaterialPurchasePriceOverall, measurementCommon::setCompanyWagePlusMaterialPurchasePriceOverall, BigDecimal.ZERO);

            BigDecimal companyWagePlusMaterialSellingPriceOverall = MeasurementHelper.notAccountedSellingPrice(measurement);
            apply( () -> companyWagePlusMaterialSellingPriceOverall, measurementCommon::setCompanyWagePlusMaterialSellingPriceOverall, BigDecimal.ZERO);
        }

        // Copied regardless of either privilege, so every caller of this mapper receives the squad
        // wage total.
        apply(measurement::getSquadWageOverall, measurementCommon::setSquadWageOverall, BigDecimal.ZERO);

        if (mapPositions) {
            // A null position list is treated as empty, so the position mapper is never called
            // with null.
            List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
            List<MeasurementPositionCommon> measurementPositionCommons = measurementPositionMapper.map(measurementPositions);
            measurementCommon.setMeasurementPositions(measurementPositionCommons);
        }

        if (mapTranspose) {

            // Remarks are mapped in the iteration order of the entity's collection. Nothing is
            // sorted here, unlike mapToInternal, which orders by row index.
            Iterable<MeasurementTransposedRemark> measurementTransposedRemarks = MoreObjects.firstNonNull(measurement.getMeasurementTransposedRemarks(), ImmutableSet.of());

            List<MeasurementTransposedRemarkCommon> transposedRemarksCommon = Streams.stream(measurementTransposedRemarks)
                                                                                     .map( this::mapToCommon )
                                                                                     .collect(ImmutableList.toImmutableList());

            measurementCommon.setTransposedRemarks(transposedRemarksCommon);
        }

        if (mapStates) {

            // A null state history is replaced by an empty list before delegation.
            Iterable<MeasurementState> measurementStates = MoreObjects.firstNonNull(measurement.getMeasurementStates(), ImmutableList.of());
            List<MeasurementStateCommon> measurementStatesMapped = measurementStateMapper.map(measurementStates);

            measurementCommon.setMeasurementStates(measurementStatesMapped);
        }

        ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        // Set explicitly even when absent, so the response carries null rather than whatever value
        // it was created with.
        ReleaseOrderCommonV2 releaseOrderCommonV2 = null != releaseOrder ? releaseOrderMapper.mapV2(releaseOrder) : null;
        measurementCommon.setReleaseOrder( releaseOrderCommonV2 );

        Measurement copiedFromMeasurement = measurement.getCopiedFromMeasurement();
        // Only the source's id and number are exposed, so the source measurement itself is not
        // mapped.
        if ( null != copiedFromMeasurement ) {
            Long   copiedFromMeasurementId     = copiedFromMeasurement.getId();
            String copiedFromMeasurementNumber = copiedFromMeasurement.getMeasurementNumber();
            measurementCommon.setCopiedFromMeasurementId( copiedFromMeasurementId );
            measurementCommon.setCopiedFromMeasurementNumber( copiedFromMeasurementNumber );
        }

        return measurementCommon;
    }

    /**
     * Keeps just the remark text and its row index; the entity's id and measurement link are not
     * exposed.
     */
    @Nonnull
    private MeasurementTransposedRemarkCommon mapToCommon( @NonNull final MeasurementTransposedRemark item ) {

        return MeasurementTransposedRemarkCommon.of( item.getRemark(), item.getRowIndex() );
    }

    /**
     * Lightweight projection for result lists: no money fields, positions, project or release
     * order. The state string comes from measurementStateToCommon, so the measurement must have a
     * state entity here.
     */
    @Nonnull
    public MeasurementSearchResultItemCommon mapSearchItem(@NonNull final Measurement measurement) {

        MeasurementSearchResultItemCommon common = new MeasurementSearchResultItemCommon();

        common.setMeasurementId(measurement.getId());
        common.setMeasurementNumber(measurement.getMeasurementNumber());
        common.setConstructionSite(measurement.getConstructionSite());
        common.setRemarks( measurement.getRemarks() );

        Quotation quotation = measurement.getQuotation();
        if (null != quotation) {
            common.setQuotationId(quotation.getId());
            common.setQuotationNumber(quotation.getQuotationNumber());
        }

        Invoice invoice = measurement.getInvoice();
        if ( null != invoice ) {
            common.setInvoiceId(invoice.getId());
            common.setInvoiceNumber(invoice.getInvoiceNumber());
        }

        User user = measurement.getAssignedUser();
        if (null != user) {
            common.setAssignedUserId(user.getId());
            common.setAssignedUserFullName(user.getFullName());
        }

        common.setProjectExecutionStartDate(measurement.getProjectExecutionStartDate());
        common.setProjectExecutionEndDate(measurement.getProjectExecutionEndDate());

        String stateName = measurementStateToCommon(measurement);
        common.setMeasurementState(stateName);

        return common;
    }

    /**
     * Maps each element of the page with the single-item mapSearchItem. Page number and size are
     * taken from the page's Pageable, and totals from the Page itself.
     */
    @Nonnull
    public MeasurementSearchResultCommon mapSearchItem(@NonNull final Page<Measurement> measurements) {

        long    totalElements  = measurements.getTotalElements();
        int     totalPages     = measurements.getTotalPages();
        Pageable pageable       = measurements.getPageable();
        int     pageSize       = pageable.getPageSize();
        int     pageNumber     = pageable.getPageNumber();

        List<Measurement>                                   content = measurements.getContent();
        List<MeasurementSearchResultItemCommon> measurementCommons
                                                        = ImmutableList.copyOf( content.stream()
                                                                                       .map( this::mapSearchItem )
                                                                                       .iterator() );

        // The constructor expects totalPages before totalElements, the reverse of the order the
        // values are read above.
        return new MeasurementSearchResultCommon( pageNumber, pageSize, totalPages, totalElements, measurementCommons );
    }

    /**
     * Writes an update request into the entity held by the bucket and returns that same instance.
     * Users, quotation, reference id, last origin and number arrive already resolved in the
     * bucket; the remaining fields are read from the raw request.
     */
    @Nonnull
    public Measurement mergeMeasurement(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        MeasurementUpdateRequest updateRequest            = measurementUpdateBucket.getRequest();
        Measurement              measurement              = measurementUpdateBucket.getEntity();
        User                     createdByUser            = measurementUpdateBucket.getCreatedByUser();
        User                     assignedUser             = measurementUpdateBucket.getAssignedUser();
        Quotation                stage                    = measurementUpdateBucket.getQuotation();
        String                   referenceId              = measurementUpdateBucket.getReferenceId();
        EMeasurementOrigin       lastOrigin               = measurementUpdateBucket.getLastOrigin();

        measurement.setReferenceId( referenceId );
        measurement.setLastOrigin( lastOrigin );
        measurement.setCreatedByUser( createdByUser );
        // An existing assignee can only be replaced by a user holding OP_MEASUREMENT_ASSIGN_SQUAD.
        // For example, stored assignee A and bucket assignee B without that privilege leaves A. A
        // measurement with no assignee always takes B, even when B is null.
        if ( measurement.getAssignedUser() == null || userService.hasPrivilege( EPrivilege.OP_MEASUREMENT_ASSIGN_SQUAD ) ) {
            measurement.setAssignedUser( assignedUser );
        }
        measurement.setQuotation( stage );
        measurement.setMeasurementNumber( measurementUpdateBucket.getMeasurementNumber() );

        // trimToEmpty turns null into "" and strips surrounding whitespace, so "  Site 3 " is
        // stored as "Site 3" and these text fields are never set to null by this method.
        measurement.setRemarks(StringUtils.trimToEmpty(updateRequest.getRemarks()));
        measurement.setRemarksInternal( StringUtils.trimToEmpty( updateRequest.getRemarksInternal() ) );
        measurement.setConstructionSite(StringUtils.trimToEmpty(updateRequest.getConstructionSite()));
        measurement.setCustomerArea(StringUtils.trimToEmpty(updateRequest.getCustomerArea()));
        measurement.setPersonResponsibleAtCustomer(StringUtils.trimToEmpty(updateRequest.getPersonResponsibleAtCustomer()));

        // The accounting month is always overwritten, including with null. The planned month is
        // only written for users with MEASUREMENT__ACCOUNTING_MONTH_PLANNED__VISIBLE; for others
        // the stored value stays untouched.
        LocalDate accountingMonth = updateRequest.getAccountingMonth();
        measurement.setAccountingMonth(accountingMonth);
        if (userService.hasPrivilege(EPrivilege.MEASUREMENT__ACCOUNTING_MONTH_PLANNED__VISIBLE)) {
            LocalDate accountingMonthPlanned = updateRequest.getAccountingMonthPlanned();
            measurement.setAccountingMonthPlanned(accountingMonthPlanned);
        }

        LocalDate constructionPeriodStart = updateRequest.getProjectExecutionStartDate();
        measurement.setProjectExecutionStartDate(constructionPeriodStart);

        LocalDate constructionPeriodEnd = updateRequest.getProjectExecutionEndDate();
        measurement.setProjectExecutionEndDate(constructionPeriodEnd);

        // A null request value becomes "" before lookup, and each lookup receives the constant to
        // use as its fallback: STANDARD, NONE and COMMISSION__COST_UNIT_CE respectively.
        String measurementViewTypeCandidate = StringUtils.trimToEmpty(updateRequest.getMeasurementViewType());
        measurement.setMeasurementViewType(EMeasurementViewType.lookup(measurementViewTypeCandidate, EMeasurementViewType.STANDARD));

        String measurementTypeCandidate = StringUtils.trimToEmpty(updateRequest.getMeasurementType());
        measurement.setMeasurementType(EMeasurementType.lookup(measurementTypeCandidate, EMeasurementType.NONE));

        String costUnitCEViewModeCandidate = StringUtils.trimToEmpty( updateRequest.getCostUnitCeViewMode() );
        measurement.setCostUnitCEViewMode(ECostUnitCEViewMode.lookup(costUnitCEViewModeCandidate, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE));

        ReleaseOrderUpdateBucket releaseOrderUpdateBucket = measurementUpdateBucket.getReleaseOrderUpdateBucket();
        // The release order is merged only when the bucket carries one; the return value of merge
        // is not used here.
        if ( null != releaseOrderUpdateBucket ) {

            releaseOrderMapper.merge( releaseOrderUpdateBucket );
        }

        return measurement;
    }

    /**
     * Reconciles the measurement's positions with the update buckets. Buckets without an id are
     * new positions and are resolved against the quotation. Ids present on both sides are updated.
     * Existing ids missing from the buckets are soft-deleted and detached. Returns the entity's
     * own position list after the changes.
     */
    @Nonnull
    public List<MeasurementPosition> mergeMeasurementPositions(@NonNull final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket) {

        Measurement              measurement                       = measurementPositionsUpdateBucket.getMeasurement();
        Iterable<QuotationPosition> quotationPositions          = measurementPositionsUpdateBucket.getQuotationPositions();
        Iterable<MeasurementPositionUpdateBucket> measurementPositionsToPersist = measurementPositionsUpdateBucket.getMeasurementPositionUpdateBuckets();

        // The bucket iterable is streamed twice, once per filter, so it must support repeated
        // iteration.
        List<MeasurementPositionUpdateBucket> measurementPositionUpdateItemsWithId    = ImmutableList.copyOf( Streams.stream( measurementPositionsToPersist ).filter( item -> item.getId() != null ).iterator() );
        List<MeasurementPositionUpdateBucket> measurementPositionUpdateItemsWithoutId = ImmutableList.copyOf( Streams.stream( measurementPositionsToPersist ).filter( item -> item.getId() == null ).iterator() );
        List<MeasurementPosition>             measurementPositionsExisting            = MoreObjects.firstNonNull( measurement.getMeasurementPositions(), ImmutableList.of() );

        // Maps.uniqueIndex rejects duplicate keys with IllegalArgumentException and null keys with
        // NullPointerException. Two buckets with the same id, or an existing position without an
        // id, make the merge fail here.
        Map<Long, MeasurementPositionUpdateBucket> updateItemsById                 = Maps.uniqueIndex( measurementPositionUpdateItemsWithId, MeasurementPositionUpdateBucket::getId );
        Map<Long, MeasurementPosition>             measurementPositionsExistingById = Maps.uniqueIndex( measurementPositionsExisting, MeasurementPosition::getId );

        // Only quotation positions with a non-null key enter each index, so a position lacking a
        // surrogate number can still be found by id and vice versa.
        Iterable<QuotationPosition> quotationPositionsWithId        = Streams.stream( quotationPositions ).filter( item -> null != item.getId() ).collect( Collectors.toList() );
        Iterable<QuotationPosition> quotationPositionsWithSurrogate = Streams.stream( quotationPositions ).filter( item -> null != item.getSurrogatePositionNumber() ).collect( Collectors.toList() );

        Map<Long,   QuotationPosition> quotationPositionById                            = MapsHelper.mapFirst( quotationPositionsWithId, QuotationPosition::getId);
        Map<String, QuotationPosition> quotationPositionBySurrogatePositionNumber       = MapsHelper.mapFirst( quotationPositionsWithSurrogate, QuotationPosition::getSurrogatePositionNumber );

        // nothing to merge if neither new nor existing positions are given
        if ( Iterables.isEmpty( measurementPositionsToPersist ) && measurementPositionsExisting.isEmpty() ) {
            // With no buckets and no existing positions nothing changes, and the entity's list is
            // returned as is.
            return measurement.getMeasurementPositions();
        }

        // Example: existing ids {1, 2, 3} and bucket ids {2, 3, 4} give toUpdate {2, 3} and
        // toRemove {1}. An existing position is soft-deleted whenever its id is not repeated in
        // the buckets, so callers must send every position they want to keep.
        Set<Long> idsExisting = measurementPositionsExistingById.keySet();
        Set<Long> idsToUpdate = updateItemsById.keySet();

        Set<Long> toAdd    = Sets.difference( idsToUpdate, idsExisting );
        Set<Long> toUpdate = Sets.intersection( idsToUpdate, idsExisting );
        Set<Long> toRemove = Sets.difference( idsExisting, idsToUpdate );

        String measurementNumber = measurement.getMeasurementNumber();
        // The first count is of bucket ids unknown to the measurement, the second of buckets
        // without any id.
        log.debug( "Add: {} Positions (1) to Measurement: {}", toAdd.size(), measurementNumber );
        log.debug( "Add: {} Positions (2) to Measurement: {}", measurementPositionUpdateItemsWithoutId.size(), measurementNumber );
        log.debug( "Update: {} Positions to Measurement: {}", toUpdate.size(), measurementNumber );
        log.debug( "Remove: {} Positions to Measurement: {}", toRemove.size(), measurementNumber );

        ImmutableList.Builder<MeasurementPosition> measurementPositionsAddedBuilder = ImmutableList.builder();
        for ( MeasurementPositionUpdateBucket itemToAdd : measurementPositionUpdateItemsWithoutId ) {

            // The quotation position id is tried first and the surrogate position number second.
            // If neither matches, the exception aborts the merge before any position is attached
            // to the measurement.
            Optional<QuotationPosition> quotationPositionCandidate = quotationPosition( quotationPositionById, quotationPositionBySurrogatePositionNumber, itemToAdd );
            if ( quotationPositionCandidate.isEmpty() ) {
                throw new IllegalArgumentException(String.format("Passed Quotation Position Id: %s Nor Surrogate Position Number: %s cannot be found in Quotation", itemToAdd.getQuotationPositionId(), itemToAdd.getSurrogatePositionNumber()));
            }
            QuotationPosition quotationPosition = quotationPositionCandidate.get();

            // An absent jumbo position is passed on as null.
            Optional<QuotationPosition> jumboPositionCandidate = StageHelper.determineJumboPosition(quotationPosition);

            MeasurementPosition measurementPosition = itemToAdd.getMeasurementPosition();

            // merge and map values
            measurementPositionMapper.mergeMeasurementPositionUpdateItem ( itemToAdd );
            measurementPositionMapper.mergeQuotationPositionIntoMeasurementPosition( measurementPosition, quotationPosition, jumboPositionCandidate.orElse( null ) );

            measurementPositionsAddedBuilder.add( measurementPosition );
        }
        List<MeasurementPosition> measurementPositionsAdded = measurementPositionsAddedBuilder.build();

        // positions, where the Id is part of toUpdate
        ImmutableList.Builder<MeasurementPosition> measurementPositionsUpdatedBuilder = ImmutableList.builder();
        // Updated positions get only the bucket merge; quotation data is not re-applied to them as
        // it is for new ones.
        for ( Long idToUpdate : toUpdate ) {

            MeasurementPosition measurementPositionExisting = measurementPositionsExistingById.get( idToUpdate );
            MeasurementPositionUpdateBucket measurementPositionUpdateBucket = updateItemsById.get( idToUpdate );

            // merge and map values
            measurementPositionMapper.mergeMeasurementPositionUpdateItem( measurementPositionUpdateBucket );

            measurementPositionsUpdatedBuilder.add( measurementPositionExisting );
        }
        List<MeasurementPosition> measurementPositionsUpdated = measurementPositionsUpdatedBuilder.build();

        // mark entities as deleted (not really remove them)
        String                                     currentUsername                  = authenticationHelper.currentUserName();
        ImmutableList.Builder<MeasurementPosition> measurementPositionsDeletedBuilder = ImmutableList.builder();
        for ( Long idToRemove : toRemove ) {
            MeasurementPosition measurementPosition = measurementPositionsExistingById.get(idToRemove);
            measurementPosition.setDeletedOn( DateTimeHelper.now() );
            measurementPosition.setDeletedBy( currentUsername );
            measurementPosition.setEntityState( EntityState.DELETED );

            measurementPositionsDeletedBuilder.add( measurementPosition );
        }
        List<MeasurementPosition> measurementPositionsDeleted = measurementPositionsDeletedBuilder.build();

        // Created lazily so the add and remove steps below can work on the entity's list even when
        // it was never initialised.
        if ( null == measurement.getMeasurementPositions() ) {
            measurement.setMeasurementPositions( Lists.newArrayList()  );
        }

        // then merge (collected) added and removed lists
        measurementPositionsAdded.forEach(positionToAdd -> {
            // The back-reference is set before the position is appended, so each new position
            // points at the measurement it belongs to.
            positionToAdd.setMeasurement( measurement );
            measurement.getMeasurementPositions().add( positionToAdd );
        });

        // a removed position is detached from its measurement explicitly
        measurementPositionsDeleted.forEach(positionToRemove -> {
            // Clearing the back-reference and removing the object from the list detaches it, while
            // the entity itself keeps its DELETED flags. List.remove drops the first element equal
            // to it.
            positionToRemove.setMeasurement( null );
            measurement.getMeasurementPositions().remove( positionToRemove );
        });

        // The live, mutable list of the entity is returned, not a copy.
        return measurement.getMeasurementPositions();
    }

    /**
     * Resolves a bucket to a quotation position: id match wins over surrogate match. Example: id 7
     * not in the quotation but surrogate "1.2" present gives the surrogate's position; both null
     * or unknown gives an empty Optional.
     */
    @Nonnull
    private Optional<QuotationPosition> quotationPosition( @NonNull final Map<Long,   QuotationPosition> quotationPositionById,
                                                           @NonNull final Map<String, QuotationPosition> quotationPositionBySurrogatePositionNumber,
                                                           @NonNull final MeasurementPositionUpdateBucket measurementPositionUpdateItem ) {

        Long quotationPositionId = measurementPositionUpdateItem.getQuotationPositionId();
        String surrogatePositionNumber = measurementPositionUpdateItem.getSurrogatePositionNumber();

        if ( null != quotationPositionId && quotationPositionById.containsKey( quotationPositionId ) ) {
            return Optional.of( quotationPositionById.get( quotationPositionId ) );
        }
        else if ( null != surrogatePositionNumber && quotationPositionBySurrogatePositionNumber.containsKey( surrogatePositionNumber ) ) {
            return Optional.of( quotationPositionBySurrogatePositionNumber.get( surrogatePositionNumber ) );
        }
        return Optional.empty();

    }

    /**
     * Copies original into destination under a new quotation and number, linking destination back
     * to its source. fnPositions and fnReleaseOrder produce the copied child entities. The two
     * flags decide whether release order and positions with their totals come along; transposed
     * remarks are always copied. The original's position list (when includePositions is set) and
     * remark set must be non-null, since both are streamed directly.
     */
    @Nonnull
    public Measurement mergeMeasurement(@NonNull final Measurement original,
                                        @NonNull final Measurement destination,
                                        @NonNull final Quotation stage,
                                        @NonNull final String measurementNumber,
                                        @NonNull final Function<MeasurementPosition, Optional<MeasurementPosition>> fnPositions,
                                        @NonNull final Function<ReleaseOrder, ReleaseOrder> fnReleaseOrder,
                                        final boolean includeReleaseOrder,
                                        final boolean includePositions) {

        destination.setCopiedFromMeasurement( original );
        destination.setMeasurementNumber( measurementNumber );
        // Reference id and measurement number are both set to the new number.
        destination.setReferenceId( measurementNumber );
        destination.setAssignedUser( original.getAssignedUser() );
        destination.setQuotation( stage );

        destination.setMeasurementType( original.getMeasurementType() );
        destination.setMeasurementViewType( original.getMeasurementViewType() );
        destination.setCostUnitCEViewMode( original.getCostUnitCEViewMode() );

        destination.setRemarks(StringUtils.trimToEmpty(original.getRemarks()));
        destination.setRemarksInternal( StringUtils.trimToEmpty( original.getRemarksInternal()) );
        destination.setConstructionSite(StringUtils.trimToEmpty(original.getConstructionSite()));
        destination.setPersonResponsibleAtCustomer(StringUtils.trimToEmpty(original.getPersonResponsibleAtCustomer()));
        destination.setCustomerArea(StringUtils.trimToEmpty(original.getCustomerArea()));
        destination.setProjectExecutionStartDate(original.getProjectExecutionStartDate());
        destination.setProjectExecutionEndDate(original.getProjectExecutionEndDate());

        destination.setAccountingMonth(original.getAccountingMonth());
        destination.setAccountingMonthPlanned(original.getAccountingMonthPlanned());
        destination.setCatchAll( original.getCatchAll() );

        // The copy never inherits the source's invoice, and its sheet number starts again at 0.
        destination.setInvoice( null );
        destination.setSheetNumberValue( 0L );

        if ( includeReleaseOrder ) {
            // The original's release order is passed to fnReleaseOrder even when it is null, so
            // the function has to accept null.
            ReleaseOrder releaseOrder = fnReleaseOrder.apply( original.getReleaseOrder() );
            destination.setReleaseOrder( releaseOrder );
        }
        else {
            destination.setReleaseOrder( null );
        }

        if ( includePositions ) {

            // fnPositions may drop a position by returning an empty Optional. With 5 source
            // positions of which 2 map to empty, the copy gets 3 positions, each re-pointed at
            // destination.
            List<MeasurementPosition> measurementPositions = original.getMeasurementPositions()
                                                                     .stream()
                                                                     .map(fnPositions)
                                                                     .filter(Optional::isPresent)
                                                                     .map(Optional::get)
                                                                     .collect(Collectors.toList());
            measurementPositions.forEach(item -> item.setMeasurement(destination));
            destination.setMeasurementPositions(measurementPositions);

            // Only these five totals are carried over. Without positions they are zeroed, so the
            // copy's totals match its empty position list.
            destination.setWageOverall( original.getWageOverall() );
            destination.setSquadWageOverall( original.getSquadWageOverall() );
            destination.setValueOverall( original.getValueOverall() );
            destination.setCompanyWageOverall( original.getCompanyWageOverall() );
            destination.setMaterialPurchasePriceOverall( original.getMaterialPurchasePriceOverall() );
        }
        else {
            destination.setMeasurementPositions( Lists.newArrayList() );
            destination.setWageOverall( BigDecimal.ZERO );
            destination.setSquadWageOverall( BigDecimal.ZERO );
            destination.setValueOverall( BigDecimal.ZERO );
            destination.setCompanyWageOverall( BigDecimal.ZERO );
            destination.setMaterialPurchasePriceOverall( BigDecimal.ZERO );
        }

        // Each remark is copied into a fresh entity from entityFactory rather than reusing the
        // source's entity, which still belongs to original.
        Function<MeasurementTransposedRemark,MeasurementTransposedRemark> transposedRemarkCopy =
                ( source ) -> {
                    MeasurementTransposedRemark target = entityFactory.measurementTransposedRemark();
                    return mergeTransposedRemark( source, target );
                };

        // Collected into a Set, so remarks the entity's equals treats as equal collapse into one.
        Set<MeasurementTransposedRemark> measurementTransposedRemarks = original.getMeasurementTransposedRemarks()
                                                                                .stream()
                                                                                .map(transposedRemarkCopy)
                                                                                .collect(Collectors.toSet());
        measurementTransposedRemarks.forEach(item -> item.setMeasurement(destination));
        destination.setMeasurementTransposedRemarks(measurementTransposedRemarks);

        return destination;
    }

    /**
     * Returns id, number and state string of an existing measurement. The state string needs a
     * non-null state entity, as in measurementStateToCommon.
     */
    @Nonnull
    public MeasurementNumberExistsResponse mapExists(@NonNull final Measurement measurement) {

        Long id = measurement.getId();
        String measurementNumber = measurement.getMeasurementNumber();
        String measurementState = measurementStateToCommon( measurement );
        return MeasurementNumberExistsResponse.of( id, measurementNumber, measurementState );
    }

    /**
     * Precondition: measurement.getMeasurementState() must be non-null, or this throws
     * NullPointerException. Only the enum inside the state entity falls back to UNKNOWN.
     */
    @Nonnull
    public static String measurementStateToCommon(@NonNull final Measurement measurement) {

        return MoreObjects.firstNonNull(measurement.getMeasurementState().getMeasurementState(), EMeasurementState.UNKNOWN).name();
    }

    /**
     * The count is taken with Iterables.size before mapping, so the iterable is walked twice; for
     * a list the count equals the number of mapped items.
     */
    @Nonnull
    public MeasurementImportResultListCommon map(@NonNull final Iterable<MeasurementXlsImportResult> measurementXLSImportResults) {

        int size = Iterables.size(measurementXLSImportResults);
        ImmutableList<MeasurementImportResultCommon> commons = Streams.stream(measurementXLSImportResults)
                                                                      .map(this::map)
                                                                      .collect(ImmutableList.toImmutableList());

        return new MeasurementImportResultListCommon( size, commons );
    }

    /**
     * Measurement id is null when the result holds no measurement, while file name and errors are
     * still reported. ImmutableList.copyOf throws if the error list or any entry in it is null.
     */
    @Nonnull
    public MeasurementImportResultCommon map(@NonNull final MeasurementXlsImportResult measurementXlsImportResult) {

        Measurement         measurement         = measurementXlsImportResult.getMeasurement();
        Long                measurementId       = null != measurement ? measurement.getId() : null;
        String              multipartFileName   = measurementXlsImportResult.getMultipartFileName();
        ImmutableList<String> errors            = ImmutableList.copyOf( measurementXlsImportResult.getErrors() );

        return MeasurementImportResultCommon.of( multipartFileName, measurementId, errors );
    }

    /**
     * Turns the available transitions into strings: all states sorted ascending by getSort, then
     * names deduplicated with first occurrence kept. Example: states X (sort 3) and Y (sort 1)
     * give ["Y", "X"]. Missing next or previous state is sent as null.
     */
    @Nonnull
    public MeasurementAvailableStatesCommon mapAvailableStates(@NonNull final Measurement measurement, @NonNull final AvailableMeasurementStates availableMeasurementStates) {

        Long measurementId = measurement.getId();

        Optional<EMeasurementState> previousState = availableMeasurementStates.getPreviousState();
        Optional<EMeasurementState> nextState = availableMeasurementStates.getNextState();
        Iterable<EMeasurementState> allAvailableStates = availableMeasurementStates.getAllAvailableStates();
        Iterable<EMeasurementState> sortedStates =
                ImmutableList.sortedCopyOf(Comparator.comparingInt(EMeasurementState::getSort), allAvailableStates);

        final ImmutableList<String> availableMeasurementStatesStrings =
                Streams.stream(sortedStates)
                       .map(Enum::name)
                       .collect(ImmutableSet.toImmutableSet())
                       .asList();

        MeasurementAvailableStatesCommon measurementAvailableStatesCommon = new MeasurementAvailableStatesCommon();
        measurementAvailableStatesCommon.setMeasurementId(measurementId);
        measurementAvailableStatesCommon.setAvailableMeasurementStates(availableMeasurementStatesStrings);

        String nextStateString = nextState.map(Enum::name).orElse(null);
        measurementAvailableStatesCommon.setNextState(nextStateString);

        String previousStateString = previousState.map(Enum::name).orElse(null);
        measurementAvailableStatesCommon.setPreviousState(previousStateString);

        return measurementAvailableStatesCommon;
    }

    /**
     * map to MeasurementValidationResponse with all measurement position id/flag combinations
     *
     * @param validationItems triple of measurement position, message and invoice validation flag
     * @return MeasurementValidationResponse
     */
    @Nonnull
    public MeasurementValidationResponse mapToInvoiceMeasurementValidation(@NonNull final List<Triple<MeasurementPosition, String, Iterable<EMeasurementValidationFlag>>> validationItems) {

        // One validation item per triple. success is true only when the list is empty, so any
        // triple, even one with no flags, marks the response as failed.
        List<MeasurementValidationItem> warnings = validationItems.stream()
                                                                  .map( this::mapToInvoiceMeasurementValidation )
                                                                  .collect( ImmutableList.toImmutableList());

        MeasurementValidationResponse response = new MeasurementValidationResponse();
        response.setSuccess( warnings.isEmpty() );
        response.setValidationItems(warnings);

        // Lists of position ids are built per flag so clients can react to missing-commission and
        // missing-in-quotation cases without parsing messages.
        ImmutableList<Long> positionIdsNotCommissioned          = positionIdsWithFlag(validationItems, EMeasurementValidationFlag.NOT_COMMISSIONED);
        ImmutableList<Long> positionIdsNotExisting              = positionIdsWithFlag(validationItems, EMeasurementValidationFlag.NOT_EXISTING_IN_QUOTATION );

        response.setPositionIdsNotCommissioned( positionIdsNotCommissioned );
        response.setPositionIdsNotExistingInQuotation( positionIdsNotExisting );

        return response;
    }

    /**
     * Keeps triples whose flags contain validationFlag and collects their position ids,
     * deduplicated in first-seen order. Example: matching positions 4, 9, 4 give [4, 9]. A
     * matching position without an id makes ImmutableSet throw NullPointerException.
     */
    @Nonnull
    private static ImmutableList<Long> positionIdsWithFlag( @NonNull final List<Triple<MeasurementPosition, String, Iterable<EMeasurementValidationFlag>>> validationItems, @NonNull final EMeasurementValidationFlag validationFlag ) {

        return validationItems.stream()
                              .filter( item -> Iterables.contains( item.getRight(), validationFlag ) )
                              .map( item -> item.getLeft().getId() )
                              .collect( ImmutableSet.toImmutableSet() )
                              .asList();
    }

    /**
     * The measurement is read through the position's back-reference, which must be non-null. Flag
     * names are deduplicated while keeping first-seen order.
     */
    @Nonnull
    public MeasurementValidationItem mapToInvoiceMeasurementValidation(@NonNull final Triple<MeasurementPosition, String, Iterable<EMeasurementValidationFlag>> validationItems ) {

        MeasurementValidationItem measurementValidationItem = new MeasurementValidationItem();

        MeasurementPosition                        measurementPosition = validationItems.getLeft();
        Measurement                                measurement         = measurementPosition.getMeasurement();
        String                                     message             = validationItems.getMiddle();
        Iterable<EMeasurementValidationFlag> validationFlags     = validationItems.getRight();

        List<String> flagsAsString = Streams.stream(validationFlags)
                                            .map(Enum::name)
                                            .collect(ImmutableSet.toImmutableSet())
                                            .asList();

        measurementValidationItem.setMeasurementId( measurement.getId() );
        measurementValidationItem.setMeasurementNumber( measurement.getMeasurementNumber() );
        measurementValidationItem.setMeasurementPositionId( measurementPosition.getId() );
        measurementValidationItem.setSurrogatePositionNumber( measurementPosition.getSurrogatePositionNumber() );
        measurementValidationItem.setMessage( message );
        measurementValidationItem.setFlags( flagsAsString );

        return measurementValidationItem;
    }

    /**
     * Reconciliation of transposed remarks is left to BaseMapper.merge, which receives the
     * collection getter and setter, id extractors for buckets and entities, a factory for new
     * remarks, mergeTransposedRemark for field copying, the back-reference setter, the current
     * user name and a no-op callback. The outcome is printed via printMergeBucket before being
     * returned.
     */
    @Nonnull
    public MergedBucket<MeasurementTransposedRemark> mergeMeasurementTransposedRemarks(@NonNull final MeasurementTransposedRemarksUpdateBucket measurementTransposedRemarksUpdateBucket) {

        Measurement measurement = measurementTransposedRemarksUpdateBucket.getMeasurement();
        Iterable<MeasurementTransposedRemarkUpdateBucket> updateBuckets = measurementTransposedRemarksUpdateBucket.getMeasurementTransposedRemarkUpdateBuckets();
        MergedBucket<MeasurementTransposedRemark> mergeBucket
                = BaseMapper.merge(
                        measurement,
                        Measurement::getMeasurementTransposedRemarks,
                        measurement::setMeasurementTransposedRemarks,
                        updateBuckets,
                        MeasurementTransposedRemarkUpdateBucket::getId,
                        MeasurementTransposedRemark::getId,
                        entityFactory::measurementTransposedRemark,
                        this::mergeTransposedRemark,
                        MeasurementTransposedRemark::setMeasurement,
                        authenticationHelper::currentUserName,
                        NO_CALLBACK_IPM
                );

        MergedBucket.printMergeBucket( measurement, MeasurementTransposedRemark.class, mergeBucket);

        return mergeBucket;
    }

    /**
     * Overwrites remark and row index with the bucket's values, including null, and returns the
     * same entity.
     */
    @Nonnull
    public MeasurementTransposedRemark mergeTransposedRemark(@NonNull final MeasurementTransposedRemark entity,
                                                             @NonNull final MeasurementTransposedRemarkUpdateBucket updateBucket) {

        Integer rowIndex = updateBucket.getRowIndex();
        String  remark   = updateBucket.getRemark();

        entity.setRemark( remark );
        entity.setRowIndex( rowIndex );

        return entity;
    }

    /**
     * Same field copy between two entities, used when a measurement is copied; target is modified
     * and returned.
     */
    @Nonnull
    public MeasurementTransposedRemark mergeTransposedRemark(@NonNull final MeasurementTransposedRemark source,
                                                             @NonNull final MeasurementTransposedRemark target) {

        Integer rowIndex = source.getRowIndex();
        String  remark   = source.getRemark();

        target.setRemark( remark );
        target.setRowIndex( rowIndex );

        return target;
    }

    @Nonnull
    public PageCommon<MeasurementSearchItem> mapToSearchItem(final Page<MeasurementSearchItemBucket> measurementSearchItemBuckets) {

        // BaseMapper supplies totalElements before totalPages, while PageCommon takes totalPages
        // first; the lambda swaps them so neither value lands in the wrong field.
        return BaseMapper.map(measurementSearchItemBuckets, this::mapToSearchItem,
                (pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon<>(pageNumber, pageSize, totalPages, totalElements, items));
    }

    /**
     * Builds one search hit from an index entry and its highlights. The detail highlight must be
     * non-null because its field is read directly. Both the field's raw name and a localized
     * label, built from the field, company name and number prefix, are returned.
     */
    @Nonnull
    public MeasurementSearchItem mapToSearchItem(@NonNull final MeasurementSearchItemBucket bucket) {

        MeasurementIndexEntry measurement = bucket.getMeasurement();
        String                details     = bucket.getDetails();
        Highlight             rootHighlight   = bucket.getRootHighlight();
        Highlight             detailHighlight = bucket.getDetailHighlight();

        String companyName = companyConfig.getCompanyName();
        String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();

        IndexField field = detailHighlight.getField();
        String fieldName = messageService.get(field, companyName, stageOrEntityNumberPrefix);

        Iterable<HighlightCommon> rootHighlightCommon = highlightMapper.map(rootHighlight);
        Iterable<HighlightCommon> detailHighlightCommon = highlightMapper.map(detailHighlight);

        return MeasurementSearchItem.of(measurement.getId(),
                                        measurement.getMeasurementNumber(),
                                        rootHighlightCommon,
                                        details,
                                        field.fieldName(),
                                        fieldName,
                                        detailHighlightCommon);
    }

    /**
     * Produces transposed remarks for a measurement. Stored remarks win and are sorted by row
     * index, which must be non-null for comparingInt. Without stored remarks they are derived from
     * the positions: each distinct position remark is numbered from 1 in the order it first
     * appears.
     */
    @Nonnull
    public Iterable<de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark> mapToInternal(@NonNull final Measurement measurement) {

        Iterable<MeasurementTransposedRemark> entities = MoreObjects.firstNonNull(measurement.getMeasurementTransposedRemarks(), ImmutableSet.of());
        if (!Iterables.isEmpty(entities)) {

            return Streams.stream(entities)
                          .map(item -> de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark.of(item.getRemark(), item.getRowIndex()))
                          .sorted(Comparator.comparingInt(de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark::getRowIndex))
                          .collect(ImmutableList.toImmutableList());
        }

        List<MeasurementPosition> measurementPositions = measurement.getMeasurementPositions();

        ImmutableList<MeasurementPosition> collect;
        // peek sets a null sequence number to 0 on the entity itself before sorting, because the
        // comparator cannot compare null values; the change stays on the managed positions.
        collect = measurementPositions
                .stream()
                .peek(item -> {
                    if (null == item.getSequenceNumberMeasurementTransposed()) {
                        item.setSequenceNumberMeasurementTransposed(0);
                    }
                })
                .sorted(Comparator.comparing(MeasurementPosition::getSequenceNumberMeasurementTransposed))
                .collect(ImmutableList.toImmutableList());

        AtomicInteger atomicInteger = new AtomicInteger(1);
        Map<String, Integer> firstOccurrence = Maps.newLinkedHashMap();
        // Example: positions (seq 2, "B"), (seq 1, "A"), (seq 3, "A") sort to A, B, A and yield
        // A→1, B→2. A null remark also gets its own number, since LinkedHashMap accepts a null
        // key.
        for (MeasurementPosition measurementPosition : collect) {

            String remarks = measurementPosition.getRemarks();

            if (!firstOccurrence.containsKey(remarks)) {

                firstOccurrence.put(remarks, atomicInteger.getAndIncrement());
            }
        }

        // LinkedHashMap keeps insertion order, so the result is already ordered by index without
        // sorting.
        return Streams.stream(firstOccurrence.keySet())
                      .map(remark -> {
                          Integer index = firstOccurrence.get(remark);
                          return de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark.of(remark, index);
                      })
                      .collect(ImmutableList.toImmutableList());
    }

    /**
     * Converts an index search result into a page. Page and size come from the original request
     * and totals from the hit count. Privileges are read once for the whole page instead of once
     * per item.
     */
    @Nonnull
    public MeasurementPageCommon map(@NonNull final MeasurementIndexSearchResult measurementIndexSearchResult) {
        final InternalSearchRequest searchRequest = measurementIndexSearchResult.getSearchRequest();

        int  page          = searchRequest.getPage();
        int  size          = searchRequest.getSize();
        long totalElements = measurementIndexSearchResult.getTotalHits();
        int  totalPages    = measurementIndexSearchResult.getTotalPages();

        boolean allAttributesVisible = userService.hasPrivilege( EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE );
        boolean valueOverallVisible  = userService.hasPrivilege( EPrivilege.MEASUREMENT__VALUE_OVERALL_VISIBLE );

        @SuppressWarnings("UnnecessaryLocalVariable") List<MeasurementCommon> items =
                measurementIndexSearchResult.getItems()
                                            .stream()
                                            .map(SearchResultItem::getIndexEntry)
                                            .map(e -> mapFromIndexEntry( e, allAttributesVisible, valueOverallVisible ) )
                                            .collect(ImmutableList.toImmutableList());

        return new MeasurementPageCommon(page, size, totalPages, totalElements, items);
    }

    /**
     * Builds the list-view response from a flat index entry without touching entities. State
     * defaults to UNKNOWN directly, so no state entity is needed. Positions, transposed remarks
     * and state history are never set here.
     */
    @Nonnull
    private MeasurementCommon mapFromIndexEntry( @NonNull final MeasurementIndexEntry indexEntry,
                                                 final boolean allAttributesVisible,
                                                 final boolean valueOverallVisible
                                                 )
    {
        MeasurementCommon measurementCommon = new MeasurementCommon();
        measurementCommon.setId(indexEntry.getId());

        // db artifacts
        measurementCommon.setCreatedOn(indexEntry.getCreatedOn());
        measurementCommon.setCreatedBy(indexEntry.getCreatedBy());
        measurementCommon.setUpdatedOn(indexEntry.getUpdatedOn());
        measurementCommon.setUpdatedBy(indexEntry.getUpdatedBy());

        measurementCommon.setMeasurementNumber(indexEntry.getMeasurementNumber());

        String measurementType = MoreObjects.firstNonNull( indexEntry.getMeasurementType(), EMeasurementType.NONE ).getValue();
        measurementCommon.setMeasurementType( measurementType );

        EMeasurementState measurementState = indexEntry.getMeasurementState();
        String measurementStateString = MoreObjects.firstNonNull(measurementState, EMeasurementState.UNKNOWN ).name();
        measurementCommon.setMeasurementState(measurementStateString);
        measurementCommon.setMeasurementStateSince(indexEntry.getMeasurementStateSince());
        measurementCommon.setMeasurementStateBy(indexEntry.getMeasurementStateBy());

        measurementCommon.setAssignedUserFullName(indexEntry.getAssignedUserFullName());
        measurementCommon.setAssignedUserCostCenter(indexEntry.getAssignedUserCostCenter());

        measurementCommon.setConstructionSite(indexEntry.getConstructionSite());

        // STAGE
        measurementCommon.setStageId(indexEntry.getStageId());
        measurementCommon.setAlias(indexEntry.getStageAlias());
        measurementCommon.setQentityNumber(indexEntry.getStageNumber());
        measurementCommon.setStageVersion(indexEntry.getStageVersion());
        measurementCommon.setStageCustomerId(indexEntry.getStageCustomerId());
        measurementCommon.setStageCustomerName(indexEntry.getStageCustomerName());
        measurementCommon.setStageOrderNumber(indexEntry.getStagePrimaryOrderNumber());

        measurementCommon.setPsxReleaseOrderOrderNumber( indexEntry.getPsxReleaseOrderOrderNumber() );
        // Derived by MeasurementHelper from the entry instead of being read from a single stored
        // field.
        measurementCommon.setEffectiveOrderNumber( MeasurementHelper.effectiveOrderNumber( indexEntry ) );

        measurementCommon.setInvoiceDate(indexEntry.getInvoiceDate());
        measurementCommon.setInvoicePostingDate(indexEntry.getInvoicePostingDate());
        measurementCommon.setInvoicePrimaryResponsibleUserFullName(indexEntry.getInvoicePrimaryResponsibleUserName());
        measurementCommon.setInvoiceNumber(indexEntry.getInvoiceNumber());

        measurementCommon.setPersonResponsibleAtCustomer(indexEntry.getPersonResponsibleAtCustomer());
        measurementCommon.setProjectExecutionStartDate(indexEntry.getProjectExecutionStartDate());
        measurementCommon.setProjectExecutionEndDate(indexEntry.getProjectExecutionEndDate());
        measurementCommon.setAccountingMonth(indexEntry.getAccountingMonth());
        measurementCommon.setAccountingMonthPlanned(indexEntry.getAccountingMonthPlanned());
        measurementCommon.setAddendumNumbers(indexEntry.getAddendumNumbers());

        // Same privilege gating as the entity mapper: valueOverall needs either privilege, the
        // remaining totals need MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, and squadWageOverall below is
        // always copied.
        if ( allAttributesVisible || valueOverallVisible ) {
            apply(indexEntry::getValueOverall, measurementCommon::setValueOverall, BigDecimal.ZERO);
        }
        if ( allAttributesVisible ) {
            apply(indexEntry::getMaterialPurchasePriceOverall, measurementCommon::setMaterialPurchasePriceOverall, BigDecimal.ZERO);
            apply(indexEntry::getMaterialSellingPriceOverall, measurementCommon::setMaterialSellingPriceOverall, BigDecimal.ZERO);
            apply(indexEntry::getCompanyWageOverall, measurementCommon::setCompanyWageOverall, BigDecimal.ZERO);
            apply(indexEntry::getExternalServicePurchasePriceOverall, measurementCommon::setExternalServicePurchasePriceOverall, BigDecimal.ZERO);
            apply(indexEntry::getExternalServiceSellingPriceOverall, measurementCommon::setExternalServiceSellingPriceOverall, BigDecimal.ZERO);

            BigDecimal wagePercentage = MeasurementHelper.wagePercentage( indexEntry );

            apply(( () -> wagePercentage ), measurementCommon::setWagePercentage, BigDecimal.ZERO);

            BigDecimal companyWagePlusMaterialPurchasePriceOverall = MeasurementHelper.notAccountedPurchasePrice( indexEntry );

            apply(( () -> companyWagePlusMaterialPurchasePriceOverall), measurementCommon::setCompanyWagePlusMaterialPurchasePriceOverall, BigDecimal.ZERO);

            BigDecimal companyWagePlusMaterialSellingPriceOverall = MeasurementHelper.notAccountedSellingPrice( indexEntry );

            apply(( () -> companyWagePlusMaterialSellingPriceOverall), measurementCommon::setCompanyWagePlusMaterialSellingPriceOverall, BigDecimal.ZERO);
        }

        apply(indexEntry::getSquadWageOverall, measurementCommon::setSquadWageOverall, BigDecimal.ZERO);

        // don't include any positions in list view

        ReleaseOrderCommonV2 releaseOrderCommon = new ReleaseOrderCommonV2();
        // A release order object is always created, so list responses never carry a null release
        // order, though its id and name may be null.
        releaseOrderCommon.setId( indexEntry.getReleaseOrderId() );
        releaseOrderCommon.setName( indexEntry.getReleaseOrderName() );

        Long pssReleaseOrderId = indexEntry.getPssReleaseOrderId();
        if ( null != pssReleaseOrderId )
        {
            final String pssPrefix = "pss_";

            releaseOrderCommon.setPsxReleaseOrderReferenceId( pssPrefix + pssReleaseOrderId );

            // The state is trimmed before use, so a whitespace-only value counts as blank and the
            // trimmed text is the key looked up in the mapping.
            String pssReleaseOrderPSSState = StringUtils.trimToEmpty( indexEntry.getPssReleaseOrderPSSState() );

            // Example: id 42 gives reference "pss_42". A state present in PSS_TO_PSX_STATE_MAPPING
            // yields its mapped name, an unmapped state "ABC" yields "unknown_ABC", and a blank
            // state yields "".
            final String pssStateNormalized = StringUtils.isNotBlank( pssReleaseOrderPSSState )
                                              ? PsxPssStateMapping.PSS_TO_PSX_STATE_MAPPING.getOrDefault( pssReleaseOrderPSSState, "unknown_" + pssReleaseOrderPSSState )
                                              : "";
            releaseOrderCommon.setPsxReleaseOrderStateName( pssStateNormalized );
        }
        else
        {
            // Without an id both fields are the empty string, not null.
            releaseOrderCommon.setPsxReleaseOrderReferenceId( "" );
            releaseOrderCommon.setPsxReleaseOrderStateName( "" );
        }
        measurementCommon.setReleaseOrder( releaseOrderCommon );

        // A project object is always built from the entry's flat fields, even when they are all
        // null.
        ProjectCommon projectCommon = new ProjectCommon();
        projectCommon.setId( indexEntry.getProjectId() );
        projectCommon.setName( indexEntry.getProjectName() );
        projectCommon.setReferenceId( indexEntry.getProjectReferenceId() );

        measurementCommon.setProject( projectCommon );

        measurementCommon.setRemarks(indexEntry.getRemarks());
        measurementCommon.setRemarksInternal( indexEntry.getRemarksInternal() );

        return measurementCommon;
    }
}

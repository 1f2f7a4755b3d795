/*
 * Turns pages of measurement dashboard records into three outputs: a column-and-row table response
 * for the dashboard UI, flat and grouped row objects for a spreadsheet export, and a
 * MeasurementFilter built from a dashboard filter request. The table path picks an ordered column
 * list per dashboard key and narrows it by feature flag, the current user's privileges and the use
 * case. It then runs each remaining column's value function on every record of the page. The
 * private column enum supplies ids, field names, cell types, required privileges and value
 * functions; the flat export reuses its two NAL price functions. The grouped export buckets
 * records by stage quotation number, sorts the buckets and sums money fields per bucket, treating
 * null amounts as zero.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.dashboard.DashboardFilterDateRange;
import de.minerel.erp.common.request.dashboard.DashboardFilterMeasurement;
import de.minerel.erp.common.request.dashboard.DashboardFilterRequest;
import de.minerel.erp.common.response.dashboard.DashboardTableResponse;
import de.minerel.erp.common.response.dashboard.ECellType;
import de.minerel.erp.common.response.dashboard.EDashboardFeature;
import de.minerel.erp.common.response.dashboard.EDashboardKey;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.dashboard.EUseCase;
import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementGrouped;
import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementUngrouped;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.jpa.user.EPrivilege.IGNORE;

/**
 * Spring service bean that keeps no state between calls beyond the two injected services and the
 * static column tables. The result of map also depends on the current user as seen through
 * UserService, because privileged columns are dropped for users lacking the privilege.
 */
@Service
public class DashboardMapper
{

    /**
     * Used only by the flat export, to turn measurement state and type enums into getDE text; the
     * table path sends raw values instead.
     */
    private final MessageService messageService;
    /**
     * Answers hasAnyPrivilege for the current user; map asks it about each candidate column, so
     * two users can get different column sets for the same dashboard key and page.
     */
    private final UserService userService;

    /**
     * Column order per dashboard key. Both lists hold the same 45 of the 49 enum columns in the
     * same order. ID, INTERNAL_WAGE_OVERALL, ASSIGNED_USER__PERSONAL_NUMBER and
     * INVOICE__INVOICE_ORDER_NUMBER are absent, so those four never appear on these two
     * dashboards, whatever the user's privileges. The list order becomes both the response column
     * order and the cell insertion order of each row, because map collects into an ImmutableSet,
     * which keeps encounter order.
     */
    private static final Map<EDashboardKey, Iterable<DashboardMeasurementColumn>> COLUMN_SORT_MAPPING =
            ImmutableMap.of(
                    EDashboardKey.CONSTRUCTION_SITES, ImmutableList.of(
                            DashboardMeasurementColumn.MEASUREMENT_NUMBER,
                            DashboardMeasurementColumn.MEASUREMENT_STATE,
                            DashboardMeasurementColumn.MEASUREMENT__MEASUREMENT_TYPE,
                            DashboardMeasurementColumn.ASSIGNED_USER__COST_CENTER,
                            DashboardMeasurementColumn.ASSIGNED_USER__FULL_NAME,
                            DashboardMeasurementColumn.CONSTRUCTION_SITE,
                            DashboardMeasurementColumn.RELEASE_ORDER_NAME,
                            DashboardMeasurementColumn.MEASUREMENT__PSX_NUMBER,
                            DashboardMeasurementColumn.MEASUREMENT__PSX_STATE,
                            DashboardMeasurementColumn.ACCOUNTING_MONTH,
                            DashboardMeasurementColumn.ACCOUNTING_MONTH_PLANNED,
                            DashboardMeasurementColumn.PROJECT_EXECUTION_START_DATE,
                            DashboardMeasurementColumn.PROJECT_EXECUTION_END_DATE,
                            DashboardMeasurementColumn.CUSTOMER_NAME,
                            DashboardMeasurementColumn.PERSON_RESPONSIBLE_AT_CUSTOMER,
                            DashboardMeasurementColumn.PROJECT_NAME,
                            DashboardMeasurementColumn.PROJECT_REFERENCE_ID,
                            DashboardMeasurementColumn.STAGE_QNUMBER,
                            DashboardMeasurementColumn.STAGE_ALIAS,
                            DashboardMeasurementColumn.STAGE_VERSION,
                            DashboardMeasurementColumn.QENTITY_QNUMBER,
                            DashboardMeasurementColumn.QENTITY_ALIAS,
                            DashboardMeasurementColumn.WAGE_OVERALL,
                            DashboardMeasurementColumn.WAGE_FACTOR,
                            DashboardMeasurementColumn.COMPANY_WAGE_OVERALL,
                            DashboardMeasurementColumn.MATERIAL_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.MATERIAL_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.EXTERNAL_SERVICE_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.NAL_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.NAL_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.VALUE_OVERALL,
                            DashboardMeasurementColumn.STAGE__ORDER_NUMBER,
                            DashboardMeasurementColumn.INVOICE__INVOICE_DATE,
                            DashboardMeasurementColumn.INVOICE__INVOICE_POSTING_DATE,
                            DashboardMeasurementColumn.INVOICE__INVOICE_NUMBER,
                            DashboardMeasurementColumn.INVOICE__INVOICE_RESPONSIBLE_PERSON,
                            DashboardMeasurementColumn.MEASUREMENT_LAST_STATE_CHANGE_ON,
                            DashboardMeasurementColumn.MEASUREMENT_LAST_STATE_CHANGE_BY,
                            DashboardMeasurementColumn.MEASUREMENT_CREATED_ON,
                            DashboardMeasurementColumn.MEASUREMENT_CREATED_BY,
                            DashboardMeasurementColumn.MEASUREMENT_UPDATED_ON,
                            DashboardMeasurementColumn.MEASUREMENT_UPDATED_BY,
                            DashboardMeasurementColumn.REMARKS,
                            DashboardMeasurementColumn.REMARKS_INTERNAL
                    ),
                    EDashboardKey.NOT_ACCOUNTED_MEASUREMENTS, ImmutableList.of(
                            DashboardMeasurementColumn.MEASUREMENT_NUMBER,
                            DashboardMeasurementColumn.MEASUREMENT_STATE,
                            DashboardMeasurementColumn.MEASUREMENT__MEASUREMENT_TYPE,
                            DashboardMeasurementColumn.ASSIGNED_USER__COST_CENTER,
                            DashboardMeasurementColumn.ASSIGNED_USER__FULL_NAME,
                            DashboardMeasurementColumn.CONSTRUCTION_SITE,
                            DashboardMeasurementColumn.RELEASE_ORDER_NAME,
                            DashboardMeasurementColumn.MEASUREMENT__PSX_NUMBER,
                            DashboardMeasurementColumn.MEASUREMENT__PSX_STATE,
                            DashboardMeasurementColumn.ACCOUNTING_MONTH,
                            DashboardMeasurementColumn.ACCOUNTING_MONTH_PLANNED,
                            DashboardMeasurementColumn.PROJECT_EXECUTION_START_DATE,
                            DashboardMeasurementColumn.PROJECT_EXECUTION_END_DATE,
                            DashboardMeasurementColumn.CUSTOMER_NAME,
                            DashboardMeasurementColumn.PERSON_RESPONSIBLE_AT_CUSTOMER,
                            DashboardMeasurementColumn.PROJECT_NAME,
                            DashboardMeasurementColumn.PROJECT_REFERENCE_ID,
                            DashboardMeasurementColumn.STAGE_QNUMBER,
                            DashboardMeasurementColumn.STAGE_ALIAS,
                            DashboardMeasurementColumn.STAGE_VERSION,
                            DashboardMeasurementColumn.QENTITY_QNUMBER,
                            DashboardMeasurementColumn.QENTITY_ALIAS,
                            DashboardMeasurementColumn.WAGE_OVERALL,
                            DashboardMeasurementColumn.WAGE_FACTOR,
                            DashboardMeasurementColumn.COMPANY_WAGE_OVERALL,
                            DashboardMeasurementColumn.MATERIAL_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.MATERIAL_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.EXTERNAL_SERVICE_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.NAL_PURCHASE_PRICE_OVERALL,
                            DashboardMeasurementColumn.NAL_SELLING_PRICE_OVERALL,
                            DashboardMeasurementColumn.VALUE_OVERALL,
                            DashboardMeasurementColumn.STAGE__ORDER_NUMBER,
                            DashboardMeasurementColumn.INVOICE__INVOICE_DATE,
                            DashboardMeasurementColumn.INVOICE__INVOICE_POSTING_DATE,
                            DashboardMeasurementColumn.INVOICE__INVOICE_NUMBER,
                            DashboardMeasurementColumn.INVOICE__INVOICE_RESPONSIBLE_PERSON,
                            DashboardMeasurementColumn.MEASUREMENT_LAST_STATE_CHANGE_ON,
                            DashboardMeasurementColumn.MEASUREMENT_LAST_STATE_CHANGE_BY,
                            DashboardMeasurementColumn.MEASUREMENT_CREATED_ON,
                            DashboardMeasurementColumn.MEASUREMENT_CREATED_BY,
                            DashboardMeasurementColumn.MEASUREMENT_UPDATED_ON,
                            DashboardMeasurementColumn.MEASUREMENT_UPDATED_BY,
                            DashboardMeasurementColumn.REMARKS,
                            DashboardMeasurementColumn.REMARKS_INTERNAL
                    )
            );

    /**
     * Dashboard keys whose tables drop the columns in TECH_COLS. ID is already missing from the
     * sort lists of both keys here, so this set changes the output only for a key that falls back
     * to all columns, or if ID is added to one of those lists.
     */
    @Nonnull
    private static final Iterable<EDashboardKey> HIDE_TECH_COLS = ImmutableSet.of(EDashboardKey.CONSTRUCTION_SITES, EDashboardKey.NOT_ACCOUNTED_MEASUREMENTS);

    /**
     * Constructor injection; both services are stored in final fields and read on every call.
     */
    public DashboardMapper(
            final MessageService messageService,
            final UserService userService
    )
    {
        this.messageService = messageService;
        this.userService = userService;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Request / Search
    ////////////////////////////////////////////////////////////////////////////

    @Nonnull
    public DashboardTableResponse map(
            @NonNull final EDashboardKey dashboardKey,
            @NonNull
            final Page<MeasurementDashboard> measurementDashboards,
            @NonNull final Iterable<EDashboardFeature> dashboardFeatures,
            @NonNull final EUseCase useCase
    )
    {
        // showTechColumns is false for keys in HIDE_TECH_COLS; showAssignedUserColumns is false
        // when the request features include HIDE_ASSIGNED_USER_COLUMNS. Both are computed once per
        // call and read by the stream filters below.
        final boolean showTechColumns = !Iterables.contains(HIDE_TECH_COLS, dashboardKey);
        final boolean showAssignedUserColumns = !Iterables.contains(dashboardFeatures, EDashboardFeature.HIDE_ASSIGNED_USER_COLUMNS);
        // A key without an entry in COLUMN_SORT_MAPPING gets every enum constant in declaration
        // order, not id order: STAGE_VERSION with id 271 follows STAGE_ALIAS with id 27. The
        // stream below then keeps a column only if all four tests pass: the tech test, the
        // assigned-user test, the privilege test (the column's privileges contain IGNORE, or the
        // user holds any of them) and the use-case test. toImmutableSet keeps the surviving order
        // and removes duplicates.
        final Iterable<DashboardMeasurementColumn> dashboardMeasurementColumns = COLUMN_SORT_MAPPING.getOrDefault(
                dashboardKey, Arrays.asList(DashboardMeasurementColumn.values()));

        // Reduzieren auf erlaubte Spalten
        final Iterable<DashboardMeasurementColumn> columnsAllowed = Streams.stream(dashboardMeasurementColumns)
                                                                           .filter(item -> showTechColumns || !Iterables.contains(
                                                                                   DashboardMeasurementColumn.TECH_COLS, item))
                                                                           .filter(item -> showAssignedUserColumns || !Iterables.contains(
                                                                                   DashboardMeasurementColumn.ASSIGNED_USER_COLS, item))
                                                                           .filter(item -> Iterables.contains(item.getPrivileges(), IGNORE) || userService.hasAnyPrivilege(
                                                                                   item.getPrivileges()))
                                                                           .filter(item -> Iterables.contains(item.getUseCases(), useCase))
                                                                           .collect(ImmutableSet.toImmutableSet());

        // Zugriffskontrolle für Spalten abgeschlossen
        final ImmutableList.Builder<DashboardTableResponse.Column> columnsBuilder
                = ImmutableList.builder();

        // Builds the response columns in the order of columnsAllowed. The test inside applies the
        // same privilege rule as the stream filter above. Each response column carries the UI id,
        // the field's getValue() text and the cell type.
        for ( DashboardMeasurementColumn column : columnsAllowed )
        {
            final Iterable<EPrivilege> privilegeNeeded = column.getPrivileges();
            if ( !Iterables.contains(privilegeNeeded, IGNORE) && !userService.hasAnyPrivilege(privilegeNeeded) )
            {
                continue;
            }
            columnsBuilder.add(DashboardTableResponse.Column.of(
                    column.getId(),
                    column.getField()
                          .getValue(),
                    column.getCellType()
            ));
        }

        final List<DashboardTableResponse.Column> columns = columnsBuilder.build();

        final ImmutableList.Builder<DashboardTableResponse.Row> rowsBuilder
                = ImmutableList.builder();

        // One row per record in the page content, in page order. Each row gets one cell per
        // allowed column, keyed by the column id. Ids must stay unique across the enum, because
        // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key.
        for ( MeasurementDashboard measurementDashboard : measurementDashboards )
        {
            final ImmutableMap.Builder<String, DashboardTableResponse.Cell> cellsBuilder
                    = ImmutableMap.builder();
            for ( DashboardMeasurementColumn column : columnsAllowed )
            {
                // The value type depends on the column: a trimmed string, a BigDecimal defaulted
                // to zero, an ISO date string, an enum constant, or a raw getter result. It goes
                // into a Cell together with the column's cell type rather than into the map
                // directly.
                final Object value = column.getValueFn()
                                           .apply(measurementDashboard);
                cellsBuilder.put(column.getId(), DashboardTableResponse.Cell.of(column.cellType, value));
            }
            final Map<String, DashboardTableResponse.Cell> cells = cellsBuilder.build();
            final long id = measurementDashboard.getId();
            // Each row is tagged with the MEASUREMENT entity class value beside the record id.
            final DashboardTableResponse.Row row = DashboardTableResponse.Row.of(id, EEntityClass.MEASUREMENT.getValue(), cells);
            rowsBuilder.add(row);
        }
        final List<DashboardTableResponse.Row> rows = rowsBuilder.build();

        // totalElements counts every match of the query, not just the rows on this page.
        final long totalElements = measurementDashboards.getTotalElements();
        final Pageable pageable = measurementDashboards.getPageable();
        final long offset = pageable.isPaged() ? pageable
                .getOffset() : 0L;
        final long size = pageable.isPaged() ? pageable
                .getPageSize() : Long.MAX_VALUE;
        // This is the position just past the requested page, computed from the page size rather
        // than the number of rows actually returned. Example: offset 40, size 20 and total 75 give
        // 60 < 75, so moreResults is true; a total of 60 gives false. An unpaged request uses 0 +
        // Long.MAX_VALUE, which cannot overflow and is never below the total, so moreResults is
        // false.
        final long numberOfElements = offset + size;

        final boolean moreResults = numberOfElements < totalElements;

        return DashboardTableResponse.of(dashboardKey, columns, rows, moreResults);
    }


    /**
     * Builds the query filter for a dashboard request. In both branches the first argument is
     * true, and the two flags, the page request and an ImmutableSet copy of the given states
     * (duplicates removed) are passed through. Only the measurement part of the request fills the
     * remaining slots. When that part is null, every list slot is empty and every range is
     * Range.all().
     */
    @Nonnull
    public MeasurementFilter measurementFilter(
            @NonNull final Pageable pageRequest,
            @NonNull final DashboardFilterRequest dashboardFilterRequest,
            @NonNull final Iterable<EMeasurementState> measurementStates,
            final boolean flagInvoiceDateLaterThanProjectExecutionBegin,
            final boolean flagNAL
    )
    {
        final DashboardFilterMeasurement dashboardFilterMeasurement = dashboardFilterRequest.getMeasurement();

        if ( null != dashboardFilterMeasurement )
        {
            final DashboardFilterDateRange dashboardFilterDateRange = dashboardFilterMeasurement.getAccountingMonth();

            // A null assignedUserIds list becomes an empty set, the same value the branch without
            // a measurement part passes.
            final Iterable<Long> assignedUserIds = MoreObjects.firstNonNull(dashboardFilterMeasurement.getAssignedUserIds(), ImmutableSet.<Long>of());

            // With a date range object, the accounting month is widened to whole months by
            // filterDateRange; without one, the range is unbounded.
            final Range<LocalDate> accountingMonth = null != dashboardFilterDateRange ? filterDateRange(dashboardFilterDateRange) : Range.all();
            // trimToEmpty turns a null or all-whitespace cost center into an empty string before
            // CostCenterFilter.from receives it, so from never sees null.
            final String costCenter = StringUtils.trimToEmpty(dashboardFilterMeasurement.getCostCenter());

            final String quotationNumber = StringUtils.trimToEmpty(dashboardFilterMeasurement.getQuotationNumber());

            final Long entityId = dashboardFilterMeasurement.getEntityId();
            final Long stageId = dashboardFilterMeasurement.getStageId();
            final Long projectId = dashboardFilterMeasurement.getProjectId();

            // Filter erstellen
            final Iterable<String> quotationNumbers = StringUtils.isNotBlank(quotationNumber) ? ImmutableSet.of(quotationNumber) : ImmutableSet.of();

            // Each optional id becomes a one-element set, or an empty set when null. The null
            // check must come first because ImmutableSet.of rejects null elements with a
            // NullPointerException.
            final Iterable<Long> entityIds = null != entityId ? ImmutableSet.of(entityId) : ImmutableSet.of();
            final Iterable<Long> stageIds = null != stageId ? ImmutableSet.of(stageId) : ImmutableSet.of();
            final Iterable<Long> projectsIds = null != projectId ? ImmutableSet.of(projectId) : ImmutableSet.of();

            final CostCenterFilter costCenterFilter = CostCenterFilter.from(costCenter);
            // The parsed filter is passed on only when it is not the same object as
            // CostCenterFilter.EMPTY; the comparison uses reference identity, not equals.
            final Iterable<CostCenterFilter> currentPersonCostCenters = (costCenterFilter != CostCenterFilter.EMPTY)
                ? ImmutableSet.of(costCenterFilter)
                : ImmutableSet.of();

            // Positional arguments must match the parameter order of MeasurementFilter.of exactly.
            // The quotation numbers, cost centers, entity, stage and project ids, assigned users
            // and accounting month take the slots that the fallback call below fills with empty
            // lists and Range.all(); the remaining slots are the same in both calls.
            return MeasurementFilter.of(
                    true,
                    flagInvoiceDateLaterThanProjectExecutionBegin,
                    flagNAL,
                    "",
                    "",
                    ImmutableList.of(),
                    quotationNumbers,
                    currentPersonCostCenters,
                    ImmutableList.of(),
                    entityIds,
                    stageIds,
                    projectsIds,
                    pageRequest,
                    assignedUserIds,
                    accountingMonth,
                    Range.all(),
                    Range.all(),
                    ImmutableList.of(),
                    ImmutableSet.copyOf(measurementStates)
            );
        }

        // No measurement part in the request: same call shape, with every request-derived slot
        // empty or Range.all(), so only the states, flags and paging come from the arguments.
        return MeasurementFilter.of(
                true,
                flagInvoiceDateLaterThanProjectExecutionBegin,
                flagNAL,
                "",
                "",
                ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                pageRequest,
                ImmutableList.of(),
                Range.all(),
                Range.all(),
                Range.all(),
                ImmutableList.of(),
                ImmutableSet.copyOf(measurementStates)
        );
    }

    /**
     * Widens a date range to whole calendar months: from moves back to day 1 of its month, and to
     * moves forward to the last day of its month. Example: from on the 15th of one month and to on
     * the 2nd of the next give a closed range from the 1st of the first month to the last day of
     * the second. If both dates fall in the same month, in either order, the result is that whole
     * month. Range.closed throws IllegalArgumentException when from's month is later than to's
     * month.
     */
    @Nonnull
    private Range<LocalDate> filterDateRange(
            @NonNull final DashboardFilterDateRange dashboardFilterDateRange
    )
    {
        final LocalDate from = dashboardFilterDateRange.getFrom();
        final LocalDate to = dashboardFilterDateRange.getTo();
        if ( null != from && null != to )
        {
            return Range.closed(
                    YearMonth.from(from)
                             .atDay(1),
                    YearMonth.from(to)
                             .atEndOfMonth()
            );
        }
        // Only from is set: open upward from the first day of its month, with no upper bound.
        if ( null != from )
        {
            return Range.atLeast(
                    YearMonth.from(from)
                             .atDay(1)
            );
        }
        // Only to is set: everything up to and including the last day of its month. atEndOfMonth
        // handles month lengths, so the 10th of a leap-year February becomes the 29th.
        if ( null != to )
        {
            return Range.atMost(
                    YearMonth.from(to)
                             .atEndOfMonth()
            );
        }
        // Neither bound is set: same result as having no range object at all.
        return Range.all();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Data (xlsx)
    ////////////////////////////////////////////////////////////////////////////

    @Nonnull
    public Iterable<NotAccountedMeasurementUngrouped> mapToXLSUngrouped(
            @NonNull final Page<MeasurementDashboard> measurementsPage
    )
    {
        // Builds one flat export row per record in the page content, in page order. Text fields
        // from the record are trimmed, with null becoming an empty string. Money fields default to
        // zero. Dates, the stage version, invoice, PSS, assigned-user and remark fields are copied
        // exactly as the getters return them and may therefore be null.
        final ImmutableList.Builder<NotAccountedMeasurementUngrouped> builder =
                ImmutableList.builder();
        for ( MeasurementDashboard measurement : measurementsPage )
        {
            final NotAccountedMeasurementUngrouped nalUngrouped = new NotAccountedMeasurementUngrouped();
            // The NAL prices come from the same value functions as the NAL table columns, so
            // export and table compute them the same way. The casts require those functions to
            // return BigDecimal or null.
            final BigDecimal nalPurchasePrice = (BigDecimal) DashboardMeasurementColumn.NAL_PURCHASE_PRICE_OVERALL.getValueFn()
                                                                                                     .apply(measurement);
            final BigDecimal nalSellingPrice = (BigDecimal) DashboardMeasurementColumn.NAL_SELLING_PRICE_OVERALL.getValueFn()
                                                                                                   .apply(measurement);
            nalUngrouped.setCreatedOn(measurement.getCreatedOn());
            nalUngrouped.setCreatedBy(measurement.getCreatedBy());
            nalUngrouped.setUpdatedOn(measurement.getUpdatedOn());
            nalUngrouped.setUpdatedBy(measurement.getUpdatedBy());
            nalUngrouped.setEntityNumber(StringUtils.trimToEmpty(measurement.getEntityQNumber()));
            nalUngrouped.setEntityAlias(StringUtils.trimToEmpty(measurement.getEntityAlias()));
            nalUngrouped.setStageNumber(StringUtils.trimToEmpty(measurement.getStageQNumber()));
            nalUngrouped.setStageAlias(StringUtils.trimToEmpty(measurement.getStageAlias()));
            nalUngrouped.setStageVersion(measurement.getStageVersion());
            nalUngrouped.setCustomerName(StringUtils.trimToEmpty(measurement.getStageCustomerName()));
            nalUngrouped.setProjectName(StringUtils.trimToEmpty(measurement.getProjectName()));
            nalUngrouped.setProjectReferenceId(StringUtils.trimToEmpty(measurement.getProjectReferenceId()));
            nalUngrouped.setCostCenter(StringUtils.trimToEmpty(measurement.getAssignedUserCostCenter()));
            nalUngrouped.setMeasurementNumber(StringUtils.trimToEmpty(measurement.getMeasurementNumber()));
            nalUngrouped.setReleaseOrderName(StringUtils.trimToEmpty(measurement.getReleaseOrderName()));
            nalUngrouped.setConstructionSite(StringUtils.trimToEmpty(measurement.getConstructionSite()));
            // The exported wage is the squad wage, matching the WAGE_OVERALL table column.
            nalUngrouped.setWageOverall(MoreObjects.firstNonNull(
                    measurement.getSquadWageOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setCompanyWageOverall(MoreObjects.firstNonNull(
                    measurement.getCompanyWageOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setMaterialPurchasePriceOverall(MoreObjects.firstNonNull(
                    measurement.getMaterialPurchasePriceOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setMaterialSellingPriceOverall(MoreObjects.firstNonNull(
                    measurement.getMaterialSellingPriceOverall(),
                    BigDecimal.ZERO
            ));
            // A null result from the NAL value functions is written as zero, like the other
            // amounts.
            nalUngrouped.setNalPurchasePriceOverall(MoreObjects.firstNonNull(
                    nalPurchasePrice,
                    BigDecimal.ZERO
            ));
            nalUngrouped.setNalSellingPriceOverall(MoreObjects.firstNonNull(
                    nalSellingPrice,
                    BigDecimal.ZERO
            ));
            nalUngrouped.setExternalServicePurchasePriceOverall(MoreObjects.firstNonNull(
                    measurement.getExternalServicePurchasePriceOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setExternalServiceSellingPriceOverall(MoreObjects.firstNonNull(
                    measurement.getExternalServiceSellingPriceOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setValueOverall(MoreObjects.firstNonNull(
                    measurement.getValueOverall(),
                    BigDecimal.ZERO
            ));
            nalUngrouped.setProjectExecutionStartDate(measurement.getProjectExecutionStartDate());
            nalUngrouped.setProjectExecutionEndDate(measurement.getProjectExecutionEndDate());
            nalUngrouped.setAccountingMonth(measurement.getAccountingMonth());
            nalUngrouped.setAccountingMonthPlanned(measurement.getAccountingMonthPlanned());
            final EMeasurementState measurementState = measurement.getMeasurementState();
            // The state goes to getDE without a default, unlike the type below, which is replaced
            // by NONE when null.
            final String measurementStateDE = messageService.getDE(measurementState);
            nalUngrouped.setMeasurementStateDE(measurementStateDE);
            // Substituting NONE means getDE receives a type value even for records without one.
            final EMeasurementType measurementType = MoreObjects.firstNonNull(
                    measurement.getMeasurementType(),
                    EMeasurementType.NONE
            );
            final String measurementTypeDE = messageService.getDE(measurementType);
            nalUngrouped.setMeasurementTypeDE(measurementTypeDE);
            nalUngrouped.setMeasurementStateOn(measurement.getMeasurementStateOn());
            nalUngrouped.setPssId(measurement.getPssId());
            nalUngrouped.setPssState(measurement.getPssState());
            nalUngrouped.setInvoiceDate(measurement.getInvoiceDate());
            nalUngrouped.setInvoicePostingDate(measurement.getInvoicePostingDate());
            nalUngrouped.setInvoiceNumber(measurement.getInvoiceNumber());
            nalUngrouped.setInvoiceOrderNumber(measurement.getInvoiceOrderNumber());
            nalUngrouped.setInvoiceResponsiblePersonFullName(measurement.getInvoiceResponsiblePersonFullName());
            nalUngrouped.setAssignedUserFullName(measurement.getAssignedUserFullName());
            nalUngrouped.setRemarks(measurement.getRemarks());
            nalUngrouped.setRemarksInternal(measurement.getRemarksInternal());
            builder.add(nalUngrouped);
        }
        return builder.build();
    }

    /**
     * Builds one export row per distinct stage quotation number in the page, sorted by that
     * number. Multimaps.index keeps records in page order within each group. It throws
     * NullPointerException if any record's quotation number is null, so every record needs one.
     * Stage number and alias come from two MapsHelper.mapFirst maps built with the same key
     * function.
     */
    @Nonnull
    public Iterable<NotAccountedMeasurementGrouped> mapToXLSGroupedByStageNumber(
            @NonNull final Page<MeasurementDashboard> measurementsPage
    )
    {
        final Function<MeasurementDashboard, String> keyFN = MeasurementDashboard::getStageQuotationNumber;
        final Multimap<String, MeasurementDashboard> groupedByQuotationNumber = Multimaps.index(
                measurementsPage,
                keyFN
        );

        final Map<String, String> stageNumberByKey = MapsHelper.mapFirst(
                measurementsPage,
                keyFN,
                MeasurementDashboard::getStageQNumber
        );
        final Map<String, String> aliasByKey = MapsHelper.mapFirst(
                measurementsPage,
                keyFN,
                MeasurementDashboard::getStageAlias
        );

        // TreeSet orders keys by String natural order, which compares character by character, so
        // Q10 comes before Q9 and lower-case letters sort after upper-case ones.
        final Set<String> sortedKeys = Sets.newTreeSet(groupedByQuotationNumber.keySet());

        final ImmutableList.Builder<NotAccountedMeasurementGrouped> builder = ImmutableList.builder();

        for ( String key : sortedKeys )
        {
            final Collection<MeasurementDashboard> measurementDashboards = groupedByQuotationNumber.get(key);
            final NotAccountedMeasurementGrouped nalGrouped = new NotAccountedMeasurementGrouped();
            nalGrouped.setQuotationNumber(key);
            // getOrDefault writes an empty string when mapFirst produced no entry for the key.
            nalGrouped.setStageNumber(stageNumberByKey.getOrDefault(key, ""));
            nalGrouped.setStageAlias(aliasByKey.getOrDefault(key, ""));
            // Project name and reference come from the first measurement in the group. A null
            // value becomes "", as does an empty group, and indexed groups are never empty.
            final String projectName = measurementDashboards.stream()
                                                            .map(item -> StringUtils.defaultString(item.getProjectName()))
                                                            .findFirst()
                                                            .orElse("");
            final String projectReferenceId = measurementDashboards.stream()
                                                                   .map(item -> StringUtils.defaultString(item.getProjectReferenceId()))
                                                                   .findFirst()
                                                                   .orElse("");
            nalGrouped.setProjectName(projectName);
            nalGrouped.setProjectReferenceId(projectReferenceId);
            // Each sum skips null amounts; a group in which every amount is null sums to zero.
            final BigDecimal wageOverall = sum(measurementDashboards, MeasurementDashboard::getSquadWageOverall);
            nalGrouped.setWageOverall(wageOverall);
            final BigDecimal companyWageOverall = sum(measurementDashboards, MeasurementDashboard::getCompanyWageOverall);
            nalGrouped.setCompanyWageOverall(companyWageOverall);
            final BigDecimal materialPurchasePriceOverall = sum(
                    measurementDashboards,
                    MeasurementDashboard::getMaterialPurchasePriceOverall
            );
            nalGrouped.setMaterialPurchasePriceOverall(materialPurchasePriceOverall);
            final BigDecimal materialSellingPriceOverall = sum(
                    measurementDashboards,
                    MeasurementDashboard::getMaterialSellingPriceOverall
            );
            nalGrouped.setMaterialSellingPriceOverall(materialSellingPriceOverall);
            final BigDecimal externalServicePurchasePriceSum = sum(
                    measurementDashboards,
                    MeasurementDashboard::getExternalServicePurchasePriceOverall
            );
            nalGrouped.setExternalServicePurchasePriceOverall(externalServicePurchasePriceSum);
            final BigDecimal externalServiceSellingPriceSum = sum(
                    measurementDashboards,
                    MeasurementDashboard::getExternalServiceSellingPriceOverall
            );
            nalGrouped.setExternalServiceSellingPriceOverall(externalServiceSellingPriceSum);

            // For each record, the NAL purchase price is company wage plus material purchase price
            // plus external service purchase price, each null read as zero. These per-record
            // values are then added over the group. Example: records (100, null, 20) and (null,
            // 50, null) give 120 + 50 = 170.
            final BigDecimal nalPurchasePriceOverall = measurementDashboards.stream()
                                                                            .map(item -> safeAdd(
                                                                                    item.getCompanyWageOverall(),
                                                                                    item.getMaterialPurchasePriceOverall(),
                                                                                    item.getExternalServicePurchasePriceOverall()
                                                                            ))
                                                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            nalGrouped.setNalPurchasePriceOverall(nalPurchasePriceOverall);
            // Same calculation with selling prices: company wage plus material selling price plus
            // external service selling price per record, summed over the group.
            final BigDecimal nalSellingPriceOverall = measurementDashboards.stream()
                                                                           .map(item -> safeAdd(
                                                                                   item.getCompanyWageOverall(),
                                                                                   item.getMaterialSellingPriceOverall(),
                                                                                   item.getExternalServiceSellingPriceOverall()
                                                                           ))
                                                                           .reduce(BigDecimal.ZERO, BigDecimal::add);
            nalGrouped.setNalSellingPriceOverall(nalSellingPriceOverall);
            builder.add(nalGrouped);
        }
        return builder.build();
    }

    /**
     * Applies fn to every record, drops null results and adds the rest starting from ZERO, so an
     * empty collection or all-null values yield ZERO. BigDecimal addition keeps the larger scale:
     * 1.5 + 2.25 gives 3.75, and 2 + 0.50 gives 2.50.
     */
    @Nonnull
    private static BigDecimal sum(
            @NonNull final Collection<MeasurementDashboard> measurementDashboards,
            @NonNull final java.util.function.Function<MeasurementDashboard, BigDecimal> fn
    )
    {
        return measurementDashboards.stream()
                                    .map(fn)
                                    .filter(Objects::nonNull)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Adds three amounts with each null treated as zero and never returns null. Example: null,
     * 5.00 and 1 give 6.00.
     */
    @Nonnull
    @SuppressWarnings("SameParameterValue")
    private BigDecimal safeAdd(
            @Nullable final BigDecimal first,
            @Nullable final BigDecimal second,
            @Nullable final BigDecimal third
    )
    {
        final BigDecimal safeFirst = MoreObjects.firstNonNull(first, BigDecimal.ZERO);
        final BigDecimal safeSecond = MoreObjects.firstNonNull(second, BigDecimal.ZERO);
        final BigDecimal safeThird = MoreObjects.firstNonNull(third, BigDecimal.ZERO);
        return safeFirst.add(safeSecond)
                        .add(safeThird);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Tabelle
    ////////////////////////////////////////////////////////////////////////////

    private interface MeasurementColumnDefinition
    {

    }

    /**
     * Catalogue of table columns. Each constant holds its UI id, the field whose value names the
     * response column, one required privilege, a cell type, a value function on a record, and the
     * use cases it is shown in. IGNORE as the privilege means no privilege is checked. Ids must
     * stay unique because they key the cells of each row. Every constant lists PAGE and WIDGET, so
     * the use-case test in map keeps all columns for those two use cases and none for any other.
     */
    @SuppressWarnings("ConstantConditions")
    private enum DashboardMeasurementColumn
            implements MeasurementColumnDefinition
    {
        // Technische Spalten
        ID("0", EField.ID, IGNORE, ECellType.LONG, MeasurementDashboard::getId, ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),


        MEASUREMENT_NUMBER("1", EField.MEASUREMENT__MEASUREMENT_NUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getMeasurementNumber()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * Only the date part of getUpdatedOn is kept and formatted by DateTimeHelper.toIsoDate;
         * the time of day is dropped. CREATED_ON and LAST_STATE_CHANGE_ON work the same way.
         */
        MEASUREMENT_UPDATED_ON("2", EField.UPDATED_ON, IGNORE, ECellType.DATE, item -> DateTimeHelper.toIsoDate(item.getUpdatedOn()
                                                                                                                    .toLocalDate()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        MEASUREMENT_UPDATED_BY("3", EField.UPDATED_BY, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getUpdatedBy()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        CONSTRUCTION_SITE("4", EField.MEASUREMENT__CONSTRUCTION_SITE, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getConstructionSite()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        /**
         * Sends the state's enum constant name, not translated text; only the flat export
         * translates the state through getDE.
         */
        MEASUREMENT_STATE("5", EField.MEASUREMENT_STATE, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getMeasurementState()
                                                                                                                       .name()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        ACCOUNTING_MONTH("6", EField.ACCOUNTING_MONTH, IGNORE, ECellType.DATE__MONTH_YEAR, item -> DateTimeHelper.toIsoDate(item.getAccountingMonth()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * Visible without any privilege, unlike most money columns. The value is the squad wage,
         * with null shown as zero.
         */
        WAGE_OVERALL("7", EField.WAGE_OVERALL, IGNORE, ECellType.CURRENCY, item -> MoreObjects.firstNonNull(
                item.getSquadWageOverall(),
                BigDecimal.ZERO
        ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * VALUE_OVERALL and every other column below that names
         * MEASUREMENT__ALL_ATTRIBUTES_VISIBLE are shown only to users holding that privilege. In
         * each of them a null amount, or a null from the helper functions, reaches the cell as
         * given or defaulted to zero as written.
         */
        VALUE_OVERALL("8", EField.VALUE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY, item -> MoreObjects.firstNonNull(
                item.getValueOverall(),
                BigDecimal.ZERO
        ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        RELEASE_ORDER_NAME("10", EField.MEASUREMENT__RELEASE_ORDER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getReleaseOrderName()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET
        )),
        PROJECT_EXECUTION_START_DATE("13", EField.PROJECT_EXECUTION_START_DATE, IGNORE, ECellType.DATE, item -> DateTimeHelper.toIsoDate(item.getProjectExecutionStartDate()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET
        )),
        PROJECT_EXECUTION_END_DATE("14", EField.PROJECT_EXECUTION_END_DATE, IGNORE, ECellType.DATE, item -> DateTimeHelper.toIsoDate(item.getProjectExecutionEndDate()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET
        )),

        // Restriktive Daten
        MATERIAL_PURCHASE_PRICE_OVERALL("15", EField.MATERIAL_PURCHASE_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY, item -> MoreObjects.firstNonNull(
                item.getMaterialPurchasePriceOverall(),
                BigDecimal.ZERO
        ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        COMPANY_WAGE_OVERALL("16", EField.COMPANY_WAGE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY, item -> MoreObjects.firstNonNull(
                item.getCompanyWageOverall(),
                BigDecimal.ZERO
        ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        ASSIGNED_USER__COST_CENTER("17", EField.ASSIGNED_USER__COST_CENTER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getAssignedUserCostCenter()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET
        )),
        /**
         * Not in either sort list, so it can appear only on dashboards that fall back to all
         * columns.
         */
        INTERNAL_WAGE_OVERALL("18",
                                 EField.INTERNAL_WAGE_OVERALL,
                                 EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE,
                                 ECellType.CURRENCY, 
                                 item -> MoreObjects.firstNonNull(
                                         item.getInternalWageOverall(),
                                         BigDecimal.ZERO
                                 ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        MATERIAL_SELLING_PRICE_OVERALL("19", EField.MATERIAL_SELLING_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY, item -> MoreObjects.firstNonNull(
                item.getMaterialSellingPriceOverall(),
                BigDecimal.ZERO
        ), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        // Restriktive Daten
        NAL_PURCHASE_PRICE_OVERALL("20", EField.NAL_PURCHASE_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY,
                                      MeasurementHelper::notAccountedPurchasePrice, ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * The NAL purchase and selling columns (ids 20 and 21) delegate to MeasurementHelper;
         * mapToXLSUngrouped calls these same two functions.
         */
        NAL_SELLING_PRICE_OVERALL("21", EField.NAL_SELLING_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY,
                                     MeasurementHelper::notAccountedSellingPrice, ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * The only DECIMAL column; its value is computed by MeasurementHelper.wageFactor from the
         * record.
         */
        WAGE_FACTOR("22", EField.WAGE_FACTOR, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.DECIMAL, MeasurementHelper::wageFactor, ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                               EUseCase.WIDGET)),

        /**
         * Typed STRING, but a null personal number yields the integer -1 rather than an empty
         * string. A member of ASSIGNED_USER_COLS, yet missing from both sort lists.
         */
        ASSIGNED_USER__PERSONAL_NUMBER("23", EField.ASSIGNED_USER__PERSONAL_NUMBER, IGNORE, ECellType.STRING, item -> MoreObjects.firstNonNull(item.getAssignedUserPersonalNumber(),
                                                                                                                                                -1), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET)),
        /**
         * Dropped together with the personal number when the request carries
         * HIDE_ASSIGNED_USER_COLUMNS.
         */
        ASSIGNED_USER__FULL_NAME("24", EField.MEASUREMENT__ASSIGNED_USER__FULL_NAME, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getAssignedUserFullName()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET
        )),
        QENTITY_QNUMBER("25", EField.QENTITY__QNUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getEntityQNumber()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                           EUseCase.WIDGET)),
        STAGE_QNUMBER("26", EField.QSTAGE__QNUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getStageQNumber()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                        EUseCase.WIDGET)),
        STAGE_ALIAS("27", EField.QSTAGE__ALIAS, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getStageAlias()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                      EUseCase.WIDGET)),
        /**
         * The stage version is passed through with no default, so the LONG cell receives whatever
         * the getter returns.
         */
        STAGE_VERSION("271", EField.QSTAGE__VERSION, IGNORE, ECellType.LONG, MeasurementDashboard::getStageVersion, ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        PROJECT_NAME("28", EField.PROJECT__NAME, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getProjectName()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        PROJECT_REFERENCE_ID("29", EField.PROJECT__REFERENCE_ID, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getProjectReferenceId()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                                EUseCase.WIDGET)),
        CUSTOMER_NAME("30", EField.STAGE__CUSTOMER__NAME, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getStageCustomerName()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                   EUseCase.WIDGET)),

        EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL("31", EField.EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY,
                                                   item -> MoreObjects.firstNonNull(item.getExternalServicePurchasePriceOverall(),
                                                                                    BigDecimal.ZERO), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        EXTERNAL_SERVICE_SELLING_PRICE_OVERALL("32", EField.EXTERNAL_SERVICE_SELLING_PRICE_OVERALL, EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE, ECellType.CURRENCY,
                                                  item -> MoreObjects.firstNonNull(item.getExternalServiceSellingPriceOverall(), BigDecimal.ZERO), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                  EUseCase.WIDGET)),

        /**
         * Returns the enum constant itself, NONE when null, whereas MEASUREMENT_STATE returns a
         * name string.
         */
        MEASUREMENT__MEASUREMENT_TYPE("33", EField.MEASUREMENT_TYPE, IGNORE, ECellType.STRING,
                                         item -> MoreObjects.firstNonNull(item.getMeasurementType(), EMeasurementType.NONE), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        // Rechnung
        INVOICE__INVOICE_DATE("36", EField.INVOICE__INVOICE_DATE, IGNORE, ECellType.DATE, MeasurementDashboard::getInvoiceDate, ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                 EUseCase.WIDGET)),
        /**
         * Invoice date and posting date are passed through as returned by the record, not
         * formatted with toIsoDate like the other DATE columns.
         */
        INVOICE__INVOICE_POSTING_DATE("37", EField.INVOICE__POSTING_DATE, IGNORE, ECellType.DATE, MeasurementDashboard::getInvoicePostingDate, ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                EUseCase.WIDGET)),
        INVOICE__INVOICE_NUMBER("38", EField.INVOICE__INVOICE_NUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getInvoiceNumber()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                       EUseCase.WIDGET)),
        /**
         * Not in either sort list, so it appears only on dashboards without one.
         */
        INVOICE__INVOICE_ORDER_NUMBER("39", EField.INVOICE__ORDER_NUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getInvoiceOrderNumber()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                                  EUseCase.WIDGET)),
        INVOICE__INVOICE_RESPONSIBLE_PERSON("40", EField.INVOICE__RESPONSIBLE_PERSON__FULLNAME, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getInvoiceResponsiblePersonFullName()),
                                                       ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        // Aufbereitete Daten
        MEASUREMENT_CREATED_ON("41", EField.CREATED_ON, IGNORE, ECellType.DATE, item -> DateTimeHelper.toIsoDate(item.getCreatedOn()
                                                                                                                      .toLocalDate()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                       EUseCase.WIDGET)),
        MEASUREMENT_CREATED_BY("42", EField.CREATED_BY, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getCreatedBy()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        MEASUREMENT_LAST_STATE_CHANGE_ON("43", EField.MEASUREMENT_STATE__UPDATED_ON, IGNORE, ECellType.DATE, item -> DateTimeHelper.toIsoDate(item.getMeasurementStateOn()
                                                                                                                                                   .toLocalDate()), ImmutableSet.of(
                EUseCase.PAGE, EUseCase.WIDGET)),
        MEASUREMENT_LAST_STATE_CHANGE_BY("44", EField.MEASUREMENT_STATE__UPDATED_BY, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getMeasurementStateBy()),
                                                ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        // Allgemeine Spalten
        STAGE__ORDER_NUMBER("45", EField.STAGE__ORDER_NUMBER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getStageOrderNumber()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                       EUseCase.WIDGET)),

        // Rest
        PERSON_RESPONSIBLE_AT_CUSTOMER("46", EField.MEASUREMENT__PERSON_RESPONSIBLE_AT_CUSTOMER, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getPersonResponsibleAtCustomer()),
                                              ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        QENTITY_ALIAS("49", EField.QENTITY__ALIAS, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getEntityAlias()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        /**
         * The only column gated by MEASUREMENT__ACCOUNTING_MONTH_PLANNED__VISIBLE instead of the
         * general attribute privilege.
         */
        ACCOUNTING_MONTH_PLANNED("50", EField.ACCOUNTING_MONTH_PLANNED, EPrivilege.MEASUREMENT__ACCOUNTING_MONTH_PLANNED__VISIBLE, ECellType.DATE__MONTH_YEAR, item -> DateTimeHelper.toIsoDate(item.getAccountingMonthPlanned()),
                                    ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        REMARKS("51", EField.MEASUREMENT__REMARKS, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getRemarks()), ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),
        REMARKS_INTERNAL("52", EField.MEASUREMENT__REMARKS_INTERNAL, IGNORE, ECellType.STRING, item -> StringUtils.trimToEmpty(item.getRemarksInternal()), ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                                 EUseCase.WIDGET)),

        // PSS
        MEASUREMENT__PSX_NUMBER("61",  EField.MEASUREMENT__RELEASE_ORDER__PSX_NUMBER, IGNORE, ECellType.STRING, MeasurementHelper::pssOrPsxNumber, ImmutableSet.of(EUseCase.PAGE,
                                                                                                                                                                   EUseCase.WIDGET)),
        MEASUREMENT__PSX_STATE("62",  EField.MEASUREMENT__RELEASE_ORDER__PSX_STATE, IGNORE, ECellType.STRING, MeasurementHelper::pssOrPsxState, ImmutableSet.of(EUseCase.PAGE, EUseCase.WIDGET)),

        ;

        /**
         * Columns dropped when the dashboard key is in HIDE_TECH_COLS.
         */
        @Nonnull
        public static final Iterable<DashboardMeasurementColumn> TECH_COLS = ImmutableSet.of(ID);

        /**
         * Columns dropped when the request features include HIDE_ASSIGNED_USER_COLUMNS.
         */
        @Nonnull
        public static final Iterable<DashboardMeasurementColumn> ASSIGNED_USER_COLS = ImmutableSet.of(
                ASSIGNED_USER__PERSONAL_NUMBER,
                ASSIGNED_USER__FULL_NAME
        );

        /** UI Key */
        private String id;

        /**
         * Its getValue() text becomes the field name of the response column.
         */
        private EField field;

        /**
         * A one-element set built by the constructor. map accepts the column when the set holds
         * IGNORE, and otherwise passes it to hasAnyPrivilege.
         */
        private Iterable<EPrivilege> privileges;

        private Iterable<EUseCase> useCases;

        private ECellType cellType;

        /**
         * Called once per record and column by map; its result type differs from column to column.
         */
        private java.util.function.Function<MeasurementDashboard, Object> valueFn;

        /**
         * Wraps the single privilege in a set so it can be passed to hasAnyPrivilege, and copies
         * the use cases into an ImmutableSet.
         */
        DashboardMeasurementColumn(
                final String id,
                final EField field,
                final EPrivilege privilege,
                final ECellType cellType,
                final java.util.function.Function<MeasurementDashboard, Object> valueFn,
                final Iterable<EUseCase> useCases
        )
        {
            this.id = id;
            this.field = field;
            this.privileges = ImmutableSet.of(privilege);
            this.useCases = ImmutableSet.copyOf(useCases);
            this.cellType = cellType;
            this.valueFn = valueFn;
        }


        ////////////////////////////////////////////////////////////////////////
        // Getter
        ////////////////////////////////////////////////////////////////////////

        public String getId()
        {
            return id;
        }

        public EField getField()
        {
            return field;
        }

        public Iterable<EPrivilege> getPrivileges()
        {
            return privileges;
        }

        public Iterable<EUseCase> getUseCases()
        {
            return useCases;
        }

        public ECellType getCellType()
        {
            return cellType;
        }

        public java.util.function.Function<MeasurementDashboard, Object> getValueFn()
        {
            return valueFn;
        }
    }

}

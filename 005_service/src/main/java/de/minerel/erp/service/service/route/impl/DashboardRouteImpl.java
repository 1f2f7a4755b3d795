/*
 * Spring service that answers dashboard requests: a dashboard key string is resolved to
 * EDashboardKey and dispatched to one of three table builders. Each builder either gets a
 * MeasurementFilter from DashboardMapper or builds a fixed one, loads a page through
 * MeasurementHandler, and hands that page back to DashboardMapper to shape the table response. The
 * XLS path checks both a dashboard key and a group key, loads the not-accounted measurements
 * unpaged, turns them into grouped or ungrouped rows, writes a streaming workbook into memory and
 * pairs the bytes with a dated file name. The constructor sets every collaborator once, and the
 * class holds no other state.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.common.request.dashboard.DashboardFilterDateRange;
import de.minerel.erp.common.request.dashboard.DashboardFilterMeasurement;
import de.minerel.erp.common.request.dashboard.DashboardFilterRequest;
import de.minerel.erp.common.response.dashboard.DashboardTableResponse;
import de.minerel.erp.common.response.dashboard.EDashboardFeature;
import de.minerel.erp.common.response.dashboard.EDashboardKey;
import de.minerel.erp.common.response.dashboard.ENotAccountedMeasurementGroupKey;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.service.configuration.DashboardConfig;
import de.minerel.erp.service.model.annotation.ProofOfConcept;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.dashboard.EUseCase;
import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementGrouped;
import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementUngrouped;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.DashboardMapper;
import de.minerel.erp.service.service.route.DashboardRoute;
import de.minerel.erp.service.service.service.DataAggregationService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.xls.NalXlsExportService;
import de.minerel.erp.service.service.validator.Validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DashboardRouteImpl implements DashboardRoute {

    private final DashboardConfig dashboardConfig;

    private final DateTimeHelperService dateTimeHelperService;

    private final MeasurementHandler measurementHandler;

    private final StageHandler stageHandler;

    private final DashboardMapper dashboardMapper;

    /**
     * Used only by quotationFulfilmentDegree; the other dashboard methods never touch it.
     */
    private final DataAggregationService dataAggregationServiceV1;

    private final MessageService messageService;

    private final NalXlsExportService nalXlsExportService;

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public DashboardTableResponse byDashboardKeyCandidate(@NonNull final String dashboardKeyCandidate,
                                                          @NonNull final DashboardFilterRequest dashboardFilterRequest)
    {

        // An unknown candidate gives an empty Optional, which skips the switch and reaches the
        // enum exception below.
        final Optional<EDashboardKey> dashboardKeyOptional = EDashboardKey.lookup(dashboardKeyCandidate);
        if (dashboardKeyOptional.isPresent()) {

            final EDashboardKey eDashboardKey = dashboardKeyOptional.get();

            // The switch has no default, so a key that no case matches also falls through to the
            // same exception as an unknown string.
            switch (eDashboardKey) {

                case RECENT_MEASUREMENTS                :
                    return recentMeasurements();
                case NOT_ACCOUNTED_MEASUREMENTS         :
                    return notAccountedMeasurements(dashboardFilterRequest);
                case CONSTRUCTION_SITES                 :
                    return constructionSiteList(dashboardFilterRequest);
            }
        }

        // Throws the exception that throwEnumException returns. It names the DASHBOARD_KEY field
        // and carries the rejected candidate and a supplier of the allowed keys, so the caller
        // gets a validation error rather than a 404.
        throw Validator
            .throwEnumException(
                FieldNamesFactory.simpleFieldName(EField.DASHBOARD_KEY),
                dashboardKeyCandidate,
                EDashboardKey.class,
                EDashboardKey::allowedKeys
            );
    }

    /* page size depends on the "all" option and on whether any filter is set */
    @Nonnull
    private DashboardTableResponse constructionSiteList(@NonNull final DashboardFilterRequest dashboardFilterRequest) {

        // The measurement part of the request is dereferenced with no null check, so the request
        // must carry one for this dashboard.
        final DashboardFilterMeasurement dashboardFilterMeasurement = dashboardFilterRequest.getMeasurement();
        final DashboardFilterDateRange accountingMonth = dashboardFilterMeasurement.getAccountingMonth();
        final Set<Long> assignedUserIds = dashboardFilterMeasurement.getAssignedUserIds();
        // A missing "all" flag counts as false, which keeps the separate filtered and unfiltered
        // page limits in force.
        final Boolean all = ObjectUtils.firstNonNull(dashboardFilterMeasurement.getAll(), Boolean.FALSE);
        final String useCaseCandidate = StringUtils.trimToEmpty(dashboardFilterRequest.getUseCase());
        // An unknown or blank use case falls back to PAGE instead of failing. Only WIDGET
        // changes the column set below.
        final EUseCase useCase = EUseCase.lookup(useCaseCandidate, EUseCase.PAGE);

        // A user filter counts only when the set is non-empty; a null or empty set is the same as
        // no filter.
        final boolean assignedUserIdsSet = null != assignedUserIds && !assignedUserIds.isEmpty();
        // A month range counts as set when at least one bound is present. A range object with both
        // from and to null counts as unset, so with no users the unfiltered size applies.
        final boolean accountingMonthSet = null != accountingMonth && (null != accountingMonth.getFrom() || null != accountingMonth.getTo());
        final boolean anyFilterSet = accountingMonthSet || assignedUserIdsSet;

        // When "all" is true both variables get the same configured size, so whether a filter is
        // set no longer changes the page size.
        final int constructionSiteUnfilteredMaxPageSize = all ? dashboardConfig.getConstructionSiteAllPageSize() : this.dashboardConfig.getConstructionSiteUnfilteredMaxPageSize();
        final int constructionSiteFilteredMaxPageSize = all ? dashboardConfig.getConstructionSiteAllPageSize() : this.dashboardConfig.getConstructionSiteFilteredMaxPageSize();

        // Only the first page (index 0) is ever requested. For example, all=false with only an
        // accounting month "from" set selects the filtered maximum.
        final Pageable pageRequest = anyFilterSet ? PageRequest.of(0, constructionSiteFilteredMaxPageSize) : PageRequest.of(0, constructionSiteUnfilteredMaxPageSize);

        // Restricts results to the CONSTRUCTION_SITE state and passes both boolean flags as false,
        // unlike the two not-accounted paths, which pass true for both.
        final MeasurementFilter measurementFilter = this.dashboardMapper.measurementFilter(
            pageRequest,
            dashboardFilterRequest,
            EMeasurementState.CONSTRUCTION_SITE,
            false,
            false
        );

        final Page<MeasurementDashboard> measurementsPage = this.measurementHandler.dashboard(measurementFilter);
        // Only the WIDGET use case hides the assigned-user columns; PAGE and any fallback value
        // show them.
        final Iterable<EDashboardFeature> dashboardFeatures = useCase == EUseCase.WIDGET
            ? ImmutableSet.of(EDashboardFeature.HIDE_ASSIGNED_USER_COLUMNS)
            : ImmutableSet.of();

        return this.dashboardMapper.map(EDashboardKey.CONSTRUCTION_SITES, measurementsPage, dashboardFeatures, useCase);
    }

    @Nonnull
    @Transactional(readOnly = true)
    public DashboardTableResponse notAccountedMeasurements(@NonNull final DashboardFilterRequest dashboardFilterRequest) {

        // Unpaged, so every matching not-accounted measurement is loaded with no size cap.
        final Pageable pageRequest = Pageable.unpaged();
        final MeasurementFilter measurementFilter = this.dashboardMapper.measurementFilter(
            pageRequest,
            dashboardFilterRequest,
            EMeasurementState.NOT_ACCOUNTED_STATES,
            true,
            true
        );
        // Same lenient lookup as the construction-site list: blank or unknown values become PAGE.
        // Here the use case only goes to the mapper, and no features are enabled.
        final String useCaseCandidate = StringUtils.trimToEmpty(dashboardFilterRequest.getUseCase());
        final EUseCase useCase = EUseCase.lookup(useCaseCandidate, EUseCase.PAGE);

        // Uses the notAccounted query rather than the dashboard query that the other two tables
        // share.
        final Page<MeasurementDashboard> measurementsPage =
            this.measurementHandler
                .notAccounted(measurementFilter);

        return this.dashboardMapper.map(EDashboardKey.NOT_ACCOUNTED_MEASUREMENTS, measurementsPage, ImmutableSet.of(), useCase);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public DashboardTableResponse recentMeasurements() {

        // This is a fixed filter: every flag is false, the text fields and lists are empty, and
        // all ranges are unbounded. Only the first page of the configured recent page size is returned.
        final MeasurementFilter measurementFilter = MeasurementFilter.of(
            false,
            false,
            false,
            "",
            "",
            ImmutableList.of(),
            ImmutableList.of(),
            ImmutableList.of(),
            ImmutableList.of(),
            ImmutableList.of(),
            ImmutableList.of(),
            ImmutableList.of(),
            PageRequest.of(0, dashboardConfig.getMeasurementRecentPageSize()),
            ImmutableList.of(),
            Range.all(),
            Range.all(),
            Range.all(),
            ImmutableSet.of(),
            ImmutableSet.of()
        );

        // Same handler query as the construction-site list, but with the fixed filter above
        // instead of one built from the request.
        final Page<MeasurementDashboard> all = measurementHandler.dashboard(measurementFilter);

        // The recent list always maps as PAGE and always hides the assigned-user columns, whatever
        // the caller asks for.
        return dashboardMapper.map(EDashboardKey.RECENT_MEASUREMENTS, all, ImmutableSet.of(EDashboardFeature.HIDE_ASSIGNED_USER_COLUMNS), EUseCase.PAGE);
    }

    @Nonnull
    @ProofOfConcept("Quotation Fulfilment for Dashboards")
    @Override
    public StageFulfilmentDegreeSimpleCommon quotationFulfilmentDegree(@NonNull final Long stageId) {

        // The loaded quotation is passed as the only stage. Every other list is empty, the range
        // is unbounded and all four flags are false, so the result depends on this one stage
        // alone.
        final Quotation stage = this.stageHandler.byIdFailing(stageId);

        return this.dataAggregationServiceV1.stageFulfilmentDegree(
            ImmutableList.of(stage),
            ImmutableList.of(),
            ImmutableList.of(),
            Range.all(),
            ImmutableList.of(),
            false,
            false,
            false,
            false
        );
    }

    @Override
    @Nonnull
    public Pair<String, byte[]> xlsByDashboardKeyCandidate(@NonNull final String dashboardKeyCandidate,
                                                           @NonNull final String groupKeyCandidate,
                                                           @NonNull final DashboardFilterRequest dashboardFilterRequest) throws IOException
    {
        // Both candidates are looked up before any branching. If either is unknown, control skips
        // to the 404 at the end instead of an enum validation error.
        final Optional<EDashboardKey> dashboardKeyOptional = EDashboardKey.lookup(dashboardKeyCandidate);
        final Optional<ENotAccountedMeasurementGroupKey> groupKeyOptional = ENotAccountedMeasurementGroupKey.lookup(groupKeyCandidate);
        if (dashboardKeyOptional.isPresent() && groupKeyOptional.isPresent()) {

            final EDashboardKey dashboardKey = dashboardKeyOptional.get();
            final ENotAccountedMeasurementGroupKey groupKey = groupKeyOptional.get();

            // currently only this dashboard supports the XLS export:
            if (dashboardKey == EDashboardKey.NOT_ACCOUNTED_MEASUREMENTS) {

                // Builds the same filter and unpaged query as notAccountedMeasurements, so the
                // export holds exactly the rows of that dashboard, not just one page.
                final MeasurementFilter measurementFilter = this.dashboardMapper.measurementFilter(
                    Pageable.unpaged(),
                    dashboardFilterRequest,
                    EMeasurementState.NOT_ACCOUNTED_STATES,
                    true,
                    true
                );

                final Page<MeasurementDashboard> measurementsPage = this.measurementHandler.notAccounted(measurementFilter);

                // The group key decides the row shape. UNGROUPED maps each measurement to one row,
                // while the grouped branch maps through mapToXLSGroupedByStageNumber.
                if (groupKey == ENotAccountedMeasurementGroupKey.UNGROUPED) {

                    final Iterable<NotAccountedMeasurementUngrouped> ungrouped = this
                        .dashboardMapper
                        .mapToXLSUngrouped(measurementsPage);
                    final SXSSFWorkbook nal = this.nalXlsExportService.ungroupedXLS(ungrouped, "NAL");

                    // The workbook is written fully into an in-memory buffer, so the whole file is
                    // held as a byte array before it is returned.
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    nal.write(byteArrayOutputStream);
                    // Here the workbook is closed before the bytes are copied out. That works
                    // because write has already filled the buffer, which stays usable after close.
                    nal.close();
                    final byte[] bytes = byteArrayOutputStream.toByteArray();

                    // The file name comes from a German message template filled with the current
                    // date string; the grouped branch uses its own template.
                    final String dateForFile = this.dateTimeHelperService.dateForFile();
                    final String fileName = this.messageService.getDE(EExportFileName.NAL_UNGROUPED_AS_XLSX, dateForFile);

                    return Pair.of(fileName, bytes);

                } else if (groupKey == ENotAccountedMeasurementGroupKey.GROUPED_BY_QUOTATION_NUMBER) {

                    final Iterable<NotAccountedMeasurementGrouped> grouped = this
                        .dashboardMapper
                        .mapToXLSGroupedByStageNumber(measurementsPage);

                    final SXSSFWorkbook nal = this.nalXlsExportService.groupedXLS(grouped, "NAL");

                    // Same write-to-buffer steps as the ungrouped branch, except the bytes are
                    // copied before close. Either order gives the same array.
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    nal.write(byteArrayOutputStream);
                    final byte[] bytes = byteArrayOutputStream.toByteArray();
                    nal.close();

                    final String dateForFile = this.dateTimeHelperService.dateForFile();
                    final String fileName = this.messageService.getDE(EExportFileName.NAL_GROUPED_AS_XLSX, dateForFile);

                    return Pair.of(fileName, bytes);
                }

                // Reached when the group key is known but neither branch handles it. The
                // validation error then names the GROUP_KEY field, not the dashboard key.
                throw Validator
                    .throwEnumException(
                        FieldNamesFactory.simpleFieldName(EField.GROUP_KEY),
                        groupKeyCandidate,
                        ENotAccountedMeasurementGroupKey.class,
                        ENotAccountedMeasurementGroupKey::allowedKeys);
            }

            // A known dashboard key other than NOT_ACCOUNTED_MEASUREMENTS gets a validation error
            // listing the allowed keys, while a key that is not known at all gets the 404 below.
            throw Validator
                .throwEnumException(
                    FieldNamesFactory.simpleFieldName(EField.DASHBOARD_KEY),
                    dashboardKeyCandidate,
                    EDashboardKey.class,
                    EDashboardKey::allowedKeys);
        }

        // we simply do a 404:
        throw ResourceNotFoundException.of("Dashboard/XLS", () -> "dashboardKey / groupKey", dashboardKeyCandidate + " / " + groupKeyCandidate);
    }

    /**
     * Constructor injection sets every final field; none of them is reassigned afterwards.
     */
    public DashboardRouteImpl(final DashboardConfig dashboardConfig,
                              final DateTimeHelperService dateTimeHelperService,
                              final MeasurementHandler measurementHandler,
                              final StageHandler stageHandler,
                              final DashboardMapper dashboardMapper,
                              final DataAggregationService dataAggregationServiceV1,
                              final MessageService messageService,
                              final NalXlsExportService nalXlsExportService)
    {
        this.dashboardConfig = dashboardConfig;
        this.dateTimeHelperService = dateTimeHelperService;
        this.measurementHandler = measurementHandler;
        this.stageHandler = stageHandler;
        this.dashboardMapper = dashboardMapper;
        this.dataAggregationServiceV1 = dataAggregationServiceV1;
        this.messageService = messageService;
        this.nalXlsExportService = nalXlsExportService;
    }
}

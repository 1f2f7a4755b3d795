package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterKVEntry;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterRequest;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.common.response.quotation.StagePositionPageCommon;
import de.minerel.erp.service.helper.DateRangeHelper;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimal;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintConfiguration;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.reporting.EReportType;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.mapper.QStagePrintMapper;
import de.minerel.erp.service.service.mapper.ReportingMapper;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DataAggregationService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.print.QStageCalculationPrintService;
import de.minerel.erp.service.service.service.print.QStageQuotationPrintService;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StageRouteImpl implements de.minerel.erp.service.service.route.StageRoute, ApplicationListener<StageChangeMessage> {

    private final StagePositionMapper             positionMapper;
    private final ReportingMapper                 reportingMapper;
    private final StageHandler                    stageHandler;
    private final StagePositionHandler            stagePositionHandler;
    private final QStagePrintMapper               stagePrintMapper;
    private final EntityHandler                   entityHandler;
    private final DataAggregationService          dataAggregationService;
    private final ConfigurationCompanyHandler     configurationCompanyHandler;
    private final SubProjectHandler               subProjectHandler;
    private final MeasurementHandler              measurementHandler;
    private final InvoiceHandler                  invoiceHandler;
    private final DateTimeHelperService           dateTimeHelperService;
    private final MessageService                  messageService;
    private final UserService                     userService;
    private final QStageQuotationPrintService     stagePrintService;
    private final QStageCalculationPrintService   calculationPrintService;

    /**
     * Importable positions, optionally limited to one stage. Without a stage id an empty id set is
     * passed to the handler.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StagePositionPageCommon positions(@Nullable final Long filterByStageId,
                                             @Nonnull @NonNull final String filterStageText,
                                             @Nonnull @NonNull final String filterText,
                                             @Nonnull @NonNull final String sortOptionsCandidate) {

        // An unrecognised sort option falls back to ascending sequential number.
        final EQuotationPositionSortOption sortOption = EQuotationPositionSortOption.lookup(sortOptionsCandidate, EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC);
        final Iterable<Long> filterStageIDs = null != filterByStageId ? ImmutableSet.of(filterByStageId) : ImmutableSet.of();
        
        final Page<QuotationPosition> positions = stagePositionHandler.positions(filterStageIDs, EQStageType.STAGE_IMPORTABLE_POSITION_TYPES, filterStageText, filterText);

        return this.positionMapper.mapToPageCommon(positions, sortOption);
    }

    /**
     * Degree of fulfilment for a free selection of entities, stages and sub projects. Missing
     * option flags count as false and missing filter lists as empty.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(@Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest) {

        final boolean optionMergePositions = MoreObjects.firstNonNull(filterRequest.getOptionMergePositions(), false);
        final boolean optionMergeChangeInQuantity = MoreObjects.firstNonNull(filterRequest.getOptionMergeChangeInQuantity(), false);
        final boolean optionDisableDiscount = MoreObjects.firstNonNull(filterRequest.getOptionDisableDiscount(), false);
        final Range<LocalDate> projectExecutionDateRange = DateRangeHelper.dateRange(filterRequest.getFilterProjectExecutionStart(), filterRequest.getFilterProjectExecutionEnd());

        final Iterable<Long> entityIds = entryIdsOfType(filterRequest, EEntityClass.ENTITY);
        final Iterable<Long> stageIds = entryIdsOfType(filterRequest, EEntityClass.STAGE);
        final Iterable<Long> subProjectIds = entryIdsOfType(filterRequest, EEntityClass.SUB_PROJECT);

        final Iterable<String> filterCostCenters = MoreObjects.firstNonNull(filterRequest.getFilterCostCenters(), ImmutableList.of());
        final Iterable<Long> assignedUserIds = MoreObjects.firstNonNull(filterRequest.getFilterAssignedUserIds(), ImmutableList.of());
        final Iterable<Long> stagePositions = MoreObjects.firstNonNull(filterRequest.getQuotationPositionIds(), ImmutableList.of());

        // With no entity, stage or sub project selected there is nothing to aggregate, so an empty
        // result is returned before any lookup.
        final boolean noStageSet = Iterables.isEmpty(entityIds) &&
                Iterables.isEmpty(stageIds) &&
                Iterables.isEmpty(subProjectIds);
        if (noStageSet) {
            return StageFulfilmentDegreeSimpleCommon.empty();
        }

        // A set builder, so a stage reached through several paths (entity, stage id, sub project)
        // is counted once.
        final ImmutableSet.Builder<Quotation> allStagesBuilder = ImmutableSet.builder();

        final Iterable<QEntity> entities = entityHandler.allByIds(entityIds);
        for (final QEntity entity : entities) {
            final Iterable<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            for (final Quotation stage : stages) {

                final EQStageType stageType = stage.getStageType();

                // From an entity only the stage types in DEGREE_OF_FULFILMENT_TYPES_ENTITY are
                // taken, unlike picked stages and sub projects, whose stages are all added.
                if (Iterables.contains(EQStageType.DEGREE_OF_FULFILMENT_TYPES_ENTITY, stageType)) {
                    allStagesBuilder.add(stage);
                }

            }

        }

        final Iterable<Quotation> stages = stageHandler.allByIds(stageIds);
        allStagesBuilder.addAll(stages);

        for (final Quotation stage : stages) {

            final EQStageType stageType = stage.getStageType();

            // When a cost-unit or commission stage is picked directly, the addendum-type stages of
            // its entity are added as well, so the result covers that stage together with its
            // addenda.
            if (Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType) || EQStageType.COMMISSION == stageType) {

                final QEntity stageEntity = stage.getQEntity();
                final Set<Quotation> stageEntityStages = stageEntity.getStages();

                allStagesBuilder.addAll(stageEntityStages.stream().filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES, item.getStageType())).collect(ImmutableList.toImmutableList()));

            }

        }

        final Iterable<SubProject> subProjects = subProjectHandler.allByIds(subProjectIds);
        for (final SubProject subProject : subProjects) {
            final Set<Quotation> subProjectStages = subProject.getStages();

            allStagesBuilder.addAll(subProjectStages);
            for (final Quotation subProjectStage : subProjectStages) {

                final EQStageType stageType = subProjectStage.getStageType();

                if (Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType) || EQStageType.COMMISSION == stageType) {
                    final QEntity stageEntity = subProjectStage.getQEntity();
                    final Set<Quotation> stageEntityStages = stageEntity.getStages();

                    // Only the addendum-type stages of the entity are pulled in here; the sub
                    // project's own stages were already added above.
                    allStagesBuilder.addAll(stageEntityStages.stream().filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES, item.getStageType())).collect(ImmutableList.toImmutableList()));
                    // the addenda of the entity are added only once per sub project
                    break;
                }
            }
        }

        final ImmutableSet<Quotation> allStages = allStagesBuilder.build();

        // Ids may name records that resolve to no stages; an empty set then also yields the empty
        // result.
        if (!Iterables.isEmpty(allStages)) {
            // Tells the aggregation whether the selection was made through an entity; this depends
            // only on the requested ids, not on whether any entity stage matched.
            final boolean stagesContainsEntity = !Iterables.isEmpty(entityIds);

            return dataAggregationService.stageFulfilmentDegree(allStages, stagePositions, assignedUserIds, projectExecutionDateRange, filterCostCenters, optionMergePositions, optionMergeChangeInQuantity, optionDisableDiscount, stagesContainsEntity);
        }

        return StageFulfilmentDegreeSimpleCommon.empty();
    }

    /**
     * Collects the non-null ids of the filter entries whose type matches the value of the given
     * entity class, ignoring case. A missing entry list yields an empty set; duplicate ids
     * collapse.
     */
    @Nonnull
    private static Iterable<Long> entryIdsOfType(@Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest,
                                                 @Nonnull @NonNull final EEntityClass entityClass) {

        final List<StageFulfilmentFilterKVEntry> entries = MoreObjects.firstNonNull(filterRequest.getEntries(), ImmutableList.of());

        return entries.stream()
                .filter(item -> StringUtils.equalsAnyIgnoreCase(item.getType(), entityClass.getValue()))
                .map(StageFulfilmentFilterKVEntry::getId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Degree of fulfilment for all stages of the entity owning the given stage. User and
     * cost-center filters are not applied here, and the entity flag is passed as false.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(final long stageId,
                                                                @Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest) {

        final boolean optionMergePositions = MoreObjects.firstNonNull(filterRequest.getOptionMergePositions(), false);
        final boolean optionMergeChangeInQuantity = MoreObjects.firstNonNull(filterRequest.getOptionMergeChangeInQuantity(), false);
        final boolean optionDisableDiscount = MoreObjects.firstNonNull(filterRequest.getOptionDisableDiscount(), false);
        final Iterable<Long> stagePositions = MoreObjects.firstNonNull(filterRequest.getQuotationPositionIds(), ImmutableList.of());
        final Range<LocalDate> projectExecutionDateRange = DateRangeHelper.dateRange(filterRequest.getFilterProjectExecutionStart(), filterRequest.getFilterProjectExecutionEnd());

        // Fails when no stage with this id exists, rather than returning an empty result.
        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        // The whole entity is evaluated, not only the stage whose id was passed in.
        final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());
        return dataAggregationService.stageFulfilmentDegree(allStages, stagePositions, ImmutableList.of(), projectExecutionDateRange, ImmutableList.of(), optionMergePositions, optionMergeChangeInQuantity, optionDisableDiscount, false);
    }

    /**
     * Builds the report named by the candidate for one stage. Only the stage burn-down report is
     * handled; any other or unknown name yields an empty report labelled "unknown".
     */
    @Transactional(readOnly = true)
    @Override
    public ReportResponse<?, ?> reportResponse(@Nonnull @NonNull final Long stageId,
                                               @Nonnull @NonNull final String reportCandidate) {
        final Optional<EReportType> lookup = EReportType.lookup(reportCandidate);
        if (lookup.isPresent()) {
            final EReportType reportType = lookup.get();

            switch (reportType) {
                case STAGE_BURN_DOWN: {
                    final Iterable<ReportDateBigDecimal> measurementValues = measurementHandler.valueOverallOverTime(stageId);
                    // Each point is the value of one period; the running sums below turn it into a
                    // cumulative curve. Maps.uniqueIndex throws if a handler returns two entries
                    // with the same reference date.
                    final Iterable<ReportDateBigDecimal> invoiceValues = invoiceHandler.valueOverallOverTime(stageId);

                    final ImmutableMap<LocalDate, ReportDateBigDecimal> measurementValuesByMonth = Maps.uniqueIndex(measurementValues, ReportDateBigDecimal::getReferenceDate);
                    final ImmutableMap<LocalDate, ReportDateBigDecimal> invoiceValuesByMonth = Maps.uniqueIndex(invoiceValues, ReportDateBigDecimal::getReferenceDate);

                    // The union of both date sets, sorted ascending, so a date present in only one
                    // series still yields a point and the sums grow in date order.
                    final Set<LocalDate> allKeys = ImmutableSortedSet.<LocalDate>naturalOrder().addAll(measurementValuesByMonth.keySet()).addAll(invoiceValuesByMonth.keySet()).build();
                    final ImmutableList.Builder<ReportDateBigDecimalBigDecimal> allValuesBuilder = ImmutableList.builder();
                    BigDecimal measurementValue = BigDecimal.ZERO;
                    BigDecimal invoiceValue = BigDecimal.ZERO;
                    // A series with no value at a date carries its previous total forward.
                    // Example: measurements 100 on January and 50 on March, invoices 80 on
                    // February, give (Jan 100, 0), (Feb 100, 80), (Mar 150, 80).
                    for (final LocalDate key : allKeys) {
                        final ReportDateBigDecimal measurement = measurementValuesByMonth.get(key);
                        final ReportDateBigDecimal invoice = invoiceValuesByMonth.get(key);

                        if (null != measurement) {
                            measurementValue = measurementValue.add(measurement.getValue());
                        }

                        if (null != invoice) {
                            invoiceValue = invoiceValue.add(invoice.getValue());
                        }

                        allValuesBuilder.add(new ReportDateBigDecimalBigDecimal(key, measurementValue, invoiceValue));
                    }

                    final ImmutableList<ReportDateBigDecimalBigDecimal> allValues = allValuesBuilder.build();

                    // The two series labels are the German display names shown in the report.
                    return reportingMapper.map(reportType, allValues, "Aufmaße", ReportDateBigDecimalBigDecimal::getValue1, "Rechnungen", ReportDateBigDecimalBigDecimal::getValue2);
                }
            }
        }

        return ReportResponse.of("unknown", ImmutableList.of(), ImmutableList.of(), ImmutableList.of());
    }

    /**
     * Renders a stage as a quotation PDF and returns the file name together with the bytes.
     */
    @Nonnull
    private Pair<String, byte[]> generateStagePDF(@Nonnull @NonNull final de.minerel.erp.service.model.jpa.quotation.Quotation stage,
                                                  @Nonnull @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                  @Nonnull @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        final long qStageId = stage.getId();
        final EStagePositionSortOption stagePositionSortOption = stage.getStagePositionSortOption();
        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);
        // The sort option of the stage picks how positions are grouped for printing; both variants
        // honour the print-child feature.
        final Function<de.minerel.erp.service.model.jpa.quotation.Quotation, List<QStagePositionPrintGroup>> printGroupFunction = stagePositionSortOption == EStagePositionSortOption.AUTOMATIC
                ? item -> _lambda$generateStagePDF$51(printChild, item)
                : item -> _lambda$generateStagePDF$52(printChild, item);
        // Fails when no default company configuration exists.
        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = this.userService.authenticatedUser();

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany, stage, user, submissionOfBidDateSupplier, printFeatures, printGroupFunction);

        // Printed in black with no extra entries, dated today.
        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] stagePdf = this.stagePrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final String qNumber = stage.getQNumber();
        final String dateForFile = dateTimeHelperService.dateForFile();
        final String fileName = messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, stagePdf);
    }

    /**
     * Renders a quotation as a calculation PDF; grouping does not depend on the stage sort option
     * here.
     */
    @Nonnull
    private Pair<String, byte[]> generateCalculationPDF(@Nonnull @NonNull final de.minerel.erp.service.model.jpa.quotation.Quotation quotation,
                                                        @Nonnull @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                        @Nonnull @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = this.userService.authenticatedUser();

        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);
        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction = item -> _lambda$generateCalculationPDF$53(printChild, item);

        final QStagePrintInfo printInfo = this.stagePrintMapper.stagePrintInfo(configurationCompany, quotation, user, submissionOfBidDateSupplier, printFeatures, printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] wagePDF = this.calculationPrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        // Uses the same file name pattern as the stage PDF, so both exports of one quotation on
        // one date get the same name.
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);
    }

}

package de.minerel.erp.service.service.route.impl;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import de.minerel.erp.common.request.quotation.StageAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.StageProjectUpdateRequest;
import de.minerel.erp.common.response.quotation.GaebImportResultListCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.service.helper.PrintOptionHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.gaeb.GaebImportResult;
import de.minerel.erp.service.model.internal.gaeb.GaebX84ExportResult;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.quotation.EQStageAutoCompleteMode;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ExportService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.xls.StageXlsExportService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    @NonNull
    private final StageMapper mapper;

    @NonNull
    private final StageHandler stageHandler;

    @NonNull
    private final HistoryItemRoute historyItemRoute;

    @NonNull
    private final ProjectHandler projectHandler;

    @NonNull
    private final DateTimeHelperService dateTimeHelperService;

    @NonNull
    private final GaebX84ExportService gaebX84ExportService;

    @NonNull
    private final StageXlsExportService stageXlsExportService;

    @NonNull
    private final MessageService messageService;

    @NonNull
    private final UserService userService;

    @NonNull
    private final PDFHelperService pdfHelperService;

    // <editor-fold defaultstate="collapsed" desc="[U]">

    @Override
    @Transactional
    @Nonnull
    public StageCommon update(@NonNull final Long id, @NonNull final StageAliasUpdateRequest aliasUpdateRequest) {

        Quotation stage = this.stageHandler.byIdFailing(id);

        List<Quotation> stagesToPatch = Lists.newArrayList();

        stagesToPatch.add(stage);

        EQStageType stageType = stage.getStageType();

        // Alias changes are mirrored between a cost estimate and its cost unit. Patching a cost
        // estimate also patches the cost unit found for it, when there is one. Patching a CE cost
        // unit also patches its reference stage.
        if(EQStageType.COMMISSION__COST_ESTIMATE == stageType) {
            this.stageHandler
                    .costUnitsForCostEstimate(stage)
                    .ifPresent(stagesToPatch::add);
        } else
        if(EQStageType.COMMISSION__COST_UNIT__CE == stageType) {
            Quotation reference = stage.getReference();
            // The reference is added without a null check, so patchAlias receives it as is.
            stagesToPatch.add(reference);
        }

        // The requested stage is always patched first, followed by its linked stage.
        stagesToPatch.forEach(stageToPatch -> this.patchAlias(stageToPatch, aliasUpdateRequest));

        return this.mapper.mapToCommon(this.stageBucket(stage));
    }

    /**
     * Records a history entry for the stage even when the alias is unchanged, because the snapshot
     * is taken and persisted either way.
     */
    private void patchAlias(@NonNull final Quotation stage, @NonNull final StageAliasUpdateRequest aliasUpdateRequest) {

        Long id = stage.getId();
        StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(stage);

        // update alias
        String aliasNew = StringUtils.trimToEmpty(aliasUpdateRequest.getAlias());
        // Both sides are trimmed, and null counts as empty, so whitespace-only edits and null
        // versus empty are not treated as changes.
        String aliasOld = StringUtils.trimToEmpty(stage.getAlias());

        boolean aliasChanged = !StringUtils.equals(aliasNew, aliasOld);

        if(aliasChanged) {
            int affectedRows = this.stageHandler.patchAlias(id, aliasNew, aliasChanged);
            // The in-memory entity is updated only when the database patch touched a row, so the
            // history comparison sees the stage as it was actually stored.
            if(affectedRows > 0) {
                stage.setAlias(aliasNew);
                stage.setAliasChanged(aliasChanged);
            }
        }

        this.historyItemRoute.persistChanges(stageHistorySnapShot, stage);
    }

    @Override
    @Transactional
    @Nonnull
    public StageCommon update(@NonNull final Long id, @NonNull final StageProjectUpdateRequest projectUpdateRequest) {

        Boolean propagateProjectToAllStages = MoreObjects.firstNonNull(projectUpdateRequest.getPropagateProjectToAllStages(), false);

        Long projectId = projectUpdateRequest.getProjectId();

        boolean hasIndividualPermission = this.userService.hasPrivilege(EPrivilege.Q_MODULE__STAGE__INDIVIDUAL_PROJECT_ASSIGNMENT);

        // Assigning a project to a single stage requires the individual-assignment privilege.
        // Propagating to every stage of the entity needs no privilege here. A null flag counts as
        // false, i.e. single-stage assignment.
        if(!propagateProjectToAllStages && !hasIndividualPermission) {

            String privilegeTranslated = this.messageService.get(EPrivilege.Q_MODULE__STAGE__INDIVIDUAL_PROJECT_ASSIGNMENT);
            String message = this.messageService.get(EMessageKey.SECURITY__QSTAGE__INDIVIDUAL_PROJECT__MISSING_PRIVILEGE, privilegeTranslated);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        Quotation stage = this.stageHandler.byIdFailing(id);

        // A null projectId clears the project on every affected stage; a non-null one must exist
        // or the lookup fails.
        Project project = null != projectId ? this.projectHandler.byIdFailing(projectId) : null;

        ImmutableSet.Builder<Quotation> stagesAffectedBuilder = ImmutableSet.builder();

        if(propagateProjectToAllStages){

            QEntity entity = stage.getQEntity();
            // With propagation the requested stage's whole QEntity is affected, including the
            // requested stage itself when it is in that set. A null stage set is treated as empty,
            // and in that case nothing is patched.
            Set<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesAffectedBuilder.addAll(stages);

        } else {
            stagesAffectedBuilder.add(stage);
        }

        ImmutableSet<Quotation> stagesAffected = stagesAffectedBuilder.build();

        stagesAffected.forEach(item -> {

            StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(item);

            // Each stage gets its own history snapshot before its patch, so the history records
            // one entry per affected stage.
            int affectedRows = this.stageHandler.patchProject(item.getId(), project);

            if(affectedRows > 0) {
                item.setProject(project);
            }

            this.historyItemRoute.persistChanges(stageHistorySnapShot, item);

        });

        return this.mapper.mapToCommon(this.stageBucket(stage));
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="[R]">

    @Override
    @Transactional
    @Nonnull
    public GaebImportResultListCommon fromFile(final long id, @NonNull final MultipartFile[] multiPartFiles, final boolean optionAppend) {

        ImmutableList.Builder<GaebImportResult> gaebImportResultsBuilder = ImmutableList.builder();

        // Files are handled in order, and a file whose handling returns empty is left out of the
        // result instead of failing the whole import.
        for (MultipartFile multipartFile : multiPartFiles) {
            Optional<GaebImportResult> gaebExtractResultOptional = this.handleMultiPart(id, multipartFile, optionAppend);
            gaebExtractResultOptional.ifPresent(gaebImportResultsBuilder::add);
        }

        ImmutableList<GaebImportResult> gaebExtractResults = gaebImportResultsBuilder.build();

        return this.mapper.mapGaeb(gaebExtractResults );
    }

    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> printStage(final long id,
                                           final boolean preview,
                                           final boolean flagPrintQuotation,
                                           final boolean flagPrintCalculation,
                                           final boolean flagPrintPaySheet,
                                           final boolean flagPrintCostEstimate,
                                           @NonNull final Map<String, String> allRequestParams,
                                           final LocalDate overrideSubmissionOfBidDate) {

        // The lock is on the class object, so print requests from all instances in this JVM run
        // one at a time, including their PDF generation and merge; anything slow added inside this
        // block delays every other printer.
        synchronized (StageRouteImpl.class) {
            this.validateReadAccess();

            Quotation stage = this.stageHandler.byIdFailing(id);

            LocalDate submissionOfBidOld = stage.getSubmissionOfBidDate();

            final LocalDate submissionBidDate;

            // The date used for printing is resolved once. It is the override when one is given,
            // otherwise the stored submission-of-bid date, which may be null.
            if (null != overrideSubmissionOfBidDate) {
                if (!Objects.equals(submissionOfBidOld, overrideSubmissionOfBidDate)) { // the override differs from the stored date

                    // In preview mode the override only affects the printed output and is never
                    // written back. Outside preview a differing override is persisted before any
                    // document is generated, and the reloaded stage is what gets printed.
                    if (!preview) { // only do the update when we are not in preview mode
                        stage.setSubmissionOfBidDate(overrideSubmissionOfBidDate);
                        stage = this.stageHandler.update(stage);
                    }

                    submissionBidDate = overrideSubmissionOfBidDate;
                } else {
                    submissionBidDate = stage.getSubmissionOfBidDate();
                }
            } else {
                submissionBidDate = stage.getSubmissionOfBidDate();
            }

            Iterable<EStagePrintFeature> printFeatures = PrintOptionHelper.stagePrintOptions(allRequestParams);

            // Documents are collected in a fixed order: quotation, calculation, pay sheet, cost
            // estimate. With all four flags false the list stays empty and an empty set is handed
            // to the merge.
            List<byte[]> pdfDocuments = Lists.newArrayList();

            if (flagPrintQuotation) {
                // Each generator gets a supplier of the resolved date rather than reading it from
                // the stage, so a preview can show an override that was never stored.
                Pair<String, byte[]> stageResult = this.generateStagePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(stageResult.getValue());
            }

            if (flagPrintCalculation) {
                Pair<String, byte[]> calculationResult = this.generateCalculationPDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(calculationResult.getValue());
            }

            if (flagPrintPaySheet) {
                Pair<String, byte[]> wageResult = this.generateWagePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(wageResult.getValue());
            }

            if (flagPrintCostEstimate) {
                Pair<String, byte[]> wageResult = this.generateCostEstimatePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(wageResult.getValue());
            }

            final String stageIdString = Long.toString(stage.getId());
            final String qNumber = stage.getQNumber();
            final String dateForFile = this.dateTimeHelperService.dateForFile();

            final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, stageIdString);

            try {
                List<byte[]> documentsToMerge = ImmutableList.copyOf(pdfDocuments);

                final User user = this.userService.authenticatedUser();
                final String fullName = StringUtils.trimToEmpty(user.getFullName());

                // The documents are copied into an ImmutableSet, which drops duplicate entries.
                // Two generated documents that are the same array instance would be merged only
                // once, while separate arrays with equal content are kept.
                byte[] merge = this.pdfHelperService.merge(fileName, fileName, fullName, ImmutableSet.copyOf(documentsToMerge));
                return Pair.of(fileName, merge);

            } catch (IOException e) {
                throw new PDFGenerationException("Could not merge Stage Documents");
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> exportAsX84(@NonNull final Long id) {

        Quotation stage = this.stageHandler.byIdFailing(id);

        final String stageIdString = Long.toString(stage.getId());
        final String qNumber = stage.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();

        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_X84, dateForFile, qNumber, stageIdString);

        GaebX84ExportResult result = this.gaebX84ExportService.generateX84(stage);

        final byte[] buffer = result.getBuffer();

        return Pair.of(fileName, buffer);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> exportAsXLSX(final long id) throws IOException {

        Quotation stage = this.stageHandler.byIdFailing(id);

        QEntity entity = stage.getQEntity();

        final String stageIdString = Long.toString(stage.getId());
        final String qNumber = stage.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();

        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_XLSX, dateForFile, qNumber, stageIdString);

        EQStageType stageType = stage.getStageType();
        ImmutableList<Quotation> stagesToBeExported;

        // A commission exports the commission and its addenda across the entity, excluding
        // archived stages. A cost-unit type exports cost units and cost-unit addenda in
        // accountable states only. Any other type exports just the stage itself. The stream order
        // follows the entity's stage set.
        if(stageType == EQStageType.COMMISSION) {

            ImmutableSet<EQStageType> TYPES_TO_BE_EXPORTED = ImmutableSet.of(EQStageType.COMMISSION, EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM);

            Set<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesToBeExported = allStages
                    .stream()
                    .filter(item -> TYPES_TO_BE_EXPORTED.contains(item.getStageType()))
                    .filter(item -> Iterables.contains(EQStageState.ALL_STATES_WITHOUT_ARCHIVED, item.getStageState()))
                    .collect(ImmutableList.toImmutableList());

        } else
        if(Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType)) {

            ImmutableSet<EQStageType> TYPES_TO_BE_EXPORTED = ImmutableSet.of(EQStageType.COMMISSION__COST_UNIT, EQStageType.COST_UNIT__ADDENDUM);
            Set<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesToBeExported = allStages
                    .stream()
                    .filter(item -> TYPES_TO_BE_EXPORTED.contains(item.getStageType()))
                    .filter(item -> Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, item.getStageState()))
                    .collect(ImmutableList.toImmutableList());

        } else {
            stagesToBeExported = ImmutableList.of(stage);
        }

        // The sheet name is the stage's QNumber even when several stages are exported.
        String sheetName = stage.getQNumber();
        SXSSFWorkbook sheets = this.stageXlsExportService.detailXLS(stagesToBeExported, sheetName);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        sheets.write(byteArrayOutputStream);

        final byte[] buffer = byteArrayOutputStream.toByteArray();

        return Pair.of(fileName, buffer);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageAutoCompleteResponse standardAutoComplete(@Nullable final Long stageId,
                                                          @NonNull final String filterText,
                                                          @NonNull final String autoCompleteModeCandidate,
                                                          final boolean includeAddendum) {

        // Mode strings that are unknown fall back to ALL.
        EQStageAutoCompleteMode autoCompleteMode = EQStageAutoCompleteMode.lookup(autoCompleteModeCandidate, EQStageAutoCompleteMode.ALL);

        ImmutableSet.Builder<QEntity> filterQEntitiesBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> filterVersionBuilder = ImmutableSet.builder();

        ImmutableSet.Builder<StageTypeAndState> stageTypeAndStatesBuilder = ImmutableSet.builder();

        if(EQStageAutoCompleteMode.ALL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__ALL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.MEASUREMENT_ACTIVE == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ACTIVE__QUOTATION_TYPE_AND_STATES, true));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ACTIVE__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.MEASUREMENT_ALL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ALL__QUOTATION_TYPE_AND_STATES));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ALL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.NAL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.NAL__QUOTATION_TYPE_AND_STATES));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.NAL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.REPORT == autoCompleteMode) {
            if(includeAddendum) {
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__QUOTATION_TYPES_AND_STATES));
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__COMMISSION_WITH_ADDENDUM_TYPES_AND_STATES));
            } else {
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__QUOTATION_TYPES_AND_STATES));
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__COMMISSION_WITHOUT_ADDENDUM_TYPES_AND_STATES));
            }
        } else
        if(EQStageAutoCompleteMode.ACCOUNTING == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.ACCOUNTING_COMMISSION_TYPES_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.IMPORT == autoCompleteMode && null != stageId) { // compute filter for CE, CU

            Quotation stage = this.stageHandler.byIdFailing(stageId);

            EQStageType stageType = stage.getStageType();
            Integer version = stage.getVersion();
            // A null version yields an empty version filter, and then no version restriction is
            // added for cost-unit or cost-estimate stages.
            Iterable<Integer> versions = null != version ? ImmutableSet.of(version) : ImmutableSet.of();


            // For calculation, quotation and addendum stages the candidates are limited only by
            // type and state. Cost-unit and cost-estimate stages are also restricted to their own
            // QEntity and version.
            if(EQStageType.CALCULATION == stageType || EQStageType.QUOTATION == stageType || EQStageType.COMMISSION__ADDENDUM == stageType || EQStageType.COST_UNIT__ADDENDUM == stageType) {

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__CALCULATION_OR_QUOTATION__ADDENDUM__COMMISSION_TYPE_AND_STATES));

            } else if(Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType)) {

                filterQEntitiesBuilder.add(stage.getQEntity());
                filterVersionBuilder.addAll(versions);

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__COST_UNIT__COMMISSION_TYPE_AND_STATES));

            } else if (EQStageType.COMMISSION__COST_ESTIMATE == stageType) {

                filterQEntitiesBuilder.add(stage.getQEntity());
                filterVersionBuilder.addAll(versions);

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__COST_ESTIMATE__COMMISSION_TYPE_AND_STATES));
            }
        }

        ImmutableSet<QEntity> filterQEntities = filterQEntitiesBuilder.build();
        ImmutableSet<Integer> filterVersions = filterVersionBuilder.build();
        ImmutableSet<StageTypeAndState> stageTypeAndStates = stageTypeAndStatesBuilder.build();

        Page<Quotation> stages = this.stageHandler.autoComplete(filterText, filterQEntities, filterVersions, stageTypeAndStates);

        return this.mapper.mapToAutoComplete(stages);
    }

    // </editor-fold>

}

package de.minerel.erp.service.service.route.impl;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebImportResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.gaeb.ItemFormat;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Bucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Result;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationBoQ;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.service.DiamantER2Service;
import de.minerel.erp.service.service.service.er2.StageER2CostUnitExportService;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor // injection via constructor
@SuppressWarnings({
    "RedundantThrows"
})
public class StageRouteImpl
    implements StageRoute, ApplicationListener<StageChangeMessage> {

    // ---------- IoC

    private final EntityFactory entityFactory;
    private final FileStoreMapper fileStoreMapper;
    private final StagePositionMapper positionMapper;
    private final StageHandler stageHandler;
    private final StagePositionHandler stagePositionHandler;
    private final FileStoreHandler fileStoreHandler;
    private final DiamantER2Service diamantER2Service;
    private final StageER2CostUnitExportService stageEr2CostUnitExportService;

    // ---------- Consts + Statics

    private static final Logger log = LogManager.getLogger(StageRouteImpl.class);

    // ---------- Members
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> urlFile(@NonNull final Long id, @NonNull final String referencePath) {
        Quotation stage = stageHandler.byIdFailing(id);
        QEntity entity = stage.getQEntity();
        EQStageType stageType = stage.getStageType();
        String referencePathUse;
        // A blank reference path on a stage type that owns a folder defaults to the stage number,
        // so the link opens the stage's own folder.
        if (StringUtils.isBlank(referencePath) && Iterables.contains(EQStageType.STAGE_FOLDER_TYPES, stageType)) {
            referencePathUse = stage.getQNumber();
        } else {
            referencePathUse = referencePath;
        }
        String absoluteClientHomeFolder = entity.getAbsoluteClientHomeFolder();
        String absoluteServerHomeFolder = entity.getAbsoluteServerHomeFolder();
        Path serverHomePath = Path.of(absoluteServerHomeFolder).toAbsolutePath().normalize();
        // Resolved against the server home and normalized, so any ".." segments in the reference
        // path are collapsed before the containment check on the next branch.
        Path serverUrlPath = Path.of(absoluteServerHomeFolder, referencePathUse).toAbsolutePath().normalize();
        String clientUrlPathAsString;
        // Only a path that stays inside the server home folder and exists on disk is turned into a
        // client link; anything else falls back to the client home folder itself, so the shortcut
        // never points outside it.
        if (serverUrlPath.startsWith(serverHomePath) && serverUrlPath.toFile().exists()) {
            // Avoids a doubled separator when the configured client home already ends with one,
            // e.g. "X:\\Home\\" + "Q-17" rather than "X:\\Home\\\\Q-17".
            if (StringUtils.endsWith(absoluteClientHomeFolder, File.separator)) {
                // The client link is built from the raw reference path, not the normalized server
                // path, so it keeps the caller's spelling.
                clientUrlPathAsString = "%s%s".formatted(absoluteClientHomeFolder, referencePathUse);
            } else {
                clientUrlPathAsString = "%s%s%s".formatted(absoluteClientHomeFolder, File.separator, referencePathUse);
            }
        } else {
            clientUrlPathAsString = absoluteClientHomeFolder;
        }
        log.info("clientFolderPath: {}", clientUrlPathAsString);
        // Backslashes become forward slashes because the value is written as a file: URL, which
        // uses forward slashes.
        String normalizedClientFolderPath = StringUtils.replace(clientUrlPathAsString, "\\", "/");
        log.info("normalizedClientFolderPath: {}", normalizedClientFolderPath);
        // Windows internet shortcut format: a section header followed by a single URL entry; the
        // file name returned alongside is "Q-<id>.url".
        String content = "[InternetShortcut]\nURL=file:" + normalizedClientFolderPath;
        return Pair.of("Q-" + id + ".url", content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    @Transactional
    public boolean closeStages() {
        // Closes every stage whose grace period date lies before today and reports whether at
        // least one was closed.
        int affected = stageHandler.closeStagesWithGracePeriodDateLessThan(DateTimeHelper.today());
        log.info("Closed {} stages due to Grace Period", affected);
        return affected > 0;
    }

    @Nonnull
    private Pair<Quotation, Iterable<Iterable<String>>> export(@NonNull final Quotation stage, final boolean pushToDiamant) {

        // EXPORT
        Iterable<Iterable<String>> er2Rows = stageEr2CostUnitExportService.generate(stage);

        // WRITE
        long id = stage.getId();
        String stageNumber = stage.getQNumber();
        EQStageType stageType = stage.getStageType();
        EQStageState stageState = stage.getStageState();
        // When pushing, the export state is recorded only if the push reports the file as stored;
        // a failed push leaves the stage's export fields unchanged while the generated rows are
        // still returned.
        if (pushToDiamant) {
            byte[] bytes = ER2Helper.asBytes(er2Rows);
            StageER2Bucket stageER2Bucket = StageER2Bucket.of(id, stageType, stageState, stageNumber, bytes);
            StageER2Result stageER2Result = diamantER2Service.pushSilent(stageER2Bucket);
            if (stageER2Result.isStored()) {
                stage.setEr2ExportedOn(DateTimeHelper.now());
                stage.setEr2ExportedToPath(stageER2Result.getFullPath());
                stage.setEr2ExportState(EER2ExportState.EXPORTED);
                // The export fields are persisted through a targeted patch by id in addition to
                // being set on the in-memory stage, so the returned stage and the database agree.
                stageHandler.patchER2(id, stage.getEr2ExportedOn(), stage.getEr2ExportedToPath(), stage.getEr2ExportState());
            }
        } else {
            // A plain download counts as exported too; the path is set to a marker value instead
            // of a real location.
            stage.setEr2ExportedOn(DateTimeHelper.now());
            stage.setEr2ExportedToPath("[downloaded]");
            stage.setEr2ExportState(EER2ExportState.EXPORTED);
            stageHandler.patchER2(id, stage.getEr2ExportedOn(), stage.getEr2ExportedToPath(), stage.getEr2ExportState());
        }
        return Pair.of(stage, er2Rows);
    }

    // Guarantees that the stage has at least one correction position, creating a single one when
    // none exists, and returns the stage together with all its correction positions.
    @Nonnull
    private Pair<Quotation, Iterable<QuotationPosition>> internalEnsureCorrectionPosition(@NonNull final Quotation stage) {
        Iterable<QuotationPosition> quotationPositions = MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableList.of());
        Iterable<QuotationPosition> correctionPositions = Streams.stream(quotationPositions)
                                                                 .filter((item) -> EPositionType.CORRECTION == item.getPositionType())
                                                                 .collect(ImmutableList.toImmutableList());
        if (Iterables.isEmpty(correctionPositions)) {
            QuotationPosition stagePosition = entityFactory.quotationPosition();
            // Marked as an alternative excluded from calculation, so adding it does not change the
            // stage totals.
            stagePosition.setAlternativePositionType(EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION);
            stagePosition.setPositionType(EPositionType.CORRECTION);
            stagePosition.setJumboPositionType(EPositionType.UNKNOWN);
            // Price, material selling price per unit and aggregated material selling price are
            // one, while every other amount is zero, giving a fixed one-unit correction line.
            stagePosition.setPricePerUnit(BigDecimal.ONE);
            stagePosition.setMaterialSellingPricePerUnit(BigDecimal.ONE);
            stagePosition.setMaterialSellingPriceAggregated(BigDecimal.ONE);
            stagePosition.setMaterialPercentage(BigDecimal.ZERO);
            stagePosition.setAggregatedPercentage(BigDecimal.ZERO);
            stagePosition.setPriceAggregated(BigDecimal.ZERO);
            stagePosition.setWagePerUnit(BigDecimal.ZERO);
            stagePosition.setOrderedAmount(BigDecimal.ZERO);
            stagePosition.setWagePercentage(BigDecimal.ZERO);
            stagePosition.setCompanyWagePerItem(BigDecimal.ZERO);
            stagePosition.setCompanyWageAggregated(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceDiscount(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceIncludingDiscountPerItem(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceExcludingDiscountPerItem(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceIncludingDiscountAggregated(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceExcludingDiscountAggregated(BigDecimal.ZERO);
            stagePosition.setInternalWageAggregated(BigDecimal.ZERO);
            stagePosition.setSquadWagePerUnit(BigDecimal.ZERO);
            stagePosition.setWagePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServicePurchasePricePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServicePurchasePriceAggregated(BigDecimal.ZERO);
            stagePosition.setExternalServicePercentage(BigDecimal.ZERO);
            stagePosition.setExternalServiceSellingPricePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServiceSellingPriceAggregated(BigDecimal.ZERO);
            stagePosition.setShortText("Korrektur Position 1 EUR");
            stagePosition.setLongText("Korrektur Position 1 EUR");
            stagePosition.setPositionNumber("KP_1EUR");
            stagePosition.setUnitAmount(BigDecimal.ONE);
            stagePosition.setUnit("");
            stagePosition.setSurrogatePositionNumber("KP_1EUR");
            // The highest possible sequence number keeps this position after every regular
            // position in standard ordering.
            stagePosition.setSequenceNumberQuotationStandard(Integer.MAX_VALUE);
            stagePosition.setQuotation(stage);
            // Assumes the position set is not null here, because the earlier null fallback applies
            // only to reading.
            stage.getQuotationPositions().add(stagePosition);

            // Correction positions are read again from the updated stage so the returned positions
            // are the persisted instances.
            Quotation quotationUpdated = stageHandler.update(stage);
            Iterable<QuotationPosition> quotationPositionsUpdated = MoreObjects.firstNonNull(quotationUpdated.getQuotationPositions(), ImmutableList.of());
            Iterable<QuotationPosition> correctionPositionsUpdated = Streams.stream(quotationPositionsUpdated)
                                                                            .filter((item) -> EPositionType.CORRECTION == item.getPositionType())
                                                                            .collect(ImmutableList.toImmutableList());
            return Pair.of(quotationUpdated, correctionPositionsUpdated);
        }
        return Pair.of(stage, correctionPositions);
    }

    // Imports an extracted GAEB file into the stage: it stores the uploaded file, copies project,
    // currency and format data, replaces or appends positions, attaches a new bill of quantities
    // and saves the stage.
    @Nonnull
    private Optional<GaebImportResult> handleGaeb(@NonNull final MultipartFile multiPartFile, @NonNull final Quotation stage,
                                                  @NonNull final String originalFilename, @NonNull final GaebExtractResult gaebExtractResult,
                                                  final boolean optionAppend) throws IOException {
        QuotationBoQ quotationBoQ = entityFactory.quotationBoQ();
        FileStore fileStore = fileStoreMapper.merge(entityFactory.fileStore(), multiPartFile);
        FileStore fileStoreUpdated = fileStoreHandler.update(fileStore);
        quotationBoQ.setBoqFile(fileStoreUpdated);
        log.info("QState.BOQ: Stored File: {}", fileStore.getUuid());

        Set<String> importErrors = Sets.newLinkedHashSet();
        String projectName = gaebExtractResult.getProjectName();
        String projectLabel = gaebExtractResult.getProjectLabel();
        String projectCurrency = gaebExtractResult.getProjectCurrency();
        String projectCurrencyLabel = gaebExtractResult.getProjectCurrencyLabel();
        quotationBoQ.setBoqProjectName(projectName);
        quotationBoQ.setBoqProjectLabel(projectLabel);
        stage.setX83ProjectName(projectName);
        stage.setX83ProjectLabel(projectLabel);
        stage.setX83ProjectCurrency(projectCurrency);
        stage.setX83ProjectCurrencyLabel(projectCurrencyLabel);

        LocalDate boqInfoDate = gaebExtractResult.getBoqDate();
        stage.setX83BoqInfoDate(boqInfoDate);

        String awardInfoCurrency = gaebExtractResult.getAwardInfoCurrency();
        String awardInfoCurrencyLabel = gaebExtractResult.getAwardInfoCurrencyLabel();
        stage.setX83BoqAwardCurrency(awardInfoCurrency);
        stage.setX83BoqAwardCurrencyLabel(awardInfoCurrencyLabel);

        Iterable<ItemFormat> levelFormats = gaebExtractResult.getLevelFormats();
        int i = 0;
        for (ItemFormat levelFormat : levelFormats) {
            // Only the first five level formats map to headline slots G1 to G5; any further levels
            // are ignored, and slots past the last level keep their previous values.
            if (1 == ++i) {
                stage.setHeadlineG1Set(Boolean.TRUE);
                stage.setHeadlineG1(levelFormat.getName());
                stage.setHeadlineG1IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG1Align(levelFormat.getAlign());
                stage.setHeadlineG1Length(levelFormat.getLength());
            } else if (2 == i) {
                stage.setHeadlineG2Set(Boolean.TRUE);
                stage.setHeadlineG2(levelFormat.getName());
                stage.setHeadlineG2IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG2Align(levelFormat.getAlign());
                stage.setHeadlineG2Length(levelFormat.getLength());
            } else if (3 == i) {
                stage.setHeadlineG3Set(Boolean.TRUE);
                stage.setHeadlineG3(levelFormat.getName());
                stage.setHeadlineG3IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG3Align(levelFormat.getAlign());
                stage.setHeadlineG3Length(levelFormat.getLength());
            } else if (4 == i) {
                stage.setHeadlineG4Set(Boolean.TRUE);
                stage.setHeadlineG4(levelFormat.getName());
                stage.setHeadlineG4IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG4Align(levelFormat.getAlign());
                stage.setHeadlineG4Length(levelFormat.getLength());
            } else if (5 == i) {
                stage.setHeadlineG5Set(Boolean.TRUE);
                stage.setHeadlineG5(levelFormat.getName());
                stage.setHeadlineG5IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG5Align(levelFormat.getAlign());
                stage.setHeadlineG5Length(levelFormat.getLength());
            }
        }
        Iterable<ItemFormat> itemFormats = gaebExtractResult.getItemFormats();
        i = 0;
        for (ItemFormat levelFormat : itemFormats) {
            // Only the first two item formats are used, for slots G1 and G2.
            if (1 == ++i) {
                stage.setItemFormatG1Set(Boolean.TRUE);
                stage.setItemFormatG1(levelFormat.getName());
                stage.setItemFormatG1IsNumeric(levelFormat.isNumeric());
                stage.setItemFormatG1Align(levelFormat.getAlign());
                stage.setItemFormatG1Length(levelFormat.getLength());
            } else if (2 == i) {
                stage.setItemFormatG2Set(Boolean.TRUE);
                stage.setItemFormatG2(levelFormat.getName());
                stage.setItemFormatG2IsNumeric(levelFormat.isNumeric());
                stage.setItemFormatG2Align(levelFormat.getAlign());
                stage.setItemFormatG2Length(levelFormat.getLength());
            }
        }

        Iterable<Pair<String, String>> descriptions = gaebExtractResult.getDescriptions();
        StringBuilder sb = new StringBuilder();
        // Each description is written as its title, a newline, its text and then three newlines to
        // separate it from the next.
        for (Pair<String, String> description : descriptions) {
            sb.append(description.getLeft());
            sb.append("\n");
            sb.append(description.getRight());
            sb.append("\n\n\n");
        }
        quotationBoQ.setBoqDescription(sb.toString());

        List<GaebPosition> gaebPositions = gaebExtractResult.getGaebPositions();
        ImmutableList.Builder<QuotationPosition> quotationPositionsBuilder = ImmutableList.builder();
        // Shared counter that the mapper advances for each position, so imported positions get
        // consecutive standard sequence numbers starting at one.
        AtomicInteger sequenceNumberStandard = new AtomicInteger(1);

        // ggf. existierende Positionen löschen
        if (!optionAppend) {
            // If the stage has no position set, the clear acts on a throwaway set and nothing else
            // changes.
            Set<QuotationPosition> quotationPositions = MoreObjects.firstNonNull(stage.getQuotationPositions(),
                                                                                 Sets.newHashSet());
            quotationPositions.forEach(item -> item.setQuotation(null));
            quotationPositions.clear();
        }

        for (GaebPosition gaebPosition : gaebPositions) {
            QuotationPosition quotationPosition = entityFactory.quotationPosition();
            QuotationPosition quotationPositionMerged = positionMapper.mergeQStagePosition(stage, sequenceNumberStandard, quotationPosition,
                                                                                           gaebExtractResult, gaebPosition);
            quotationPositionsBuilder.add(quotationPositionMerged);
        }

        ImmutableList<QuotationPosition> quotationPositions = quotationPositionsBuilder.build();

        log.info("QState.BOQ: Converted GAEB Positions");

        // Positions are stored first and the returned instances are what gets attached to the
        // stage; the result however reports the unsaved list built above.
        Iterable<QuotationPosition> quotationPositionsUpdated = stagePositionHandler.update(quotationPositions);
        log.info("QState.BOQ: Stored GAEB Positions");

        if (null == stage.getQuotationPositions()) {
            stage.setQuotationPositions(Sets.newHashSet());
        }
        Set<QuotationPosition> quotationPositionsOfQ = stage.getQuotationPositions();
        // Positions are added to the stage set and also pointed back at the stage, keeping both
        // sides of the relation consistent.
        quotationPositionsUpdated.forEach(quotationPositionsOfQ::add);

        for (QuotationPosition quotationPosition : quotationPositionsUpdated) {
            quotationPosition.setQuotation(stage);
        }

        if (null == stage.getQuotationBoQs()) {
            stage.setQuotationBoQs(Sets.newHashSet());
        }
        Set<QuotationBoQ> quotationBoQs = stage.getQuotationBoQs();
        quotationBoQs.add(quotationBoQ);
        quotationBoQ.setQuotation(stage);
        // The new bill of quantities becomes the stage's latest one in addition to joining its
        // collection.
        stage.setLastQuotationBoQ(quotationBoQ);
        log.info("QState.BOQ: Attached Positions to Stage");
        // Saving goes through the change-emitting update so listeners learn about the import.
        Quotation quotationUpdated = updateAndEmitChangeMessage(stage);
        log.info("QState.BOQ: Saved Stage");

        // The error set is created empty and nothing adds to it here, so the result always reports
        // no import errors.
        return Optional.of(GaebImportResult.of(originalFilename, gaebExtractResult, quotationUpdated, quotationPositions, importErrors));
    }

    @Nonnull
    private QuotationBucket stageBucket(@NonNull final Quotation stage) {
        QEntity entity = stage.getQEntity();
        // Home folders are trimmed to empty strings, so a missing folder never reaches the bucket
        // as null.
        String absoluteClientHomeFolder = StringUtils.trimToEmpty(entity.getAbsoluteClientHomeFolder());
        String absoluteServerHomeFolder = StringUtils.trimToEmpty(entity.getAbsoluteServerHomeFolder());
        Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts(stage);
        return QuotationBucket.of(ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE,
                                  EQuotationPositionSortOption.DEFAULT,
                                  stage,
                                  absoluteClientHomeFolder,
                                  absoluteServerHomeFolder,
                                  iAddendumDiscounts,
                                  MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of()),
                                  ImmutableList.of());
    }

    private void validateReadAccess() {
    }

}

package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageFileListCommon;
import de.minerel.erp.common.response.quotation.StagePositionCommon;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.helper.FileHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionGroupingLevelComparator;
import de.minerel.erp.service.model.external.gaeb.EGaebType;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebImportResult;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintConfiguration;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationBoQ;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.PersonAutoCompleteHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.QStagePrintMapper;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.gaeb.GaebX83ImportService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ImportService;
import de.minerel.erp.service.service.service.print.QStageCostEstimatePrintService;
import de.minerel.erp.service.service.service.print.QStageWagesPrintService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsExportService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    private static final Logger log = LogManager.getLogger(StageRouteImpl.class);

    private final EntityFactory entityFactory;
    private final FileStoreMapper fileStoreMapper;
    private final StageMapper mapper;
    private final StagePositionMapper positionMapper;
    private final StageHandler stageHandler;
    private final QStagePrintMapper stagePrintMapper;
    private final PersonAutoCompleteHandler personAutoCompleteHandler;
    private final FileStoreHandler fileStoreHandler;
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    private final DateTimeHelperService dateTimeHelperService;
    private final GaebX83ImportService gaebX83ImportService;
    private final GaebX84ImportService gaebX84ImportService;
    private final MessageService messageService;
    private final UserService userService;
    private final BillOfQuantitiesMeasurementXlsExportService billOfQuantitiesMeasurementXlsExportService;
    private final QStageCostEstimatePrintService costEstimatePrintService;
    private final QStageWagesPrintService wagesPrintService;
    private final CompanyConfig companyConfig;

    private static final Set<String> GAEB_FILE_SUFFIXES = ImmutableSet.of("x83", "x84", "gaeb", "xml");

    private static final Set<String> GAEB_CONTENT_TYPES = ImmutableSet.of("text/xml", "application/xhtml+xml",
                                                                          "application/xml", "application/octet-stream");

@Nonnull
    private Pair<String, byte[]> generateWagePDF(@NonNull final Quotation quotation,
                                                 @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                 @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        // The id is unboxed to long here, so a quotation without an id fails at this point, before
        // any printing starts.
        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = userService.authenticatedUser();

        // The child-print option is read once and captured by the grouping function that the
        // mapper calls for each quotation.
        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);

        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction
                = item -> _lambda$generateWagePDF$54(printChild, item);

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany,
                                                                          quotation,
                                                                          user,
                                                                          submissionOfBidDateSupplier,
                                                                          printFeatures,
                                                                          printGroupFunction);

        // Black text, no extra entries and today's date are fixed for this print. Only the
        // features and the bid-date supplier vary per call.
        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK,
                                                                                        ImmutableList.of(),
                                                                                        DateTimeHelper.today());

        final byte[] wagePDF = this.wagesPrintService.generatePDF(printInfo,
                                                                  printConfiguration,
                                                                  EPrintFontSize.DEFAULT,
                                                                  configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        // The file name is built from the date stamp, the Q number and the stage id, in that
        // order, using the same export key as the cost estimate PDF.
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);

    }

    /**
     * This mirrors generateWagePDF step for step. Only the print service and the grouping helper
     * differ, so any change to one method usually belongs in both.
     */
    @Nonnull
    private Pair<String, byte[]> generateCostEstimatePDF(@NonNull final Quotation quotation,
                                                         @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                         @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = userService.authenticatedUser();

        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);

        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction
                = item -> _lambda$generateCostEstimatePDF$55(printChild, item);

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany,
                                                                          quotation,
                                                                          user,
                                                                          submissionOfBidDateSupplier,
                                                                          printFeatures,
                                                                          printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK,
                                                                                        ImmutableList.of(),
                                                                                        DateTimeHelper.today());

        final byte[] wagePDF = this.costEstimatePrintService.generatePDF(printInfo,
                                                                         printConfiguration,
                                                                         EPrintFontSize.DEFAULT,
                                                                         configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        // This uses the same file-name key as the wage PDF, so both exports of one stage on the
        // same day get the same name.
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);

    }

    @Nonnull
    private Optional<GaebImportResult> handleMultiPart(final Long qStageId,
                                                       @NonNull final MultipartFile multiPartFile,
                                                       final boolean optionAppend) {

        // The stage is loaded before the file is read, so an unknown id fails before any file
        // handling or storage happens.
        final Quotation quotation = this.stageHandler.byIdFailing(qStageId);

        log.info("QState.BOQ: Received File: {}, size: {}",
                 multiPartFile.getOriginalFilename(),
                 multiPartFile.getSize());

        try {

            // The file name is trimmed to empty, never null, because detectGaebType and the stored
            // labels both need a non-null name.
            final String originalFilename
                    = StringUtils.trimToEmpty(multiPartFile.getOriginalFilename());

            final String contentType = multiPartFile.getContentType();
            final byte[] bytes = multiPartFile.getBytes();

            log.info("originalFilename: {}", originalFilename);
            log.info("contentType: {}", contentType);

            final EGaebType gaebType = detectGaebType(originalFilename,
                                                      contentType,
                                                      bytes);

            // X81 and X83 share one import path, which parses both with the X83 service.
            if (EGaebType.X83 == gaebType
                    || EGaebType.X81 == gaebType) {

                return handleGaebX81orX83(multiPartFile,
                                          quotation,
                                          originalFilename,
                                          optionAppend);

            } else if (EGaebType.X84 == gaebType) {

                return this.handleGaebX84(multiPartFile,
                                          quotation,
                                          originalFilename,
                                          optionAppend);

            } else {

                // unreadable file: store it as a plain BoQ attachment
                final QuotationBoQ quotationBoQ = this.entityFactory.quotationBoQ();

                final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), multiPartFile);

                final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);

                quotationBoQ.setBoqFile(fileStoreUpdated);
                quotationBoQ.setBoqProjectName(originalFilename + " nicht lesbar");
                quotationBoQ.setBoqProjectLabel(originalFilename + " nicht lesbar");
                quotationBoQ.setBoqDescription(originalFilename + " nicht lesbar");

                // The BoQ set may be null on a quotation that has never had one, so it is created
                // before the add.
                if (null == quotation.getQuotationBoQs()) {
                    quotation.setQuotationBoQs(Sets.newHashSet());
                }
                final Set<QuotationBoQ> quotationBoQs = quotation.getQuotationBoQs();

                // Both sides of the association are set, so the in-memory quotation and the
                // persisted relation agree before the update and change message.
                quotationBoQs.add(quotationBoQ);
                quotationBoQ.setQuotation(quotation);

                quotation.setLastQuotationBoQ(quotationBoQ);

                updateAndEmitChangeMessage(quotation);

            }

        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Reached after the unknown-type branch and after an IOException. In both cases the caller
        // gets an empty Optional, not an exception.
        return Optional.empty();

    }

    @Nonnull
    private static de.minerel.erp.service.model.external.gaeb.EGaebType detectGaebType(@NonNull final String fileName,
                                                                                   @NonNull final String contentType,
                                                                                   final byte[] buffer) {


        // The content type and suffix checks are only logged. The returned type depends solely on
        // the header markers, so a file named ".pdf" whose bytes contain the GAEB header is still
        // imported.
        final boolean correctContentType = GAEB_CONTENT_TYPES.contains(contentType);

        final boolean correctFileSuffix = GAEB_FILE_SUFFIXES.contains(StringUtils.lowerCase(StringUtils.substringAfterLast(
                fileName, ".")));

        log.info("correctContentType: {}", correctContentType);
        log.info("correctFileSuffix: {}", correctFileSuffix);

        // only the start of the file is inspected for the GAEB header
        final int maxLength = Math.min(buffer.length, 2_500);
        // Decoding as UTF-8 may split a multi-byte character at the cut-off. That only affects the
        // last character, and the markers searched for are plain ASCII.
        final String supposedHeader = new String(buffer, 0, maxLength, StandardCharsets.UTF_8);

        final boolean hasHeader = StringUtils.contains(supposedHeader, "<GAEB");

        log.info("hasHeader: {}", hasHeader);

        final boolean isX81 = StringUtils.contains(supposedHeader, "<DP>81</DP>");
        final boolean isX83 = StringUtils.contains(supposedHeader, "<DP>83</DP>");
        final boolean isX84 = StringUtils.contains(supposedHeader, "<DP>84</DP>");

        // The checks run in the order X81, X83, X84, and the first match wins. A header containing
        // both "<DP>81</DP>" and "<DP>83</DP>" is treated as X81. Without "<GAEB" every file is
        // UNKNOWN, whatever its DP value.
        if (hasHeader && isX81) {

            return EGaebType.X81;

        }

        if (hasHeader && isX83) {

            return EGaebType.X83;

        }

        if (hasHeader && isX84) {

            return EGaebType.X84;

        }

        return EGaebType.UNKNOWN;

    }

    @Nonnull
    public Optional<GaebImportResult> handleGaebX81orX83(@NonNull final MultipartFile multiPartFile,
                                                         @NonNull final Quotation quotation,
                                                         @NonNull final String originalFilename,
                                                         final boolean optionAppend)
            throws IOException {


        // The bytes are read again from the multipart file instead of reusing the buffer from
        // detection. The full content is passed to the parser, not only the inspected header.
        final byte[] fileContent = multiPartFile.getBytes();

        final GaebExtractResult gaebExtractResult = this.gaebX83ImportService.handleX83(fileContent);

        log.info("QState.BOQ: Read File to GAEB");

        return handleGaeb(multiPartFile,
                          quotation,
                          originalFilename,
                          gaebExtractResult,
                          optionAppend);

    }

    @Nonnull
    public Optional<GaebImportResult> handleGaebX84(@NonNull final MultipartFile multiPartFile,
                                                    @NonNull final Quotation quotation,
                                                    @NonNull final String originalFilename,
                                                    final boolean optionAppend)
            throws IOException {


        final byte[] fileContent = multiPartFile.getBytes();

        final GaebExtractResult gaebExtractResult = this.gaebX84ImportService.handleX84(fileContent);

        log.info("QState.BOQ: Read File to GAEB");

        return handleGaeb(multiPartFile,
                          quotation,
                          originalFilename,
                          gaebExtractResult,
                          optionAppend);

    }

    @Transactional(readOnly = true)
    @Nonnull
    @Override
    public Pair<String, byte[]> billOfQuantitiesMeasurementTemplateById(final long id)
            throws IOException {

        // The privilege check comes before any loading, so an unauthorised caller triggers no
        // database reads.
        this.userService.checkPrivilege(EPrivilege.QUOTATION__BOQ_MEASUREMENT_DOWNLOAD_ALLOW);

        final Quotation stage = this.stageHandler.byIdFailing(id);

        // All positions of the stage and its related stages are flattened into one stream. They
        // are sorted by grouping level so that the rows follow the outline order of the positions.
        final Map<Quotation, Iterable<QuotationPosition>> quotationIterableMap
                = this.stageHandler.allPositionStages(stage, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE, true);

        final Stream<BillOfQuantitiesMeasurementExport> boqStream = quotationIterableMap.values()
                                                  .stream()
                                                  .flatMap(IterableHelper::stream)
                                                  .sorted(QuotationPositionGroupingLevelComparator.of(true))
                                                  .map(this::map);

        // The template is read from the classpath for each call, and both streams are closed when
        // the method returns or throws.
        try (final InputStream fis = FileHelper.fisFromResource(this.getClass(),
                                                                "/xls/BillOfQuantities_Measurement_XLS_Template.xlsx");
             final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            final XSSFWorkbook template = new XSSFWorkbook(fis);

            final String companyName = this.companyConfig.getCompanyName();

            final String quotationNumber = StageHelper.quotationOrStageNumber(stage);
            final String stageAlias = StringUtils.trimToEmpty(stage.getAlias());
            final Integer stageVersion = stage.getVersion();

            // A missing version is written as an empty cell text rather than "null".
            final String stageVersionText = (null != stageVersion) //
                    ? Integer.toString(stageVersion) //
                    : "";

            final XSSFWorkbook sxssfWorkbook
                    = this.billOfQuantitiesMeasurementXlsExportService.detailXLS(template,
                                                                                 companyName,
                                                                                 "Aufmass",
                                                                                 "Positionen",
                                                                                 quotationNumber,
                                                                                 stageAlias,
                                                                                 stageVersionText,
                                                                                 boqStream);

            // The first sheet is made active, so the file opens on it regardless of which sheet
            // the export service left selected.
            sxssfWorkbook.setActiveSheet(0);
            sxssfWorkbook.write(bos);

            final byte[] bytes = bos.toByteArray();

            final String dateForFile = this.dateTimeHelperService.dateForFile();

            final String fileName = this.messageService.get(EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX,
                                                            dateForFile,
                                                            quotationNumber);

            return Pair.of(fileName, bytes);

        }

    }

    @Override
    @Nonnull
    @Transactional
    public StageCommon ensureCorrectionPosition(final long stageId) {

        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();

        // Correction positions always live on the primary stage of the entity when there is one.
        // Only an entity without a primary stage uses the requested stage itself.
        final Quotation relevantStage = MoreObjects.firstNonNull(primaryStage, stage);

        final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition
                = internalEnsureCorrectionPosition(relevantStage);

        // The bucket is built from the stage returned by the ensure step, which may be the primary
        // stage, not the id that was passed in.
        final QuotationBucket quotationBucket = this.stageBucket(quotationWithCPPosition.getLeft());

        return this.mapper.mapToCommon(quotationBucket);

    }

    @Override
    @Transactional
    @Nonnull
    public List<StagePositionCommon> correctionPosition(final long stageId) {


        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();

        final Quotation relevantStage = MoreObjects.firstNonNull(primaryStage, stage);

        // The same resolution as ensureCorrectionPosition is used, so both endpoints act on the
        // same stage for a given id.
        final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition
                = internalEnsureCorrectionPosition(relevantStage);

        final Quotation stageWithCP = quotationWithCPPosition.getLeft();
        final Iterable<QuotationPosition> cpPositions = quotationWithCPPosition.getRight();

        // The mapped positions are copied into an immutable list, so callers cannot change the
        // returned result.
        return ImmutableList.copyOf(this.positionMapper.mapCPPositions(stageWithCP, cpPositions));

    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StringListResponse personResponsibleAtClient(final long id, @NonNull final String filterText) {

        final List<String> usedInQuotation
                = this.personAutoCompleteHandler.quotationContactPerson(id, filterText);

        final List<String> usedInMeasurements
                = this.personAutoCompleteHandler.personResponsibleAtClientInMeasurementWithQuotation(id, filterText);

        // A set builder drops names that occur in both sources. Order comes only from the sorted
        // copy, so the count is that of distinct names.
        final ImmutableSet.Builder<String> allBuilder = ImmutableSet.builder();

        allBuilder.addAll(usedInQuotation);
        allBuilder.addAll(usedInMeasurements);

        final ImmutableSet<String> all = allBuilder.build();

        return new StringListResponse(all.size(), ImmutableList.sortedCopyOf(all));

    }

    @Override
    @Transactional
    public Pair<String, byte[]> downloadNotExportedER2() {

        // *.er2

        final List<Iterable<String>> allRows = Lists.newArrayList();

        // At most 1000 stages go into one file. More stages need further downloads, assuming each
        // export marks its stage.
        final Iterable<Quotation> stagesNotPushed = stageHandler.notExportedToDMS(1000);

        for (final Quotation stage : stagesNotPushed) {

            // Passing false builds the rows without pushing to the DMS. The rows of all stages are
            // appended into one file in the order returned.
            final Pair<Quotation, Iterable<Iterable<String>>> //
                    export = export(stage, false);

            final Iterable<Iterable<String>> right = export.getRight();

            right.forEach(allRows::add);

        }

        final byte[] bytes = ER2Helper.asBytes(allRows);

        // The file name uses the ISO date of today, for example 2024-03-05_KTR.er2, so two
        // downloads on one day share a name.
        final String fileName = DateTimeHelper.toIsoDate(DateTimeHelper.today()) + "_KTR.er2";

        return Pair.of(fileName, bytes);

    }

    @Override
    @Transactional
    public boolean pushToDMS() {

        // Only three stages are pushed per call, which keeps each transaction small. The method
        // reports true even when nothing was pending.
        final Iterable<Quotation> stagesNotPushed = stageHandler.notExportedToDMS(3);

        for (final Quotation stage : stagesNotPushed) {

            export(stage, true);

        }

        return true;

    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFileListCommon filesById(@NonNull final Long id) {

        // An unknown id fails here, and no empty file list is returned.
        final Quotation stage = this.stageHandler.byIdFailing(id);

        return filesByStage(stage);

    }


}

package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import de.minerel.erp.common.response.quotation.QEntityFileCommon;
import de.minerel.erp.common.response.quotation.StageFileListCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.configuration.StageConfig;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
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
import java.io.File;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;
import lombok.val;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
@Log4j2
@AllArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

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

  @Override
  @Nonnull
  public StageFileListCommon filesByStage(@NonNull final Quotation stage) {

    val qEntity = stage.getQEntity();
    val serverHomeFolder = qEntity.getAbsoluteServerHomeFolder();
    val serverHomePath = java.nio.file.Path.of(serverHomeFolder);
    val serverHomeDir = serverHomePath.toFile();

    // File.listFiles returns null when the home folder is missing, unreadable or not a directory;
    // the empty array makes such a stage yield an empty list with count 0 instead of throwing.
    val rootFolders = MoreObjects.firstNonNull(serverHomeDir.listFiles(), new File[0]);

    val entityFileCommonBuilder = ImmutableList.<QEntityFileCommon>builder();

    // files inside each root folder are listed; empty folders and plain files are listed themselves
    for (val eachFolder : rootFolders) {

      val files = eachFolder.listFiles();

      // A null result means eachFolder is a plain file or unreadable, and a zero length means an
      // empty folder; both fall through so the entry itself is listed and stays visible to the
      // caller.
      if (null != files && files.length > 0) {
        for (val file : files) {
          // Paths are mapped relative to the stage home folder, not to the current root folder, so
          // each entry keeps its root folder in its path. Only one level below each root folder is
          // read; deeper subfolders appear as single entries and are not descended into.
          val qEntityFileCommon = this.entityMapper.mapToCommon(serverHomePath, file);
          entityFileCommonBuilder.add(qEntityFileCommon);
        }
      } else {
        val qEntityFileCommon = this.entityMapper.mapToCommon(serverHomePath, eachFolder);
        entityFileCommonBuilder.add(qEntityFileCommon);
      }
    }

    val qEntityFileCommons = entityFileCommonBuilder.build();
    // The count is taken from the built list, so it always equals the number of listed entries.
    // For example, a root folder holding 3 files plus one empty root folder gives a count of 4.
    return new StageFileListCommon(qEntityFileCommons.size(), qEntityFileCommons);
  }

  /**
   * Resolves each default folder path against rootFolder and returns the root together with the
   * resulting folders. No folder is created or checked here; that is left to
   * ensureRequiredFolders.
   */
  @Nonnull
  private static Pair<java.nio.file.Path, Iterable<File>> prepareEntityOrStageFolders(@NonNull final java.nio.file.Path rootFolder, @NonNull final Iterable<java.nio.file.Path> foldersDefaultPaths) {
    // A set is used, so default paths that resolve to the same File are kept once and are not
    // created twice.
    val allChildFoldersBuilder = ImmutableSet.<File>builder();

    for (val foldersDefaultPath : foldersDefaultPaths) {

      // Joining the string forms means an absolute default path is still placed under rootFolder,
      // not used on its own. For example, root "/data/q1" with default "docs" gives
      // "/data/q1/docs".
      val expectedFolder = java.nio.file.Path.of(rootFolder.toString(), foldersDefaultPath.toString());
      allChildFoldersBuilder.add(expectedFolder.toFile());
    }

    val allChildFolders = allChildFoldersBuilder.build();

    return Pair.of(rootFolder, allChildFolders);
  }

  /**
   * Creates every missing folder, including missing parents, and returns true only when all
   * expected entries exist as folders afterwards. It keeps going after a failure, so one bad entry
   * does not stop the others from being created.
   */
  private static boolean ensureRequiredFolders(@NonNull final Iterable<File> expectedFolders) {

    // With an empty input nothing is checked, and the result stays true.
    var result = true;

    for (val expectedFolder : expectedFolders) {

      if (!expectedFolder.exists()) {
        // mkdirs returns false when the folder cannot be created. It also returns false when the
        // folder came into existence after the exists() check, so that case is logged as an error
        // even though the folder is present.
        val folderCreated = expectedFolder.mkdirs();

        if (!folderCreated) {
          log.error("Could not create default Folder for: {}", expectedFolder.toString());
          result = false;
        }

      } else if (expectedFolder.isFile()) {
        log.error("File: {} is required to be a Folder", expectedFolder.toString());
        result = false;
      }
    }

    return result;
  }
}

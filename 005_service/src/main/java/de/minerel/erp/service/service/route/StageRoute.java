package de.minerel.erp.service.service.route;

import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.common.request.quotation.StageAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterRequest;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageProjectUpdateRequest;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.request.quotation.StageVersionUpdateRequest;
import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.GaebImportResultListCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageBudgetCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageFileListCommon;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageOrderNumberListCommon;
import de.minerel.erp.common.response.quotation.StagePageCommon;
import de.minerel.erp.common.response.quotation.StagePositionCommon;
import de.minerel.erp.common.response.quotation.StagePositionPageCommon;
import de.minerel.erp.common.response.validation.ValidationResultCommon;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.multipart.MultipartFile;

/**
 * Route interface for stages: lookup, paging, validation, state changes, variants, versions,
 * imports, exports and file access.
 */
public interface StageRoute {

  /**
   * retrieve a stage by id
   *
   * @param id            stage id
   * @param withPositions defines if positions should be included in the response
   * @param withBudget    defines if budget information should be included in the response
   * @param sortBy        lower level entity attribute to sort by
   * @param sortOrder     order by direction ASC/DESC
   *
   * @return {@link StageCommon} stage object retrieved by id
   */
  @Nonnull StageCommon byId(
      final long id, final boolean withPositions, final boolean withBudget, @NonNull final String sortBy,
      @NonNull final String sortOrder
  );

  /**
   * retrieve stage budget information for a stage id
   *
   * @param id stage id
   *
   * @return {@link StageBudgetCommon} stage budget
   */
  @Nonnull StageBudgetCommon budgetById(
      final long id);

  /**
   * retrieve order numbers associated with a stage
   *
   * @param stageId stage id
   *
   * @return List of order numbers as {@link StageOrderNumberListCommon}
   */
  @Nonnull StageOrderNumberListCommon orderNumbersByStageId(
      final long stageId);

  /**
   * retrieve order numbers associated with a stage
   *
   * @param stageId stage id
   *
   * @return List of order numbers as {@link de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse}
   */
  @Nonnull StageOrderNumberAutoCompleteResponse orderNumbersAutoCompleteByStageId(
      final long stageId, final String filter);

  /**
   * stage objects as paged response
   *
   * @param pageNumber of the requested page
   * @param pageSize   of the requested page
   * @param filter     string formatted by the syntax "key=value" - if prefixed with a ! it describes a not-equals condition
   *                   - supported keys: customer=Kunde A, name=Test*, number=2022-A, correctionFactor=1.1, amount=1000.00
   *                   - Numeric values will be parsed to decimal numbers, allowing < or > operators
   * @param details    if nested entities should be returned
   *
   * @return paged response object
   */
  @Nonnull StagePageCommon list(
      final int pageNumber, final int pageSize, @NonNull final String filter, @Nullable final Long customerId,
      final boolean details);

  /**
   * validation result
   *
   * @param id    of the resource to validate
   * @param state of the resource to validate
   *
   * @return object holding the result
   */
  @Nonnull ValidationResultCommon validateUpdateStateForId(
      final long id, @NonNull final String state, final int version);

  /**
   * validate change in quantity of positions
   *
   * @param id   of resource
   * @param item request holding change in quantity definitions
   *
   * @return validation result
   */
  @Nonnull ValidationResultCommon validateChangeInQuantity(
      final long id, @NonNull final StagePositionUpdateItem item);

  /**
   * update statefor id
   *
   * @param id      of the resource to update
   * @param state   to update the stage with
   * @param request validation that was run before the update
   */
  @Nonnull StageCommon updateStateForId(
      final long id, @NonNull final String state, @NonNull final StageStateUpdateRequest request);

  /**
   * add a new stage by being a variation of an existing stage
   *
   * @param stageId        of the resource to update or variant
   * @param variationPhase designator for the variation phase (e.g. "generation/manufacturing"->"production", "realisation"
   *                       -> "Re", "Cancellation/Storno" -> "St") this will also influence if the variant will be a locked
   *                       stage or an open stage
   * @param copyPositions  indicates if the stage positions of the stage being variated will be copied to the new stage
   *                       instance
   *
   * @return created instance of a stage
   */
  @Nonnull StageCommon createStageByStageId(
      final long stageId, @NonNull final String variationPhase, final boolean copyPositions);

  /**
   * retrieve all version stage entities for a given stage
   *
   * @param stageId of the resource to update or variant
   *
   * @return object holding the result
   */
  StageListCommon versionStagesByStageId(
      @NonNull final Long stageId);

  /**
   * add a new stage based on an existing stage implementing a new version correct one or more issues (optional), may
   * increase amount of an existing open position (amount will be released from an existing approved stage)
   *
   * @param stageId of the resource to version
   * @param request payload
   *
   * @return new stage
   */
  @Nonnull StageCommon createVersionByStageId(
      final long stageId, @NonNull final StageVersionUpdateRequest request);

  /**
   * create a new inquiry
   *
   * @param request object holding data for a stage
   *
   * @return created instance of a stage
   */
  @Nonnull StageCommon createInquiry(
      @NonNull final StageUpdateRequest request);

  /**
   * update an existing stage
   *
   * @param id      of the resource to update
   * @param request object holding data for a stage
   *
   * @return updated instance of a stage
   */
  @Nonnull StageCommon update(
      @NonNull final Long id, @NonNull final StageUpdateRequest request);

  /**
   * update an alias
   */
  @Nonnull StageCommon update(
      @NonNull final Long id, @NonNull final StageAliasUpdateRequest request);

  /**
   * update a stage project data
   */
  @Nonnull StageCommon update(
      @NonNull final Long id, @NonNull final StageProjectUpdateRequest request);

  /**
   * derive a stage from a gaeb file and assign to the quotation instance via ID
   *
   * @param id       of the resource to update
   * @param file     a gaeb file containing such data
   * @param pos1Only indicates if only pos1 should be assigned to the stage
   *
   * @return response object
   */
  @Nonnull GaebImportResultListCommon fromFile(
      final long id, @NonNull final MultipartFile[] file, final boolean pos1Only);

  /**
   * Builds a printable stage as a name and byte content pair; options must be non-null and
   * priceDate has no null annotation, so implementations should tolerate null.
   */
  Pair<String, byte[]> printStage(
      long stageId, final boolean posVisible, final boolean firstTrade, final boolean firstPosition,
      final boolean printableLongText, final boolean printWithoutPrices, @NonNull final Map<String, String> options,
      final LocalDate priceDate);

  /**
   * Exports a stage as a name and byte content pair in the X84 format; the id must not be null.
   */
  @Nonnull Pair<String, byte[]> exportAsX84(
      @NonNull final Long id);

  /**
   * Exports a stage as an XLSX workbook; IOException reaches the caller unchanged.
   */
  @Nonnull Pair<String, byte[]> exportAsXLSX(
      long stageId)
      throws IOException;

  /**
   * Autocomplete for stages, optionally limited to one customer when customerId is non-null;
   * withExpired includes expired stages.
   */
  @Nonnull StageAutoCompleteResponse standardAutoComplete(
      @Nullable final Long customerId, @NonNull final String sortPathString, @NonNull final String queryString,
      final boolean withExpired);

  /**
   * Position page for a stage; stageId may be null, filter, sort and query strings may not.
   */
  @Nonnull StagePositionPageCommon positions(
      @Nullable final Long stageId, @NonNull final String filterString, @NonNull final String sortPathString,
      @NonNull final String queryString);

  /**
   * Degree of fulfilment across stages, selected only by the filter request.
   */
  @Nonnull StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(
      @NonNull final StageFulfilmentFilterRequest request);

  /**
   * Same calculation, limited to the stage with the given id.
   */
  @Nonnull StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(
      long id, @NonNull final StageFulfilmentFilterRequest request);

  /**
   * Report for one stage; key and value types are left open and the result carries no non-null
   * annotation.
   */
  ReportResponse<?, ?> reportResponse(
      @NonNull final Long id, @NonNull final String query);

  /**
   * Returns a template for measuring quantities of a stage as a name and byte content pair; may
   * throw IOException.
   */
  @Nonnull Pair<String, byte[]> billOfQuantitiesMeasurementTemplateById(
      final long stageId)
      throws IOException;

  /**
   * Makes sure the stage has a correction position and returns the stage afterwards.
   */
  @Nonnull StageCommon ensureCorrectionPosition(
      final long stageId);

  /**
   * Lists the correction positions of a stage; the result is never null, but may be empty.
   */
  @Nonnull List<StagePositionCommon> correctionPosition(
      final long stageId);

  /**
   * list responsible user as string
   *
   * @param id       of the customer to look up contacts in
   * @param personId id of the client contact
   *
   * @return list of users responsible for a client contact person
   */
  @Nonnull StringListResponse personResponsibleAtClient(
      long id, @NonNull final String personId);

  /**
   * Bundles entries not yet exported as a name and byte content pair; the result carries no
   * non-null annotation.
   */
  Pair<String, byte[]> downloadNotExportedER2();

  /**
   * Batch push of stages to the DMS; the boolean reports the outcome.
   */
  boolean pushToDMS();

  /**
   * Lists the files attached to a stage.
   */
  @Nonnull StageFileListCommon filesById(
      @NonNull final Long entityId);

  /**
   * get a stagefile by its id
   *
   * @param entityId  the stage's id
   * @param identifer the file's identifier
   *
   * @return Content of the file
   */
  @Nonnull Pair<String, byte[]> urlFile(
      @NonNull final Long entityId, @NonNull final String identifer);

  /**
   * Batch job that closes stages; the boolean reports the outcome.
   */
  boolean closeStages();

}

package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.quotation.GaebImportResultCommon;
import de.minerel.erp.common.response.quotation.GaebImportResultListCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteItemCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageBudgetCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteItemCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageOrderNumberCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberListCommon;
import de.minerel.erp.common.response.quotation.StagePageCommon;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.external.psx.ExtPsxOrderNumberPageCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.StageMergeResult;
import de.minerel.erp.service.model.internal.gaeb.GaebImportResult;
import de.minerel.erp.service.model.internal.measurement.MeasurementAccountData;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QStagePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.quotation.StageBudget;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EOrderNumberOrigin;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@SuppressWarnings("DuplicatedCode")
@Service
@Log4j2
@RequiredArgsConstructor
public class StageMapper {

  private final CustomerMapper customerMapper;
  private final ProjectMapper  projectMapper;
  private final StageHeadMapper headMapper;
  private final SubProjectMapper subProjectMapper;

  /**
   * Maps a Stage bucket which has a stage with some positions to a {@link StageCommon}. Does not include all positions.
   *
   * @param bucket the stage bucket
   * @return mapped stage
   */
  @Nonnull
  public StageCommon mapToCommon(@NonNull final QuotationBucket bucket) {
    // This delegates to the two-argument form with includeAllPos false, so only some positions are
    // mapped.
    return this.headMapper.mapToCommon(bucket, false);
  }

  /**
   * Maps a Stage bucket which has a stage with some positions to a {@link StageCommon}.
   *
   * @param bucket        the stage bucket
   * @param includeAllPos Set this to include all positions (head and pos). Maps all positions if true
   * @return mapped stage
   */
  @Nonnull
  public StageCommon mapToCommon(@NonNull final QuotationBucket bucket, final boolean includeAllPos) {
    return this.headMapper.mapToCommon(bucket, includeAllPos);
  }

  /**
   * Merges an {@link StageUpdateBucket} into a quotation object.
   *
   * @param updateBucket the stage update bucket
   * @return the merged quotation object
   */
  @Nonnull
  public Quotation mergeStage(@NonNull final StageUpdateBucket updateBucket) {
    return this.headMapper.mergeQStage(updateBucket);
  }

  /**
   * Merges stage positions with a given stage update bucket
   *
   * @param updateBucket the update bucket
   * @return merged bucket
   */
  @Nonnull
  public MergedBucket<QuotationPosition> mergePositions(@NonNull final QStagePositionsUpdateBucket updateBucket) {
    return this.headMapper.mergePositions(updateBucket);
  }

  /**
   * Merges a stage into another one - optionally copies all positions to the target stages
   *
   * @param stageFrom           from stage
   * @param stageTo             to stage
   * @param stageTypeNew        the stage type new
   * @param stageCopyPositions  true copies also populate stage positions
   * @param resetAddendumNumber true resets the addendum number
   * @return stage merge result
   */
  @Nonnull
  public StageMergeResult mergeInto(
      @NonNull final Quotation stageFrom,
      @NonNull final Quotation stageTo,
      @NonNull final EQStageType stageTypeNew,
      final boolean stageCopyPositions,
      final boolean resetAddendumNumber
  ) {
    return this.headMapper.mergeInto(stageFrom, stageTo, stageTypeNew, stageCopyPositions, resetAddendumNumber);
  }


















  /**
   * Maps GAEB import result list
   *
   * @param gaebExtractResults extract results
   * @return mapped list
   */
  @Nonnull
  public GaebImportResultListCommon mapGaeb(@NonNull final Iterable<GaebImportResult> gaebExtractResults) {

    // The iterable is traversed twice, once to count and once to map, so it must be re-iterable.
    // The count is taken from the input, not from the mapped list.
    final int size = Iterables.size(gaebExtractResults);

    final ImmutableList<GaebImportResultCommon> commons = Streams.stream(gaebExtractResults)
                                                                 .map(this::mapGaeb)
                                                                 .collect(ImmutableList.toImmutableList());

    // ------------------------------------------------------------------------------------------------------------- \\

    return new GaebImportResultListCommon(size, commons);
  }

  /**
   * Maps a single gaeb extraction result
   *
   * @param gaebExtractResult extraction result to map
   * @return mapped result
   */
  @Nonnull
  public GaebImportResultCommon mapGaeb(@NonNull final GaebImportResult gaebExtractResult) {

    final Quotation                     quotation          = gaebExtractResult.getQuotation();
    final Iterable<QuotationPosition>   quotationPositions = gaebExtractResult.getQuotationPositions();
    // Duplicate position ids collapse in the set, so the set can be smaller than the position
    // list.
    final ImmutableSet<Long>            positionIDs        = IterableHelper
        .stream(quotationPositions)
        .map(QuotationPosition::getId)
        .collect(ImmutableSet.toImmutableSet());

    // ------------------------------------------------------------------------------------------------------------- \\

    final GaebImportResultCommon common = new GaebImportResultCommon();
    common.setMultipartFileName(gaebExtractResult.getFileName());
    common.setErrors(ImmutableList.copyOf(gaebExtractResult.getErrors()));
    // The import result must carry a quotation, otherwise this line throws.
    common.setStageId(quotation.getId());
    common.setPositionIds(positionIDs);

    return common;
  }

  /**
   * Maps a page of Quotation entities to auto-complete
   *
   * @param entities the entities
   * @return autocomplete
   */
  @Nonnull
  public StageAutoCompleteResponse mapToAutoComplete(@NonNull final Page<Quotation> entities) {

    // Items are sorted case-insensitively by their display text, not in the page's own order. The
    // reported size is the page size requested, not the number of items returned.
    final List<StageAutoCompleteItemCommon> autoCompleteItems = entities
        .stream()
        .map(this::mapToAutoComplete)
        .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getText(), r.getText()))
        .collect(ImmutableList.toImmutableList());

    // ------------------------------------------------------------------------------------------------------------- \\

    return new StageAutoCompleteResponse(entities.getSize(), autoCompleteItems);
  }

  /**
   * Maps one given quotation to autocomplete
   *
   * @param stage quotation to map
   * @return mapped common
   */
  @Nonnull
  public StageAutoCompleteItemCommon mapToAutoComplete(@NonNull final Quotation stage) {

    final StageAutoCompleteItemCommon common = new StageAutoCompleteItemCommon();

    final Long stageId = stage.getId();
    common.setStageId(stageId);

    final String alias = stage.getAlias();
    common.setAlias(alias);

    // A missing stage type maps to UNKNOWN, so name() never sees null here.
    final EQStageType stageType = MoreObjects.firstNonNull(
        stage.getStageType(),
        EQStageType.UNKNOWN
    );
    common.setStageType(stageType.name());

    final String qNumber = stage.getQNumber();
    common.setQentityNumber(qNumber);

    final Long addendumNumber = stage.getAddendumNumber();
    common.setAddendumNumber(addendumNumber);

    final Integer version = stage.getVersion();
    common.setVersion(version);

    // A missing sort option maps to NONE, so the response always carries a name.
    final EStagePositionSortOption stagePositionSortOption = MoreObjects.firstNonNull(
        stage.getStagePositionSortOption(),
        EStagePositionSortOption.NONE
    );
    common.setStagePositionSortOption(stagePositionSortOption.name());

    // The same text is used as the sort key in the page-level autocomplete mapping above.
    final String text = StageHelper.stageText(stage, true);
    common.setText(text);



    return common;
  }


  // ------------------------------------------------------------------------------------------------------------------- \\
  // Common mappings
  // ------------------------------------------------------------------------------------------------------------------- \\

  /**
   * Maps a page of {@link Quotation} to {@link StagePageCommon}
   *
   * @param stages      the stages
   * @param includeRefs true maps stage references, false ignores them
   * @return mapped page
   */
  @Nonnull
  public StagePageCommon mapToPage(@NonNull final Page<Quotation> stages, final boolean includeRefs) {
    // Items within the page are re-sorted case-insensitively by q-entity number. Page metadata is
    // passed to StagePageCommon with totalPages before totalElements.
    return BaseMapper
        .map(
            stages,
            item -> this.map(item, includeRefs),
            (pageNumber, pageSize, totalElements, totalPages, items) -> new StagePageCommon(pageNumber, pageSize,
                totalPages, totalElements, items),
            (l, r) -> StringUtils.compareIgnoreCase(l.getQentityNumber(), r.getQentityNumber())
        );
  }

  /**
   * Maps a iterable of {@link Quotation} to {@link StageListCommon}
   *
   * @param stages      the stages
   * @param includeRefs true maps stage references, false ignores them
   * @return mapped list
   */
  @Nonnull
  public StageListCommon mapToList(@NonNull final Iterable<Quotation> stages, final boolean includeRefs) {

    // The list is ordered case-insensitively by q-entity number, whatever order the input iterable
    // has.
    final ImmutableList<StageCommon> collect = IterableHelper
        .stream(stages)
        .map(item -> this.map(item, includeRefs))
        .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getQentityNumber(), r.getQentityNumber()))
        .collect(ImmutableList.toImmutableList());

    // ------------------------------------------------------------------------------------------------------------- \\

    return new StageListCommon(collect.size(), collect);
  }

  /**
   * Maps a single {@link Quotation} entity to a {@link StageCommon}
   *
   * @param stage       the stage entity
   * @param includeRefs true maps stage references, false ignores them
   * @return mapped stage common
   */
  @Nonnull
  public StageCommon map(@NonNull final Quotation stage, final boolean includeRefs) {

    final StageCommon common = new StageCommon();

    // Shared base fields are copied first. The explicit setters below then set the stage-specific
    // fields, including id.
    BaseMapper.map(stage, common);

    // ------------------------------------------------------------------------------------------------------------- \\

    common.setId(stage.getId());
    common.setAlias(stage.getAlias());
    common.setQentityNumber(stage.getQNumber());

    final Project project = stage.getProject();
    if (null != project) {
      final ProjectCommon projectCommon = this.projectMapper.map(project);
      common.setProject(projectCommon);
    }

    final QEntity entity = stage.getQEntity();
    if (null != entity) {
      common.setQentityId(entity.getId());
      common.setQentityAlias(entity.getAlias());
      common.setQentityQEntityNumber(entity.getQNumber());
    }

    common.setVersion(stage.getVersion());
    // Unlike the autocomplete mapping, stage type and stage state are not defaulted here. A stage
    // missing either one makes this mapping throw.
    common.setStageType(stage.getStageType().name());
    common.setStageState(stage.getStageState().name());
    common.setOrderDescriptionCustomer(stage.getOrderDescriptionCustomer());
    common.setOrderDescriptionInternal(stage.getOrderDescriptionInternal());
    common.setPrimaryOrderNumber(stage.getPrimaryOrderNumber());

    final SubProject subProject = stage.getSubProject();
    if (null != subProject) {
      final SubProjectCommon subProjectCommon = this.subProjectMapper.map(subProject);
      common.setSubProject(subProjectCommon);
    }

    common.setBudget(stage.getBudget());
    common.setProjectExecutionStartDate(stage.getProjectExecutionStartDate());
    common.setProjectExecutionEndDate(stage.getProjectExecutionEndDate());

    final Customer customer = stage.getCustomer();
    if (null != customer) {
      final CustomerCommon customerCommon = this.customerMapper.map(customer, false, false);
      common.setCustomer(customerCommon);
    }

    common.setNotifyUsersText(stage.getStageNotifyUsersText());
    common.setSignatureUsersText(stage.getStageSignatureUsersText());
    common.setResponsibleUsersText(stage.getStageResponsibleUsersText());

    common.setProcurementNumber(stage.getProcurementNumber());

    // A missing commission type is reported as UNKNOWN rather than omitted.
    final ECommissionType commissionType = MoreObjects.firstNonNull(
        stage.getCommissionType(),
        ECommissionType.UNKNOWN
    );
    common.setCommissionType(commissionType.name());

    common.setPlannedSubmissionDate(stage.getPlannedSubmissionDate());
    common.setSubmissionDateTime(stage.getSubmissionDateTime());
    common.setBindingPeriodDate(stage.getBindingPeriodDate());
    common.setCommissionDate(stage.getCommissionDate());
    common.setGracePeriodDate(stage.getGracePeriodDate());

    common.setPriceWithDiscountSum(stage.getPriceWithDiscountSum());
    common.setPriceWithoutDiscountSum(stage.getPriceWithoutDiscountSum());

    common.setOrderValue(stage.getOrderValue());
    common.setOrderValueWithDiscount(stage.getOrderValueWithDiscount());
    common.setOrderValueEstimate(stage.getOrderValueEstimate());

    common.setFlagMeasurementWithoutCommissionNumberAllowed(stage.getFlagMeasurementWithoutCommissionNumberAllowed());

    // ------------------------------------------------------------------------------------------------------------- \\

    if (includeRefs) {
      final Quotation reference = stage.getReference();
      if (null != reference) {
        common.setReferenceId(reference.getId());
      }

      final Quotation parent = stage.getParent();
      if (null != parent) common.setParentId(parent.getId());
    }

    return common;
  }

  // ------------------------------------------------------------------------------------------------------------------- \\

  /**
   * Maps an entity to {@link StageBudgetCommon}
   *
   * @param stage                the stage entity
   * @param stageBudgets         the stage budgets
   * @param measurementAccountData the measurement account data
   * @return stage budget common
   */
  @Nonnull
  public StageBudgetCommon map(
      @NonNull final Quotation stage,
      @NonNull final Iterable<StageBudget> stageBudgets,
      @NonNull final Iterable<MeasurementAccountData> measurementAccountData
  ) {

    final Long          stageId                    = stage.getId();
    final BigDecimal    budgetAllowedOverdraftPercent = MoreObjects.firstNonNull(stage.getBudgetAllowedOverdraftPercent(), BigDecimal.ZERO);
    final BigDecimal    budgetAllowedOverdraftValue   = MoreObjects.firstNonNull(stage.getBudgetAllowedOverdraftValue(), BigDecimal.ZERO);
    final BigDecimal    allowedOverDraftAbsolute;

    // without an absolute overdraft value, the allowed overdraft is derived from the percentage of the order value
    if (BigDecimal.ZERO.compareTo(budgetAllowedOverdraftValue) == 0) {
      final BigDecimal orderValue = MoreObjects.firstNonNull(stage.getOrderValue(), BigDecimal.ZERO);
      // Worked example: 10 percent of an order value of 25000 gives 10 / 100 = 0.1, times 25000 =
      // 2500.00. A missing order value counts as zero, so the allowed overdraft is then 0.00.
      // divide(100) without a MathContext is exact here because 100 has a terminating decimal
      // expansion.
      allowedOverDraftAbsolute = budgetAllowedOverdraftPercent
          .divide(BigDecimal.valueOf(100))
          .multiply(orderValue)
          .setScale(2, RoundingMode.HALF_UP);
    } else {
      // This branch is only reached when the value is non-null and non-zero, so reading the getter
      // again gives the same non-zero value as the defaulted local. An absolute value set here
      // takes precedence over any percentage.
      allowedOverDraftAbsolute = stage.getBudgetAllowedOverdraftValue();
    }

    BigDecimal          budget                       = BigDecimal.ZERO;

    BigDecimal          accountedEfforts             = BigDecimal.ZERO;

    BigDecimal          notAccountedEfforts          = BigDecimal.ZERO;

    BigDecimal          remainingBudget              = BigDecimal.ZERO;

    // -1 marks overCheck and overDraft as not yet classified. See the branch below for how both are
    // classified.
    BigDecimal          overCheck                    = BigDecimal.valueOf(-1);

    BigDecimal          overDraft                    = BigDecimal.valueOf(-1);

    // ------------------------------------------------------------------------------------------------------------- \\

    for (final StageBudget stageBudget : stageBudgets) {
      // A budget entry without an order value counts as zero, so an empty or all-null budget list
      // yields a total budget of zero.
      final BigDecimal budgetLocal = MoreObjects.firstNonNull(stageBudget.getOrderValue(), BigDecimal.ZERO);
      budget = budget.add(budgetLocal);
    }

    for (final MeasurementAccountData measurementAccountDatum : measurementAccountData) {

      final EMeasurementState measurementState = measurementAccountDatum.getMeasurementState();
      final BigDecimal        valueOverall     = measurementAccountDatum.getValueOverall();

      // A state that is in neither set contributes nothing to either sum. A null valueOverall in a
      // state that is in one of the sets would make add throw.
      if (EMeasurementState.ACCOUNTED_STATES.contains(measurementState)) {
        accountedEfforts = accountedEfforts.add(valueOverall);
      } else if (EMeasurementState.NOT_ACCOUNTED_STATES.contains(measurementState)) {
        notAccountedEfforts = notAccountedEfforts.add(valueOverall);
      }

    }

    final BigDecimal allEfforts     = notAccountedEfforts.add(accountedEfforts);
    // Remaining budget never goes below zero. Anything spent beyond the budget is reported through
    // overDraft and overCheck instead.
    remainingBudget = budget
        .subtract(allEfforts)
        .max(BigDecimal.ZERO);

    // Overdraft is the amount by which all efforts exceed the budget, so it is positive only when
    // the stage is over budget. Example: budget 1000 and efforts 1300 give an overdraft of 300.
    overDraft = budget
        .subtract(allEfforts)
        .negate();

    // The -1 initial values of overCheck and overDraft never reach the caller. When efforts exceed
    // the budget but stay below the allowed overdraft, overCheck is 0 and overDraft keeps the raw
    // excess. When not over budget, both are forced to zero.
    if (overDraft.compareTo(BigDecimal.ZERO) > 0) {
      // The overdraft is capped at the allowed amount and the excess beyond it is reported as
      // overCheck. Example: overdraft 300 with 200 allowed gives overCheck 100 and overDraft 200.
      // When they are exactly equal, overCheck becomes 0.
      if (overDraft.compareTo(allowedOverDraftAbsolute) >= 0) {
        // This repeats the enclosing condition, so it is always true when reached.
        if (overDraft.compareTo(allowedOverDraftAbsolute) >= 0) {
          overCheck       = overDraft.subtract(allowedOverDraftAbsolute);
          overDraft       = allowedOverDraftAbsolute;
        }
      } else {
        overCheck       = BigDecimal.ZERO;
      }
    } else {
      overCheck           = BigDecimal.ZERO;
      overDraft           = BigDecimal.ZERO;
    }

    // ------------------------------------------------------------------------------------------------------------- \\

    final StageBudgetCommon common = new StageBudgetCommon();
    common.setStageId(stageId);
    common.setBudget(budget);
    common.setAccountedEfforts(accountedEfforts);
    common.setNotAccountedEfforts(notAccountedEfforts);
    common.setRemainingBudget(remainingBudget);
    common.setOverCheck(overCheck);
    common.setOverDraft(overDraft);

    return common;
  }

  // ------------------------------------------------------------------------------------------------------------------- \\
  // Order number mappings
  // ------------------------------------------------------------------------------------------------------------------- \\

  /**
   * Maps internal order numbers and external information to a list of stage order numbers
   *
   * @param stageId                     the stage id
   * @param appxOrderNumbers            the appx order numbers
   * @param extPsxOrderNumberPageCommon the psx order numbers
   * @return mapped list
   */
  @Nonnull
  public StageOrderNumberListCommon map(
      final long stageId,
      @NonNull final Set<StageOrderNumber> appxOrderNumbers,
      @NonNull final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon
  ) {

    final ImmutableList.Builder<StageOrderNumberCommon> orderNumbersBuilder = ImmutableList.builder();

    // Order numbers that are blank or null are dropped. APPX entries come first, followed by PSX
    // entries, and duplicates across the two sources are kept. The APPX order is that of the input
    // set.
    appxOrderNumbers
        .stream()
        .filter(orderNumber -> StringUtils.isNotBlank(orderNumber.getOrderNumber()))
        .forEach(orderNumber -> {
          final StageOrderNumberCommon common = new StageOrderNumberCommon();
          common.setStageId(stageId);
          common.setOrderNumber(orderNumber.getOrderNumber());
          common.setOrigin(EOrderNumberOrigin.APPX.name());
          common.setRemarks("");

          orderNumbersBuilder.add(common);
        });

    extPsxOrderNumberPageCommon
        .getItems()
        .stream()
        .filter(orderNumber -> StringUtils.isNotBlank(orderNumber.getOrderNumber()))
        .forEach(orderNumber -> {
          final StageOrderNumberCommon common = new StageOrderNumberCommon();
          common.setStageId(stageId);
          common.setOrderNumber(orderNumber.getOrderNumber());
          common.setOrigin(EOrderNumberOrigin.PSX.name());
          // For PSX entries the remarks carry the PSX number. APPX entries get an empty remarks
          // string instead.
          common.setRemarks(orderNumber.getPsxNumber());

          orderNumbersBuilder.add(common);
        });

    // ------------------------------------------------------------------------------------------------------------- \\

    final ImmutableList<StageOrderNumberCommon> orderNumbers = orderNumbersBuilder.build();
    // The reported size is the number of non-blank order numbers actually mapped, not the size of
    // either input.
    return new StageOrderNumberListCommon(orderNumbers.size(), orderNumbers);
  }

  /**
   * Maps order number internal information and external service information to auto-complete items
   *
   * @param stageId                     target stage id
   * @param filterText                  query filtering
   * @param appxOrderNumbers            internal information
   * @param extPsxOrderNumberPageCommon external information
   * @return mapped autocomplete
   */
  @Nonnull
  public StageOrderNumberAutoCompleteResponse mapToAutoComplete(
      final long stageId,
      @NonNull final String filterText,
      @NonNull final Set<StageOrderNumber> appxOrderNumbers,
      @NonNull final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon
  ) {

    final ImmutableList.Builder<StageOrderNumberAutoCompleteItemCommon> orderNumbersBuilder = ImmutableList.builder();

    // Matching is a case-insensitive substring test. Since filterText is non-null, an empty filter
    // matches every non-blank order number.
    appxOrderNumbers
        .stream()
        .filter(orderNumber -> StringUtils.isNotBlank(orderNumber.getOrderNumber()))
        .filter(item -> StringUtils.containsIgnoreCase(item.getOrderNumber(), filterText))
        .forEach(item -> {
          final StageOrderNumberAutoCompleteItemCommon common = new StageOrderNumberAutoCompleteItemCommon();
          common.setStageId(stageId);
          common.setText(item.getOrderNumber());

          orderNumbersBuilder.add(common);
        });

    extPsxOrderNumberPageCommon
        .getItems()
        .stream()
        .filter(item -> StringUtils.isNotBlank(item.getOrderNumber()))
        .filter(item -> StringUtils.containsIgnoreCase(item.getOrderNumber(), filterText))
        .forEach(item -> {

          final StageOrderNumberAutoCompleteItemCommon common = new StageOrderNumberAutoCompleteItemCommon();
          common.setStageId(stageId);
          common.setText(item.getOrderNumber());

          orderNumbersBuilder.add(common);
        });

    // ------------------------------------------------------------------------------------------------------------- \\

    final ImmutableList<StageOrderNumberAutoCompleteItemCommon> orderNumbers = orderNumbersBuilder.build();
    // Items are not sorted or de-duplicated. The count equals the number of matches from both
    // sources combined.
    return new StageOrderNumberAutoCompleteResponse(orderNumbers.size(), orderNumbers);
  }


}

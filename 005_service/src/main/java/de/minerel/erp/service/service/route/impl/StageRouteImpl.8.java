package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import de.minerel.erp.common.request.quotation.StagePositionModificationItem;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.StageInvoiceSupplementBucket;
import de.minerel.erp.service.model.internal.quotation.StageNotifyBucket;
import de.minerel.erp.service.model.internal.quotation.StageOrderNumberBucket;
import de.minerel.erp.service.model.internal.quotation.StageResponsibleBucket;
import de.minerel.erp.service.model.internal.quotation.StageSignatureBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.internal.snapshot.StageSnapShotDifference;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryReceiveType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryType;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.BoilerPlateHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.history.StageHistoryPreparer;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.validator.Validators;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

  private final StageMapper mapper;
  private final StageHandler stageHandler;
  private final StagePositionHandler stagePositionHandler;
  private final StageHistoryPreparer stageHistoryPreparer;
  private final HistoryItemRoute historyItemRoute;
  private final AddressHandler addressHandler;
  private final BoilerPlateHandler boilerPlateHandler;
  private final CustomerHandler customerHandler;
  private final ContactPersonHandler contactPersonHandler;
  private final SubProjectHandler subProjectHandler;
  private final TaxKeyHandler taxKeyHandler;

  private final StageCalculators stageCalculators;

  private final Validators validators;

  @Nonnull
  @Override
  @Transactional
  public StageCommon update(@NonNull final Long id, @NonNull final StageUpdateRequest updateRequest) {

    final Quotation stage = this.stageHandler.byIdFailing(id);

    final QEntity entity = stage.getQEntity();

    final Quotation primaryStage = entity.getPrimaryStage();

    final Set<Quotation> stages = MoreObjects.firstNonNull(
      entity.getStages(),
      ImmutableSet.of()
    );

    // The snapshot is taken before any lookup or merge touches the stage. It is the baseline that
    // persistChanges and the position and stage difference checks below compare against.
    final StageHistorySnapShot stageHistorySnapShotInit = this.historyItemRoute.snapShot(stage);

    final Long customerId = updateRequest.getCustomerId();
    // Each optional reference id resolves through byIdFailing when it is present, so an unknown id
    // aborts the whole update before anything is merged. A null id passes null on to the bucket.
    final Customer customer = null != customerId ? this.customerHandler.byIdFailing(customerId) : null;

    final Long contactPersonId = updateRequest.getContactPersonId();
    final ContactPerson contactPerson =
      null != contactPersonId
        ? this.contactPersonHandler.byIdFailing(contactPersonId)
        : null;

    final Long addressId = updateRequest.getAddressId();
    final Address address =
      null != addressId
        ? this.addressHandler.byIdFailing(addressId)
        : null;

    final Long customerInvoiceId = updateRequest.getCustomerInvoiceId();
    final Customer customerInvoice = null != customerInvoiceId ? this.customerHandler.byIdFailing(customerInvoiceId) : null;

    final Long invoiceCustomerAddressId = updateRequest.getCustomerInvoiceAddressId();
    final Address invoiceCustomerAddress =
      null != invoiceCustomerAddressId
        ? this.addressHandler.byIdFailing(invoiceCustomerAddressId)
        : null;

    final Long agentInvoiceId = updateRequest.getAgentInvoiceId();
    final Customer agentInvoice = null != agentInvoiceId ? this.customerHandler.byIdFailing(agentInvoiceId) : null;

    final Long agentInvoiceAddressId = updateRequest.getAgentInvoiceAddressId();
    final Address agentInvoiceAddress =
      null != agentInvoiceAddressId
        ? this.addressHandler.byIdFailing(agentInvoiceAddressId)
        : null;

    final Long taxKeyId = updateRequest.getFinanceTaxKeyId();
    final TaxKey taxKey = null != taxKeyId ? this.taxKeyHandler.byIdFailing(taxKeyId) : null;

    final Long subProjectId = updateRequest.getSubProjectId();
    final SubProject subProject = null != subProjectId ? this.subProjectHandler.byIdFailing(subProjectId) : null;

    final String inquiryTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryType());
    // Blank, missing or unrecognised text falls back to UNKNOWN (NONE for the PDF extract type and
    // sort option) instead of failing. trimToEmpty turns a null value into an empty string before
    // the lookup.
    final EInquiryType inquiryType = EInquiryType.lookup(inquiryTypeString, EInquiryType.UNKNOWN);

    final String inquiryReceiveTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryReceiveType());
    final EInquiryReceiveType inquiryReceiveType = EInquiryReceiveType.lookup(inquiryReceiveTypeString, EInquiryReceiveType.UNKNOWN);

    final String quotationSubmissionTypeString = StringUtils.trimToEmpty(updateRequest.getQuotationSubmissionType());
    final EQuotationSubmissionType quotationSubmissionType = EQuotationSubmissionType.lookup(
      quotationSubmissionTypeString,
      EQuotationSubmissionType.UNKNOWN
    );

    final String commissionTypeString = StringUtils.trimToEmpty(updateRequest.getCommissionType());
    final ECommissionType commissionType = ECommissionType.lookup(commissionTypeString, ECommissionType.UNKNOWN);

    final String defaultInvoiceTypeString = StringUtils.trimToEmpty(updateRequest.getFinanceDefaultInvoiceType());
    final EInvoiceType defaultInvoiceType = EInvoiceType.lookup(defaultInvoiceTypeString, EInvoiceType.UNKNOWN);

    final String pdfExtractTypeTxt = StringUtils.trimToEmpty(updateRequest.getPdfExtractType());
    final EPdfExtractType pdfExtractType = EPdfExtractType.lookup(pdfExtractTypeTxt, EPdfExtractType.NONE);

    final String stagePositionSortOptionTxt = StringUtils.trimToEmpty(updateRequest.getStagePositionSortOption());
    final EStagePositionSortOption stagePositionSortOption = EStagePositionSortOption.lookup(stagePositionSortOptionTxt, EStagePositionSortOption.NONE);

    final Iterable<StageNotifyBucket> stageNotifyBuckets = this.stageNotifyBuckets(stage, updateRequest);

    final List<Long> responsibleUserIDs = MoreObjects.firstNonNull(updateRequest.getResponsibleUserIds(), ImmutableList.of());
    final Iterable<StageResponsibleBucket> stageResponsibleBuckets = this.responsibleBuckets(stage, responsibleUserIDs);

    final Iterable<StageSignatureBucket> stageSignatureBuckets = this.signatureBuckets(stage, updateRequest);

    final Iterable<StageInvoiceSupplementBucket> stageInvoiceSupplementBuckets = this.invoiceSupplementBuckets(stage, updateRequest);

    final Iterable<StageOrderNumberBucket> stageOrderNumberBuckets = this.orderNumberBuckets(stage, updateRequest);

    // Missing percentages default to 110 for material and 400 for wage, for both the minimum and
    // the standard value. An explicit value from the request is kept as is.
    final BigDecimal materialPercentageMin = MoreObjects.firstNonNull(
      updateRequest.getMaterialPercentageMin(),
      BigDecimal.valueOf(110L)
    );

    final BigDecimal materialPercentageStandard = MoreObjects.firstNonNull(
      updateRequest.getMaterialPercentageStandard(),
      BigDecimal.valueOf(110L)
    );

    final BigDecimal wagePercentageMin = MoreObjects.firstNonNull(
      updateRequest.getWagePercentageMin(),
      BigDecimal.valueOf(400L)
    );

    final BigDecimal wagePercentageStandard = MoreObjects.firstNonNull(
      updateRequest.getWagePercentageStandard(),
      BigDecimal.valueOf(400L)
    );

    final Long addendumNumberToBeSet = updateRequest.getAddendumNumber();

    // The addendum number is validated against the unmerged stage, before the mapper applies any
    // request values.
    this.validateAddendumNumber(stage, addendumNumberToBeSet);

    final StageUpdateBucket stageUpdateBucket = StageUpdateBucket.of(
      updateRequest,
      stage,
      stage,
      taxKey,
      customer,
      address,
      contactPerson,
      customerInvoice,
      invoiceCustomerAddress,
      agentInvoice,
      agentInvoiceAddress,
      subProject,
      materialPercentageMin,
      materialPercentageStandard,
      wagePercentageMin,
      wagePercentageStandard,
      inquiryType,
      inquiryReceiveType,
      quotationSubmissionType,
      commissionType,
      defaultInvoiceType,
      pdfExtractType,
      stagePositionSortOption,
      stageNotifyBuckets,
      stageResponsibleBuckets,
      stageSignatureBuckets,
      stageInvoiceSupplementBuckets,
      stageOrderNumberBuckets
    );

    final Quotation stageMerged = this.mapper.mergeStage(stageUpdateBucket);

    final List<MergedBucket<QuotationPosition>> positionMergeBuckets = Lists.newArrayList();

    // Inquiry stages skip all position handling, the recalculation and the cover letter step. For
    // them only the base fields are merged.
    if (stage.getStageType() != EQStageType.INQUIRY) {

      final List<StagePositionUpdateItem> positions = MoreObjects.firstNonNull(updateRequest.getPositions(), ImmutableList.of());

      // Reference ids of new positions are collected once. Null entries are dropped and duplicates
      // collapse into one id.
      final ImmutableSet<Long> referencePositionIds = positions
        .stream()
        .map(StagePositionModificationItem::getReferencePositionId)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());

      final ImmutableMap<Long, QuotationPosition> existingPositionsById;

      if (EQStageType.COMMISSION__COST_ESTIMATE == stage.getStageType()) {

        // a cost estimate may only reference positions of the commission or its addenda
        existingPositionsById = stages
          .stream()
          .filter(item -> item.getStageType() == EQStageType.COMMISSION || item.getStageType() == EQStageType.COMMISSION__ADDENDUM)
          .flatMap(item ->
            MoreObjects.firstNonNull(item.getQuotationPositions(), ImmutableSet.<QuotationPosition>of())
              .stream()
          )
          .collect(
            ImmutableMap.toImmutableMap(
              QuotationPosition::getId,
              item -> item
            )
          );

        Set<Long> longs = existingPositionsById.keySet();

        final Sets.SetView<Long> difference = Sets.difference(referencePositionIds, longs);

        // Any referenced id that is not among those positions rejects the update, and the message
        // lists the unknown ids joined by commas, e.g. "12,57".
        if (!difference.isEmpty() && EQStageType.COMMISSION__COST_ESTIMATE == stage.getStageType()) {
          String differenceIDsAsString = Joiner.on(',').skipNulls().join(difference);
          throw new UpdateRejectException(
            FieldNamesFactory.stagePositionReferenceId(),
            differenceIDsAsString,
            String.format(
              "Cost Estimate cannot be Updated, Reference Position(s): %s are not found in Commission or Addendum",
              differenceIDsAsString
            ),
            Message.of(
              EMessageKey.Q_ENTITY__MISSING_REFERENCE_IDS_IN_COMMISSION,
              ImmutableList.of(differenceIDsAsString)
            )
          );
        }
      } else {

        // For every other stage type, only the referenced positions are loaded. Ids that are not
        // found are simply absent from the map, and no rejection happens here.
        final Iterable<QuotationPosition> quotationPositions = this.stagePositionHandler.byIds(referencePositionIds);

        existingPositionsById = Streams.stream(quotationPositions)
          .collect(
            ImmutableMap.toImmutableMap(
              QuotationPosition::getId,
              item -> item
            )
          );

      }

      final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets =
        this.positionUpdateBuckets(existingPositionsById, positions);

      // Quantity changes are checked against the merged stage and all stages of the entity before
      // the positions are merged into the stage.
      this.validateChangeInQuantityFailing(stageMerged, positionUpdateBuckets, stages);

      final QStagePositionsUpdateBucket stagePositionsUpdateBucket = QStagePositionsUpdateBucket.of(
        stageMerged,
        positionUpdateBuckets
      );

      final MergedBucket<QuotationPosition> stagePositionMergedBucket = this.mapper.mergePositions(stagePositionsUpdateBucket);
      positionMergeBuckets.add(stagePositionMergedBucket);

      // Totals are recalculated only after the positions are merged, so the calculation sees the
      // final position set.
      this.stageCalculators.standard().calculateAndApply(stageMerged);

      final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates = this.boilerPlateHandler.byKeysAsMap(
        ImmutableSet.copyOf(EBoilerPlateKey.values())
      );

      this.validateOrInitCoverLetter(stageMerged, primaryStage, boilerPlates);
    }

    // Base validation runs for every stage type, inquiries included, and only after all merging is
    // done.
    this.validators.stageValidation(stageUpdateBucket).validBase().validate();

    // The alias is left unchanged for a temporary inquiry and for a stage whose alias was changed
    // by hand. Otherwise it follows the newly set Q number.
    final boolean isInquiry = stageMerged.getStageType() == EQStageType.INQUIRY && stageMerged.getStageState() == EQStageState.TEMPORARY;

    this.validateQNumber(stageMerged)
      .ifPresent(item -> {
        stageMerged.setQNumber(item);
        if (!isInquiry && Boolean.TRUE != stageMerged.getAliasChanged()) {
          stageMerged.setAlias(item);
        }
      })
    ;

    // Everything from here on works on the instance that updateAndEmitChangeMessage returns, not
    // on stageMerged.
    final Quotation stageUpdated = this.updateAndEmitChangeMessage(stageMerged);

    this.historyItemRoute.persistChanges(stageHistorySnapShotInit, stageUpdated);

    // The second snapshot is taken after history persistence. It is the "after" state for the
    // position and stage comparisons below.
    final StageHistorySnapShot stageHistorySnapShotPost = this.historyItemRoute.snapShot(stageUpdated);

    mapQEntityRemarks(updateRequest, stageUpdated);

    final QEntity entityRefreshed = this.refreshQEntity(stageUpdated);

    final Map<Long, Map<EStageHistoryField, Object>> positionsState1 = stageHistorySnapShotInit.getPositionsState();
    final Map<Long, Map<EStageHistoryField, Object>> positionsState2 = stageHistorySnapShotPost.getPositionsState();

    final Iterable<Long> unequalPositionIds = this.unequal(positionsState1, positionsState2);

    final Iterable<Long> addedPositionIds = Sets.difference(positionsState2.keySet(), positionsState1.keySet());
    // Ids present after the update but not before are added positions, and ids present only before
    // are removed ones. Both sets come from the two snapshots, so each position is classified by
    // id alone.
    final Iterable<Long> removedPositionIds = Sets.difference(positionsState1.keySet(), positionsState2.keySet());

    final Iterable<QuotationPosition> positionsAdded = this.stagePositionHandler.byIds(addedPositionIds);
    final Iterable<QuotationPosition> positionsRemoved = this.stagePositionHandler.byIds(removedPositionIds);

    // One timestamp is shared by every propagation created in this call, grouping them as a single
    // batch.
    final Long batch = System.currentTimeMillis();

    final Set<Quotation> allAffectedStages = Sets.newHashSet();

    final EQStageType stageType = stageUpdated.getStageType();

    // A cost estimate always propagates, even when no position changed.
    if (!Iterables.isEmpty(positionsAdded) || !Iterables.isEmpty(removedPositionIds) ||
      !Iterables.isEmpty(unequalPositionIds) || EQStageType.COMMISSION__COST_ESTIMATE == stageType) {

      final Set<QuotationPosition> quotationPositions = stageUpdated.getQuotationPositions();
      final Map<Long, QuotationPosition> positionsById =
        quotationPositions
          .stream()
          .collect(
            Collectors.toMap(QuotationPosition::getId, item -> item)
          );
      // Only changed ids that are still present on the updated stage are resolved to positions.
      // Removed ids map to null and are filtered out.
      final ImmutableSet<QuotationPosition> positionsUpdated = Streams.stream(unequalPositionIds)
        .map(positionsById::get)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());

      if (EQStageType.COMMISSION__COST_ESTIMATE == stageType) {
        // A cost estimate propagates only to the stage returned by costUnitsForCostEstimate, if
        // there is one, and it passes the added positions along as well.
        this.stageHandler.costUnitsForCostEstimate(stageUpdated).ifPresent(allAffectedStages::add);

        for (final Quotation affectedStage : allAffectedStages) {
          this.createStagePropagation(stageUpdated, affectedStage, batch, positionsAdded, positionsUpdated, positionsRemoved);
        }
      } else {
        // Other stages propagate to stages whose reference positions point at updated or removed
        // positions. Added positions are never passed on in this case.
        allAffectedStages.addAll(
          this.stageHandler.allWithReferencePositionForStagePropagation(entityRefreshed, positionsUpdated)
        );
        allAffectedStages.addAll(
          this.stageHandler.allWithReferencePositionForStagePropagation(entityRefreshed, positionsRemoved)
        );
        for (final Quotation affectedStage : allAffectedStages) {
          this.createStagePropagation(stageUpdated, affectedStage, batch, ImmutableList.of(), positionsUpdated, positionsRemoved);
        }
      }
    }

    // A change of stage-level fields is propagated only when the updated stage's type is a
    // propagation sender.
    if (Iterables.contains(EQStageType.STAGE_PROPAGATION_SENDERS, stageType)) {

      final Map<EStageHistoryField, Object> stageState1 = stageHistorySnapShotInit.getStageState();
      final Map<EStageHistoryField, Object> stageState2 = stageHistorySnapShotPost.getStageState();

      final Iterable<StageSnapShotDifference> differencesBetweenStates = this.stageHistoryPreparer.snapShotDifferences(
        stageState1,
        stageState2
      );

      final boolean changesFound = !Iterables.isEmpty(differencesBetweenStates);

      if (changesFound) {

        // stages not yet propagated above only receive a propagation without position changes
        final Sets.SetView<Quotation> difference = Sets.difference(stages, allAffectedStages);

        final ImmutableSet<Quotation> headStages =
          difference
            .stream()
            .filter(item -> Iterables.contains(EQStageType.STAGE_PROPAGATION_RECIPIENTS, item.getStageType()))
            .collect(ImmutableSet.toImmutableSet());

        for (final Quotation headStage : headStages) {
          // These propagations carry empty position lists and only signal the stage-level change.
          this.createStagePropagation(stageUpdated, headStage, batch, ImmutableList.of(), ImmutableList.of(), ImmutableList.of());
        }
      }

    }

    // The response is built from the persisted stage, not from the merged instance.
    return this.mapper.mapToCommon(this.stageBucket(stageUpdated));
  }

}

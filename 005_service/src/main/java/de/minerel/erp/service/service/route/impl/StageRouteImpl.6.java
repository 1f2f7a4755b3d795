package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.request.quotation.StageVersionUpdateRequest;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.StageMergeResult;
import de.minerel.erp.service.model.internal.StageVersionResult;
import de.minerel.erp.service.model.internal.eventbus.EntityChangeMessage;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.StageNotifyBucket;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.ImmutableSet.copyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static de.lanneria.common.helper.DateTimeHelper.now;
import static de.lanneria.common.helper.DateTimeHelper.today;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.TEMPORARY;
import static java.lang.Boolean.FALSE;
import static java.util.stream.Collectors.toMap;

@Service
public class StageRouteImpl
        implements StageRoute, ApplicationListener<StageChangeMessage> {

    private final ApplicationEventPublisher applicationEventPublisher;
    private final ApplicationConfig applicationConfig;
    private final EntityFactory entityFactory;
    private final StageMapper mapper;
    private final StageHandler stageHandler;
    private final EntityHandler entityHandler;
    private final HistoryItemRoute historyItemRoute;
    private final UserHandler userHandler;
    private final MeasurementHandler measurementHandler;
    private final StageCalculators stageCalculators;

    @Transactional
    @Override
    @Nonnull
    public StageCommon createVersionByStageId(final long id,
                                              @NonNull final StageVersionUpdateRequest stageVersionUpdateRequest) {

        final var flagCrossVersionOrderValue = firstNonNull(stageVersionUpdateRequest.getFlagCrossVersionOrderValue(), FALSE);
        final var gracePeriod = firstNonNull(stageVersionUpdateRequest.getGracePeriodDate(), today());

        final Quotation stageCurrent = this.stageHandler.byIdFailing(id);
        final EQStageType stageTypeCurrent = stageCurrent.getStageType();

        final boolean versionPossible = Iterables.contains(EQStageType.VERSIONABLE, stageTypeCurrent);

        if (versionPossible) {
            final QEntity entity = stageCurrent.getQEntity();
            final Iterable<Quotation> all = firstNonNull(entity.getStages(), ImmutableSet.of());

            final Map<Long, Quotation> allById = Streams.stream(all).collect(toImmutableMap(Quotation::getId, item -> item));

            // The entity-wide maximum version is used for the main stage and every child, so all
            // copies made here share one version number, e.g. max 3 gives originals version 3 and
            // copies version 4.
            final Integer currentVersion = stageHandler.maxVersion(entity.getId()).orElse(0);

            final StageVersionResult stageVersionResult = createVersion(stageCurrent, currentVersion, gracePeriod, flagCrossVersionOrderValue);
            final Quotation stageVersioned = stageVersionResult.getStageVersioned();
            final Map<QuotationPosition, QuotationPosition> stageVersionedPositionMap = stageVersionResult.getPositionMap();
            // The original is saved and announced before the copy, so the frozen end date and
            // grace period are stored first.
            updateAndEmitChangeMessage(stageCurrent);

            final Quotation stageVersionedUpdated = stageHandler.update(stageVersioned);
            this.historyItemRoute.persistChanges(stageVersionedUpdated);
            this.refreshQEntity(stageVersionedUpdated);

            // Insertion-ordered maps keep the order in which children were versioned, so the later
            // parent assignment and bulk update run in that order.
            final Map<Quotation, Quotation> versionedStages = newLinkedHashMap();
            final Map<Quotation, StageVersionResult> versionedChildStage = newLinkedHashMap();

            // Duplicate ids are dropped by the set copy; ids that belong to no stage of this
            // entity are skipped in the loop below.
            final Set<Long> includeStageIds = copyOf(firstNonNull(stageVersionUpdateRequest.getIncludeStageIds(), ImmutableList.of()));

            for (final Long includeStageId : includeStageIds) {
                final Quotation childStage = allById.get(includeStageId);
                if (null == childStage) {
                    continue;
                }
                final StageVersionResult childStageVersionedResult = createVersion(childStage, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation childStageVersioned = childStageVersionedResult.getStageVersioned();
                final Map<QuotationPosition, QuotationPosition> childStageVersionedPositionMap = childStageVersionedResult.getPositionMap();

                // The merge map runs from original to copy; inverting it lets each copied position
                // find its source. toMap throws on duplicate keys, so two originals must never map
                // to the same copy.
                final Map<QuotationPosition, QuotationPosition> childStageVersionedPositionMapInversed = childStageVersionedPositionMap
                        .entrySet()
                        .stream()
                        .collect(toMap(Map.Entry::getValue, Map.Entry::getKey));

                final Set<QuotationPosition> versionedStagePositions = firstNonNull(childStageVersioned.getQuotationPositions(), ImmutableSet.of());
                for (final QuotationPosition versionedStagePosition : versionedStagePositions) {
                    // Every position of the versioned child comes from the merge, so the inverse
                    // map always finds its source; that source's reference position is then
                    // re-pointed at the matching copy in the versioned main stage.
                    final QuotationPosition quotationPosition = childStageVersionedPositionMapInversed.get(versionedStagePosition);
                    final QuotationPosition referencePosition = quotationPosition.getReferencePosition();
                    // If the child's reference points to a position outside the versioned main
                    // stage, or it has none, the lookup yields null and the versioned position
                    // loses its reference.
                    final QuotationPosition referencePositionNew = stageVersionedPositionMap.get(referencePosition);
                    versionedStagePosition.setReferencePosition(referencePositionNew);
                }

                childStageVersioned.setReference(childStage);
                // The value is the parent each versioned stage gets later; parents are set in one
                // pass after all copies exist.
                versionedStages.put(childStageVersioned, stageVersionedUpdated);
                versionedChildStage.put(childStage, childStageVersionedResult);
            }

            // Only active commission addenda of the current stage are versioned; others stay on
            // the old version.
            final Set<Quotation> childrenOfTypeAddendum = firstNonNull(stageCurrent.getChildren(), ImmutableSet.<Quotation>of())
                    .stream()
                    .filter(item -> item.getStageType() == EQStageType.COMMISSION__ADDENDUM)
                    .filter(item -> item.getStageState() == EQStageState.ACTIVE)
                    .collect(toImmutableSet());

            for (final Quotation addendum : childrenOfTypeAddendum) {
                final StageVersionResult addendumVersionResult = createVersion(addendum, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation addendumCurrent = addendumVersionResult.getStageOriginal();
                updateAndEmitChangeMessage(addendumCurrent);
                final Quotation addendumVersioned = addendumVersionResult.getStageVersioned();
                addendumVersioned.setReference(addendum);
                versionedStages.put(addendumVersioned, stageVersionedUpdated);
            }

            // This scans all stages of the entity, not only children of the current stage, so
            // every active cost unit addendum is carried into the new version.
            final Set<Quotation> childrenOfTypeCostUnitAddendum = Streams.stream(all)
                    .filter(item -> item.getStageType() == EQStageType.COST_UNIT__ADDENDUM)
                    .filter(item -> item.getStageState() == EQStageState.ACTIVE)
                    .collect(toImmutableSet());

            for (final Quotation addendum : childrenOfTypeCostUnitAddendum) {
                final Quotation supposedParentCostUnit = addendum.getParent();

                final Quotation newParent;
                final EQStageType newStageType;

                // A cost unit addendum stays a cost unit addendum only when its parent cost unit
                // was versioned in this call; otherwise it is moved under the new main version and
                // turned into a commission addendum.
                if (versionedChildStage.containsKey(supposedParentCostUnit)) {
                    newParent = versionedChildStage.get(supposedParentCostUnit).getStageVersioned();
                    newStageType = addendum.getStageType();
                } else {
                    newParent = stageVersioned;
                    newStageType = EQStageType.COMMISSION__ADDENDUM;
                }
                final StageVersionResult addendumVersionResult = createVersion(addendum, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation addendumCurrent = addendumVersionResult.getStageOriginal();
                updateAndEmitChangeMessage(addendumCurrent);
                final Quotation addendumVersioned = addendumVersionResult.getStageVersioned();
                addendumVersioned.setReference(addendum);
                addendumVersioned.setParent(newParent);
                addendumVersioned.setStageType(newStageType);
                versionedStages.put(addendumVersioned, newParent);
            }

            //NOTE: set correct parent
            versionedStages.forEach(Quotation::setParent);

            //NOTE: persist
            stageHandler.update(versionedStages.keySet());

            // The versioned main stage is saved again after its children, so its post-update
            // calculation sees the new children.
            final Quotation stageReUpdated = updateAndEmitChangeMessage(stageVersionedUpdated);
            return this.mapper.mapToCommon(this.stageBucket(stageReUpdated));

        } else {
            // Non-versionable stage types return the current stage unchanged.
            return this.mapper.mapToCommon(this.stageBucket(stageCurrent));
        }
    }

    /**
     * Copies a stage into a new TEMPORARY stage one version above currentVersion, and freezes the
     * original: its end date and grace period become gracePeriod. Returns the original, the copy
     * and a map from original to copied positions.
     */
    @Nonnull
    private StageVersionResult createVersion(@NonNull final Quotation stage,
                                             @NonNull final Integer currentVersion,
                                             @NonNull final LocalDate gracePeriod,
                                             @NonNull final Boolean flagCrossVersionOrderValue) {

        final EQStageType stageTypeNew = stage.getStageType();
        final EStageOrigin sourceOrigin = stage.getOrigin();
        final Quotation stageNew = this.entityFactory.stage();
        final StageMergeResult stageMergeResult = this.mapper.mergeInto(stage, stageNew, stageTypeNew, true, false);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Map<QuotationPosition, QuotationPosition> positionMap = stageMergeResult.getPositionMap();

        stageMerged.setQNumber(stage.getQNumber());
        stageMerged.setAlias(stage.getAlias());

        stageMerged.setStageType(stageTypeNew);
        stageMerged.setStageState(TEMPORARY);
        stageMerged.setProjectExecutionStartDate(today());
        stageMerged.setProjectExecutionEndDate(stage.getProjectExecutionEndDate());
        // The original is stamped with currentVersion, which can overwrite a different version it
        // held before.
        stage.setVersion(currentVersion);
        stage.setVersionSince(now());

        stageMerged.setVersion(1 + currentVersion);
        stageMerged.setVersionSince(now());

        stage.setFlagCrossVersionOrderValue(flagCrossVersionOrderValue);
        stageMerged.setFlagCrossVersionOrderValue(flagCrossVersionOrderValue);

        //NOTE: retain origin
        stageMerged.setOrigin(sourceOrigin);

        // Stages of origin QUANTE_V1 keep the quotation number from the merge; all others take the
        // QNumber.
        if (sourceOrigin != EStageOrigin.QUANTE_V1) {
            stageMerged.setQuotationNumber(stage.getQNumber());
        }

        stageMerged.setAddendumNumber(stage.getAddendumNumber());

        // freeze
        if (null == stage.getProjectExecutionStartDate()) {
            stage.setProjectExecutionStartDate(stage.getCommissionDate());
        }
        stage.setProjectExecutionEndDate(gracePeriod);
        stage.setGracePeriodDate(gracePeriod);

        // Totals are recalculated on the copy only; the original keeps its figures.
        stageCalculators.standard().calculateAndApply(stageMerged);

        return StageVersionResult.of(stage, stageMerged, positionMap);
    }

    /**
     * Resets a newly derived stage for its new type: it always becomes TEMPORARY under stageFrom,
     * and fields that must not carry over are cleared.
     */
    @Nonnull
    private Quotation postProcessMerge(@NonNull final Quotation stageFrom,
                                       @NonNull final Quotation stageCreated,
                                       @NonNull final EQStageType stageTypeNew) {

        final EQStageType stageTypeOld = stageFrom.getStageType();

        stageCreated.setStageType(stageTypeNew);
        stageCreated.setStageState(TEMPORARY);
        stageCreated.setStageStateSince(now());

        stageCreated.setParent(stageFrom);

        if (Iterables.contains(EQStageType.ADDENDUM_TYPES, stageTypeNew)) {
            stageCreated.setAddendumNumber(null);
            stageCreated.setOrderValue(null);
            stageCreated.setOrderValueEstimate(null);
            stageCreated.setBudgetAllowedOverdraftPercent(null);
            stageCreated.setBudgetAllowedOverdraftValue(null);
            stageCreated.setCommissionDate(null);
            stageCreated.setFlagMeasurementWithoutCommissionNumberAllowed(false);
            stageCreated.setQuotationSubmissionType(EQuotationSubmissionType.UNKNOWN);
            stageCreated.setGeneralDiscount(BigDecimal.ZERO);
            stageCreated.setSubmissionOfBidDate(null);
            stageCreated.setSubProject(null);
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setAddress(null);
            stageCreated.setAgentAddress(null);
            stageCreated.setAgentInvoiceAddress(null);
            stageCreated.setCustomerInvoiceAddress(null);
        }

        // Order values and discounts survive only when a cost estimate is turned into something
        // other than a cost estimate.
        if (EQStageType.COMMISSION__COST_ESTIMATE != stageTypeOld || EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            stageCreated.setOrderValue(null);
            stageCreated.setOrderValueEstimate(null);
            stageCreated.setBudgetAllowedOverdraftPercent(null);
            stageCreated.setBudgetAllowedOverdraftValue(null);
            stageCreated.setGeneralDiscount(BigDecimal.ZERO);
            stageCreated.setOtherDiscount(BigDecimal.ZERO);
        }

        if (EQStageType.COMMISSION__COST_UNIT == stageTypeNew) {
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setOrderNumbers(Sets.newHashSet());
        }

        if (EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            stageCreated.setSubmissionOfBidDate(null);
            stageCreated.setBindingPeriodDate(null);
            stageCreated.setCommissionDate(null);
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setStagePositionSortOption(EStagePositionSortOption.MANUAL);
            stageCreated.setQuotationSubmissionType(EQuotationSubmissionType.UNKNOWN);
            stageCreated.setFlagMeasurementWithoutCommissionNumberAllowed(false);
            stageCreated.setMaterialPercentageMin(applicationConfig.getStageMaterialPercentageMin());
            stageCreated.setMaterialPercentageStandard(applicationConfig.getStageMaterialPercentageStandard());
            stageCreated.setWagePercentageMin(applicationConfig.getStageWagePercentageMin());
            stageCreated.setWagePercentageStandard(applicationConfig.getStageWagePercentageStandard());
            stageCreated.setOrderDescriptionCustomer("");
            stageCreated.setOrderDescriptionInternal("");
            stageCreated.setOrderNumbers(Sets.newHashSet());
        }

        // The position grid lock is set from the new type alone, whatever the source held.
        final boolean lockedState = EQStageType.DEFAULT_LOCKED_STAGE_TYPE.contains(stageTypeNew);
        stageCreated.setFlagPositionGridLocked(lockedState);

        return stageCreated;
    }

    @Nonnull
    private Quotation updateAndEmitChangeMessage(@NonNull final Quotation stage) {
        Quotation stageUpdated = this.stageHandler.update(stage);
        this.stageCalculators.postUpdate().calculateAndApply(stageUpdated);
        this.stageHandler.update(stageUpdated);

        this.applicationEventPublisher.publishEvent(StageChangeMessage.of(this, stageUpdated));
        return stageUpdated;
    }

    @Nonnull
    private QEntity updateAndEmitChangeMessage(@NonNull final QEntity entity) {
        final QEntity entityupdated = this.entityHandler.update(entity);
        // The event carries the passed entity, not the instance returned by the update.
        this.applicationEventPublisher.publishEvent(EntityChangeMessage.of(this, entity));
        return entityupdated;
    }

    @Override
    public void onApplicationEvent(@NonNull final StageChangeMessage changeMessage) {
        final Quotation stage = changeMessage.getEntity();
        this.measurementHandler.markNotIndexed(stage.getId());
    }

    /**
     * Splits the requested notify users into new entries (null id) and existing entries (their
     * current id); existing notify users not in the request get no bucket.
     */
    @Nonnull
    private Iterable<StageNotifyBucket> stageNotifyBuckets(@NonNull final Quotation quotation,
                                                           @NonNull final StageUpdateRequest updateRequest) {

        // Null ids are dropped and duplicates collapse in the set.
        final Iterable<Long> notifyUserIDs = firstNonNull(updateRequest.getNotifyUserIds(), ImmutableList.of())
                .stream()
                .filter(Objects::nonNull)
                .collect(toImmutableSet());

        final Iterable<User> notifyUsers = this.userHandler.allByIds(notifyUserIDs);

        final Set<StageNotifyUser> existingStageNotifyUsers = firstNonNull(quotation.getStageNotifyUsers(), ImmutableSet.of());

        final Map<User, StageNotifyUser> existingNotifyUserByUser = MapsHelper.mapFirst(existingStageNotifyUsers, StageNotifyUser::getUser);
        final Set<User> existingNotifyUsers = existingNotifyUserByUser.keySet();

        final Sets.SetView<User> toBeAdded = Sets.difference(copyOf(notifyUsers), existingNotifyUsers);
        final Sets.SetView<User> toBeUpdated = Sets.intersection(copyOf(notifyUsers), existingNotifyUsers);

        final ImmutableList.Builder<StageNotifyBucket> bucketBuilder = ImmutableList.builder();

        for (final User user : toBeAdded) {
            bucketBuilder.add(StageNotifyBucket.of(null, quotation, user));
        }

        for (final User user : toBeUpdated) {
            final StageNotifyUser stageNotifyUser = existingNotifyUserByUser.get(user);
            bucketBuilder.add(StageNotifyBucket.of(stageNotifyUser.getId(), quotation, user));
        }

        return bucketBuilder.build();
    }

}

package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import de.minerel.erp.common.response.quotation.StagePropagationCommon;
import de.minerel.erp.common.response.quotation.StagePropagationListCommon;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.quotation.EStagePositionMergeOption;
import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStagePropagationItemType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagationItem;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.handler.StagePropagationHandler;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.mapper.StagePropagationMapper;
import de.minerel.erp.service.service.route.StagePropagationRoute;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.utils.Lists;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that applies stage propagations: it copies head values and added, updated and
 * removed positions from a source stage onto a target stage, then persists the target and
 * publishes a StageChangeMessage.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class StagePropagationRouteImpl implements StagePropagationRoute
{

    private final ApplicationEventPublisher applicationEventPublisher;

    private final EntityFactory entityFactory;

    private final StagePropagationHandler handler;

    private final StagePropagationMapper mapper;

    private final StageHandler stageHandler;

    private final StageCalculators stageCalculators;

    private final StagePositionMapper positionMapper;

    private final StagePositionHandler positionHandler;

    /**
     * Get Stage Propagation By Id
     *
     * @param id Stage Propagation Id
     * @return the Stage Propagation
     */
    @Override
    @Nonnull
    public StagePropagationCommon byId(@NonNull final Long id)
    {
        final StagePropagation stagePropagation = this.handler.byIdFailing(id);
        return this.mapper.mapToCommon(stagePropagation);
    }

    /**
     * Get the Propagations of the unfinished batches, or of the last batch if none is unfinished
     *
     * @param filterStageIds List of Stage Ids that the result should be filtered by
     * @param showProcessed  whether processed propagations are included
     * @return List of Stage Propagations
     */
    @Override
    @Nonnull
    public StagePropagationListCommon list(@NonNull final Iterable<Long> filterStageIds, final boolean showProcessed)
    {
        final Iterable<Long> unfinishedBatches = this.handler.unfinishedBatches(filterStageIds);

        final Iterable<Long> batchesToUse;

        if (Iterables.isEmpty(unfinishedBatches))
        {
            // get the last batch
            batchesToUse = this.handler.lastBatches(filterStageIds, 1);
        } else
        {
            batchesToUse = unfinishedBatches;
        }

        final Iterable<StagePropagation> stagePropagations;

        // The query is skipped only when no batch is found and processed entries are excluded.
        // With showProcessed set, the handler is called even with an empty batch list.
        if (Iterables.isEmpty(batchesToUse) && !showProcessed)
        {
            stagePropagations = ImmutableList.of();
        } else
        {
            stagePropagations = this.handler.list(filterStageIds, batchesToUse, showProcessed);
        }

        return this.mapper.mapToList(stagePropagations);
    }

    /**
     * Process the Stage Propagation if it is still unprocessed
     *
     * @param id Stage Propagation Id
     * @return the (processed) Stage Propagation
     */
    @Override
    @Nonnull
    @Transactional
    public StagePropagationCommon process(@NonNull final Long id)
    {
        final StagePropagation stagePropagation = this.handler.byIdFailing(id);

        // Only UNPROCESSED propagations are run. Any other state is mapped and returned unchanged,
        // so calling this twice does not apply the same changes twice.
        if (stagePropagation.getProcessingState() == EProcessingState.UNPROCESSED)
        {
            final StagePropagation stagePropagationProcessed = process(stagePropagation);
            return this.mapper.mapToCommon(stagePropagationProcessed);
        }

        return this.mapper.mapToCommon(stagePropagation);
    }

    /**
     * Processes only the first element returned by nextUnprocessed. The result is empty when
     * nothing is pending, so callers can loop until they get an empty result.
     */
    @Override
    @Nonnull
    @Transactional
    public Optional<StagePropagationCommon> processNext()
    {
        final Iterable<StagePropagation> stagePropagations = this.handler.nextUnprocessed();
        if (!Iterables.isEmpty(stagePropagations))
        {
            // Only this first propagation is handled per call. Any further unprocessed ones wait
            // for later calls.
            final StagePropagation stagePropagation = stagePropagations.iterator().next();
            final StagePropagation stagePropagationProcessed = process(stagePropagation);
            return Optional.of(this.mapper.mapToCommon(stagePropagationProcessed));
        }

        return Optional.empty();
    }

    /**
     * Every exception is logged here and rethrown, so a failure in one step reaches the caller
     * and the changes made to the loaded entities in this transaction are rolled back.
     */
    @Nonnull
    private StagePropagation process(@NonNull final StagePropagation stagePropagation)
    {
        try
        {
            // -- load
            final Quotation stageFrom = stagePropagation.getStageFrom();
            final Quotation stageTo = stagePropagation.getStageTo();

            // -- update items

            // propagate the finance head values of the source stage to the target stage
            propagateHeadToChildren(stageFrom, stageTo);

            // Both position sets are replaced with empty mutable sets when null, because the add
            // and remove steps modify getQuotationPositions() in place.
            if (stageFrom.getQuotationPositions() == null)
            {
                stageFrom.setQuotationPositions(Sets.newHashSet());
            }
            if (stageTo.getQuotationPositions() == null)
            {
                stageTo.setQuotationPositions(Sets.newHashSet());
            }

            final EQStageType stageTypeFrom = stageFrom.getStageType();
            final EQStageType stageTypeTo = stageTo.getStageType();

            final boolean propagateAmount;

            // amounts are only propagated from cost estimate to cost unit
            propagateAmount = stageTypeFrom == EQStageType.COMMISSION__COST_ESTIMATE &&
                    stageTypeTo == EQStageType.COMMISSION__COST_UNIT__CE;

            final Iterable<EStagePositionMergeOption> mergeOptions;

            if (propagateAmount)
            {
                mergeOptions = ImmutableSet.of();
            } else
            {
                mergeOptions = ImmutableSet.of(EStagePositionMergeOption.EXCLUDE_AMOUNT);
            }

            // -- propagate additional fields (cost estimate -> cost unit)

            if (
                    stageTypeFrom == EQStageType.COMMISSION__COST_ESTIMATE &&
                            stageTypeTo == EQStageType.COMMISSION__COST_UNIT__CE
            )
            {
                propagateHeadChangesToChildren(stageFrom, stageTo);
            }

            // -- merge items

            final List<StagePropagationItem> stagePropagationItems = MoreObjects.firstNonNull(
                    stagePropagation.getItems(),
                    ImmutableList.of()
            );

            // Items are grouped by type. They are then applied in the order ADD, UPDATE, REMOVE,
            // each group with a stage recalculation of its own. Items with a null position are
            // dropped, and duplicate positions collapse in the ImmutableSet.
            final ImmutableListMultimap<EStagePropagationItemType, StagePropagationItem> positionPropagationItemByType = Multimaps.index(
                    stagePropagationItems,
                    StagePropagationItem::getStagePropagationItemType
            );

            final ImmutableSet<QuotationPosition> positionsAdded = positionPropagationItemByType.get(EStagePropagationItemType.ADD).stream()
                    .map(StagePropagationItem::getPosition)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());

            final Iterable<QuotationPosition> addedPos = addPositionChangesToChildren(positionsAdded, stageTo, mergeOptions);

            final ImmutableSet<QuotationPosition> positionsUpdated = positionPropagationItemByType.get(EStagePropagationItemType.UPDATE).stream()
                    .map(StagePropagationItem::getPosition)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());

            final Iterable<QuotationPosition> updatedPositions = propagatePositionChangesToChildren(positionsUpdated, stageTo, mergeOptions);

            final ImmutableSet<QuotationPosition> positionsRemoved = positionPropagationItemByType.get(EStagePropagationItemType.REMOVE).stream()
                    .map(StagePropagationItem::getPosition)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());

            final Iterable<QuotationPosition> removedPositions = removePositionChangesToChildren(positionsRemoved, stageTo);

            // The state is set here and again before the update. Only the final handler.update
            // call persists the propagation, after the target stage has been saved and its event
            // published.
            stagePropagation.setProcessingState(EProcessingState.PROCESSED);

            // -- persist and emit change

            log.info("Stage Propagation - Added Positions: {}", addedPos);
            log.info("Stage Propagation - Updated Positions: {}", updatedPositions);
            log.info("Stage Propagation - Removed Positions: {}", removedPositions);
            // The target stage is saved and its change event is published before the propagation
            // is marked persisted. If the propagation update then throws, the catch logs the error
            // and rethrows it.
            updateAndEmitChangeMessage(stageTo);

            stagePropagation.setProcessingState(EProcessingState.PROCESSED);
            return this.handler.update(stagePropagation, false);
        } catch (final Exception ex)
        {
            log.error("Error Processing Stage Propagation: {}", stagePropagation, ex);
            // the exception is passed on to the caller
            throw new IllegalStateException("Error Processing Stage Propagation: " + stagePropagation.getId(), ex);
        }
    }

    /**
     * Copies finance and VAT head values. This runs for every propagation, whatever the stage
     * types.
     */
    private void propagateHeadToChildren(@NonNull final Quotation stageFrom, @NonNull final Quotation stageTo)
    {

        stageTo.setFinanceCashDiscount1(stageFrom.getFinanceCashDiscount1());
        stageTo.setFinanceCashDiscount2(stageFrom.getFinanceCashDiscount2());
        stageTo.setFinanceCashDiscountTime1(stageFrom.getFinanceCashDiscountTime1());
        stageTo.setFinanceCashDiscountTime2(stageFrom.getFinanceCashDiscountTime2());
        stageTo.setFinanceDefaultInvoiceType(stageFrom.getFinanceDefaultInvoiceType());
        stageTo.setFinanceFlagSubcontractor(stageFrom.getFinanceFlagSubcontractor());
        stageTo.setFinanceRoutingReferenceId(stageFrom.getFinanceRoutingReferenceId());
        stageTo.setFinanceTimeForPayment(stageFrom.getFinanceTimeForPayment());
        stageTo.setVatPercent(stageFrom.getVatPercent());
        stageTo.setPdfExtractType(stageFrom.getPdfExtractType());

        stageTo.setFinanceAccount(stageFrom.getFinanceAccount());
        stageTo.setFinanceTaxKey(stageFrom.getFinanceTaxKey());
        stageTo.setFinanceTaxKeyValue(stageFrom.getFinanceTaxKeyValue());
        stageTo.setFinanceDebtorAccountNumber(stageFrom.getFinanceDebtorAccountNumber());
    }

    /**
     * Copies discount, percentage, description and responsible-user values. It is called only for
     * cost estimate to cost unit propagations.
     */
    private void propagateHeadChangesToChildren(@NonNull final Quotation sourceStage, @NonNull final Quotation targetStage)
    {
        targetStage.setGeneralDiscount(sourceStage.getGeneralDiscount());
        targetStage.setFlagDiscountFeePositions(sourceStage.getFlagDiscountFeePositions());
        targetStage.setOrderValue(sourceStage.getOrderValue());
        targetStage.setWagePercentageMin(sourceStage.getWagePercentageMin());
        targetStage.setWagePercentageStandard(sourceStage.getWagePercentageStandard());
        targetStage.setMaterialPercentageMin(sourceStage.getMaterialPercentageMin());
        targetStage.setMaterialPercentageStandard(sourceStage.getMaterialPercentageStandard());
        targetStage.setWarrantySecurityRetentionPercent(sourceStage.getWarrantySecurityRetentionPercent());
        targetStage.setFulfillmentSecurityRetentionPercent(sourceStage.getFulfillmentSecurityRetentionPercent());
        targetStage.setSubProject(sourceStage.getSubProject());
        targetStage.setStagePositionSortOption(sourceStage.getStagePositionSortOption());
        targetStage.setFlagMeasurementWithoutCommissionNumberAllowed(sourceStage.getFlagMeasurementWithoutCommissionNumberAllowed());

        // description
        targetStage.setOrderDescriptionCustomer(sourceStage.getOrderDescriptionCustomer());
        targetStage.setOrderDescriptionInternal(sourceStage.getOrderDescriptionInternal());

        // responsible users
        if (targetStage.getStageResponsibleUsers() == null)
        {
            targetStage.setStageResponsibleUsers(Sets.newHashSet());
        }

        final Set<StageResponsibleUser> targetStageResponsibleUsers = targetStage.getStageResponsibleUsers();
        // Existing responsible users are unlinked from the target before the set is cleared, so
        // their back-reference no longer points to this stage.
        targetStageResponsibleUsers.forEach(item -> item.setQuotation(null));
        targetStageResponsibleUsers.clear();

        final Set<StageResponsibleUser> stageResponsibleUsersToAdd = Sets.newHashSet();

        final Set<StageResponsibleUser> existingStageResponsibleUsers = MoreObjects.firstNonNull(
                sourceStage.getStageResponsibleUsers(),
                ImmutableSet.of()
        );

        for (final StageResponsibleUser existingStageResponsibleUser : existingStageResponsibleUsers)
        {
            final User user = existingStageResponsibleUser.getUser();
            if (null != user)
            {
                // Each responsible user gets a new link entity that is bound to the same user.
                // Source entries with a null user are skipped.
                final StageResponsibleUser stageResponsibleUserNew = this.entityFactory.stageResponsibleUser(AuthenticationHelper.INTERNAL_AUTH);
                stageResponsibleUserNew.setUser(user);
                stageResponsibleUsersToAdd.add(stageResponsibleUserNew);
            }
        }

        stageResponsibleUsersToAdd.forEach(item -> item.setQuotation(targetStage));
        targetStageResponsibleUsers.addAll(stageResponsibleUsersToAdd);
    }

    /**
     * Merge Updated Source Positions Into The Referencing Target Positions
     *
     * @param sourcePositions Source Positions
     * @param targetStage     Stage
     * @param mergeOptions    Merge Options
     * @return the updated target positions
     */
    @Nonnull
    private Iterable<QuotationPosition> propagatePositionChangesToChildren(
            @NonNull final Iterable<QuotationPosition> sourcePositions,
            @NonNull final Quotation targetStage,
            @NonNull final Iterable<EStagePositionMergeOption> mergeOptions
    )
    {

        // only existing positions on the target are updated, no new positions are added here

        // todo: all positions of type jumbo child (as a reference to another stage) have to be created
        //  to ensure that the quantities of the original position on the first referenced stage is correct

        final List<QuotationPosition> updatedPositions = Lists.newArrayList();

        // -- propagate

        log.info(
                "calling: propagatePositionChangesToChildren with Pos Amount: {}, Target Stage Id: {}",
                Iterables.size(sourcePositions),
                targetStage.getId()
        );
        // iterate over all positions and find the corresponding position on the target

        if (!Iterables.isEmpty(sourcePositions))
        {
            // get all positions of the target that are connected to the source positions
            final List<QuotationPosition> allAffectedPositions = this.positionHandler.allByReferencePosition(
                    targetStage,
                    sourcePositions
            );
            // target positions grouped by their reference position (the source position)
            final ImmutableListMultimap<QuotationPosition, QuotationPosition> multimap = Multimaps.index(
                    allAffectedPositions,
                    QuotationPosition::getReferencePosition
            );

            // Targets that were CHANGE_IN_QUANTITY before the merge get that type back after
            // recalculation. Otherwise mergeInto and the calculator could overwrite it.
            final Set<QuotationPosition> changeInQuantityPositions = Sets.newHashSet();

            // merge the changes from source to target
            for (final QuotationPosition source : sourcePositions)
            {
                final EPositionType sourcePositionType = source.getPositionType();

                // An error on one source position is logged and skipped, so the other source
                // positions are still merged.
                try
                {
                    // positions from the target stage that need to be changed
                    // with contents from the source position
                    final Iterable<QuotationPosition> targets = multimap.get(source);

                    for (final QuotationPosition target : targets)
                    {
                        // todo: the target change quantity can be different to the
                        //  source change quantity so it must *NOT* get updated the same way

                        final EPositionType originalTargetPositionType = target.getPositionType();

                        final EQStageType targetStageType = targetStage.getStageType();

                        // On addendum-type target stages the amount is always excluded, whatever
                        // mergeOptions were passed in.
                        if (Iterables.contains(EQStageType.ADDENDUM_TYPES, targetStageType))
                        {
                            // target stage is of addendum type, the amount is not merged

                            this.positionMapper.mergeInto(
                                    source,
                                    target,
                                    targetStageType, ImmutableSet.of(EStagePositionMergeOption.EXCLUDE_AMOUNT)
                            );

                            if (EPositionType.CHANGE_IN_QUANTITY == originalTargetPositionType)
                            {
                                // keep the old position type for the target
                                changeInQuantityPositions.add(target);
                            }

                            updatedPositions.add(target);
                        } else
                        {
                            this.positionMapper.mergeInto(source, target, targetStageType, mergeOptions);

                            // Index maps are built for jumbo-child sub-positions, but no child
                            // changes are applied yet. Maps.uniqueIndex throws on a duplicate or
                            // null sub-position number, and the per-source catch then skips the
                            // rest of that source.
                            if (Iterables.contains(EPositionType.JUMBO_CHILD, sourcePositionType))
                            {
                                final QuotationPosition sourceParent = source.getParent();
                                final QuotationPosition targetParent = target.getParent();

                                final QuotationPosition sourceReferencePosition = source.getReferencePosition();
                                final QuotationPosition targetReferencePosition = target.getReferencePosition();

                                final Set<QuotationPosition> sourceChildren = MoreObjects.firstNonNull(
                                        source.getChildren(),
                                        ImmutableSet.of()
                                );

                                final Set<QuotationPosition> targetChildren = MoreObjects.firstNonNull(
                                        target.getChildren(),
                                        ImmutableSet.of()
                                );

                                final ImmutableMap<Integer, QuotationPosition> sourceChildrenById = Maps.uniqueIndex(
                                        sourceChildren,
                                        QuotationPosition::getSubPositionNumber
                                );

                                final ImmutableMap<Integer, QuotationPosition> targetChildrenById = Maps.uniqueIndex(
                                        targetChildren,
                                        QuotationPosition::getSubPositionNumber
                                );

                                // todo: propagate changes of the sourceChildren to the targetChildren list
                            }
                        }

                    }
                } catch (final Exception e)
                {
                    log.error("Error Propagating Source: {}, Reason: {}", source, e.getMessage(), e);
                }
            }

            // recalculate the positions

            try
            {
                // The calculation and the type restore come before the stage update, so the
                // restored CHANGE_IN_QUANTITY type is what gets persisted. If anything in this
                // block throws, it is logged and rethrown.
                this.stageCalculators.standard().calculateAndApply(targetStage);

                changeInQuantityPositions
                        .forEach(item -> {
                            // This runs after calculateAndApply on purpose, because the calculator
                            // must not see the restored type.
                            item.setPositionType(EPositionType.CHANGE_IN_QUANTITY);
                            item.setJumboPositionType(EPositionType.UNKNOWN);
                        });

                updateAndEmitChangeMessage(targetStage);

            } catch (final Exception e)
            {
                log.error("Error Applying Calculations Target ID: {}, Reason: {}", targetStage.getId(), e.getMessage(), e);
                throw new IllegalStateException("Error Applying Calculations Target ID: " + targetStage.getId(), e);
            }
        }

        return ImmutableList.copyOf(updatedPositions);
    }

    /**
     * Add Copies Of The Added Source Positions To Target
     *
     * @param sourcePositions Source Positions
     * @param stageTo         Stage
     * @param mergeOptions    Merge Options
     * @return the added target positions
     */
    @Nonnull
    private Iterable<QuotationPosition> addPositionChangesToChildren(
            @NonNull final Iterable<QuotationPosition> sourcePositions,
            @NonNull final Quotation stageTo,
            final Iterable<EStagePositionMergeOption> mergeOptions
    )
    {
        final List<QuotationPosition> addedPositions = Lists.newArrayList();

        if (!Iterables.isEmpty(sourcePositions))
        {
            // create a new position on the target stage for every source position

            final Set<QuotationPosition> changeInQuantityPositions = Sets.newHashSet();

            // used to link parent and child positions to one another
            final Map<QuotationPosition, QuotationPosition> sourceToTargetMap = Maps.newLinkedHashMap();

            final EQStageType stageType = stageTo.getStageType();

            for (final QuotationPosition sourcePosition : sourcePositions)
            {
                // The type is read from the source position. The new target copy inherits it
                // through mergeInto.
                final EPositionType originalTargetPositionType = sourcePosition.getPositionType();

                final QuotationPosition targetPosition = this.entityFactory.quotationPosition(AuthenticationHelper.INTERNAL_AUTH);
                this.positionMapper.mergeInto(sourcePosition, targetPosition, stageType, mergeOptions);

                // maintain a link to the reference position on the source stage
                targetPosition.setReferencePosition(sourcePosition);

                addedPositions.add(targetPosition);

                sourceToTargetMap.put(sourcePosition, targetPosition);

                if (EPositionType.CHANGE_IN_QUANTITY == originalTargetPositionType)
                {
                    // keep the old position type for the target
                    changeInQuantityPositions.add(targetPosition);
                }

                if (Iterables.contains(EPositionType.JUMBO_ANY, originalTargetPositionType))
                {
                    // todo: all jumbo positions have to be created on the stageTo if not already present
                }

                if (Iterables.contains(EPositionType.JUMBO_CHILD, originalTargetPositionType))
                {
                    // add the target parent to the new target position
                    final QuotationPosition sourceParent = sourcePosition.getParent();
                    // A parent is found here only if it was iterated before the child in this same
                    // batch. Otherwise the target's parent is resolved after this loop.
                    final QuotationPosition targetParent = sourceToTargetMap.get(sourceParent); // only found if the parent was processed before the child

                    targetPosition.setParent(targetParent);
                }
            }

            // link jumbo children whose parent comes later in the batch or already exists on the target
            sourceToTargetMap.forEach((source, target) -> {
                if (Iterables.contains(EPositionType.JUMBO_CHILD, source.getPositionType()) && null == target.getParent())
                {
                    target.setParent(findTargetParent(source.getParent(), sourceToTargetMap, stageTo));
                }
            });

            // add to target stage quotation
            addedPositions.forEach(item -> item.setQuotation(stageTo));

            // add the new positions to the stage
            stageTo.getQuotationPositions().addAll(addedPositions);

            // recalculate the positions

            this.stageCalculators.standard().calculateAndApply(stageTo);

            // todo: child positions of jumbo positions have to be added as well

            changeInQuantityPositions
                    .forEach(item -> {
                        item.setPositionType(EPositionType.CHANGE_IN_QUANTITY);
                        item.setJumboPositionType(EPositionType.UNKNOWN);
                    });
        }

        return ImmutableList.copyOf(addedPositions);
    }

    private static QuotationPosition findTargetParent(
            final QuotationPosition sourceParent,
            final Map<QuotationPosition, QuotationPosition> sourceToTargetMap,
            final Quotation stageTo
    )
    {
        final QuotationPosition targetParent = sourceToTargetMap.get(sourceParent);
        if (null != targetParent || null == sourceParent)
        {
            return targetParent;
        }
        return stageTo.getQuotationPositions().stream()
                .filter(item -> Objects.equals(sourceParent, item.getReferencePosition()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Remove Diff Removed From Target
     *
     * @param sourcePositions Source Positions
     * @param targetStage     Stage
     * @return the removed target positions
     */
    @Nonnull
    private Iterable<QuotationPosition> removePositionChangesToChildren(
            @NonNull final Iterable<QuotationPosition> sourcePositions,
            @NonNull final Quotation targetStage
    )
    {

        final List<QuotationPosition> positionsToRemove = Lists.newArrayList();

        if (!Iterables.isEmpty(sourcePositions))
        {
            // The stage set is modified later via remove, so it must be mutable. This holds after
            // the null check in process.
            final Set<QuotationPosition> allPositionsInStage = targetStage.getQuotationPositions();

            // The CHANGE_IN_QUANTITY positions are captured before recalculation, so their type
            // can be restored afterwards.
            final Set<QuotationPosition> changeInQuantityPositions = allPositionsInStage.stream()
                    .filter(item -> item.getPositionType() == EPositionType.CHANGE_IN_QUANTITY)
                    .collect(ImmutableSet.toImmutableSet());

            final Set<QuotationPosition> allPositionsInStageWithRef = allPositionsInStage.stream()
                    .filter(item -> null != item.getReferencePosition())
                    .collect(ImmutableSet.toImmutableSet());

            // Keyed by the reference position's id. If several target positions share a reference,
            // all of them are kept, so all of them are removed.
            final ImmutableListMultimap<Long, QuotationPosition> allPositionsInStageByReferenceId = Multimaps.index(
                    allPositionsInStageWithRef,
                    item -> item.getReferencePosition().getId()
            );

            // find equivalent positions

            for (final QuotationPosition sourcePosition : sourcePositions)
            {
                final Long sourceId = sourcePosition.getId();
                if (allPositionsInStageByReferenceId.containsKey(sourceId))
                {
                    positionsToRemove.addAll(allPositionsInStageByReferenceId.get(sourceId));
                }
            }

            // remove positions from stage

            positionsToRemove.forEach(item -> item.setQuotation(null));
            // Positions are unlinked from the stage before recalculation, so the calculator no
            // longer counts them.
            positionsToRemove.forEach(targetStage.getQuotationPositions()::remove);

            // todo: positions associated with the removed source positions (jumbo etc.) have to be removed as well

            // -- detach removed jumbo children from their parent

            positionsToRemove.forEach(item -> {
                // getParent() is dereferenced without a check, so a JUMBO_CHILD here is expected
                // to have a parent with a non-null children set.
                if (Iterables.contains(EPositionType.JUMBO_CHILD, item.getPositionType()))
                {
                    // remove this position without recalculating the parent
                    item.getParent().getChildren().remove(item);
                    item.setParent(null);
                }
            });

            this.stageCalculators.standard().calculateAndApply(targetStage);

            changeInQuantityPositions
                    .forEach(item -> {
                        item.setPositionType(EPositionType.CHANGE_IN_QUANTITY);
                        item.setJumboPositionType(EPositionType.UNKNOWN);
                    });
        }

        return ImmutableList.copyOf(positionsToRemove);
    }

    /**
     * Saves the stage through the stage handler and publishes the change event with the saved
     * instance rather than the one passed in.
     */
    @Nonnull
    private Quotation updateAndEmitChangeMessage(@NonNull final Quotation stage)
    {
        final Quotation stageUpdated = this.stageHandler.update(stage, false);
        this.applicationEventPublisher.publishEvent(StageChangeMessage.of(this, stageUpdated));

        return stageUpdated;
    }

}

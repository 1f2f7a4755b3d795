package de.minerel.erp.service.service.route.impl;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.quotation.QStageStateCommissionUpdateItem;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.internal.StageMergeResult;
import de.minerel.erp.service.model.internal.StageSwitchResult;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.quotation.StageResponsibleBucket;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;
import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.BoilerPlateHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.mapper.StageUserMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.service.QNumberService;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stage route of quotation
 */
@Service
@RequiredArgsConstructor
public class StageRouteImpl
        implements StageRoute, ApplicationListener<StageChangeMessage> {
    private final EntityFactory            entityFactory;
    private final StageMapper              mapper;
    private final StageUserMapper          stageUserMapper;
    private final StageHandler             stageHandler;
    private final HistoryItemRoute         historyItemRoute;
    private final BoilerPlateHandler       boilerPlateHandler;
    private final ContactPersonHandler     contactPersonHandler;
    private final QNumberService           qNumberService;
    private final StageCalculators         stageCalculators;

    /** Handle the provided [orderNumber], making sure that it is only ever persisted once per stage */
    private void handleOrderNumber(@org.checkerframework.checker.nullness.qual.NonNull final Quotation stage, final String orderNumber) {
        // Lazily create the set so the add below has a mutable collection to write into.
        if (null == stage.getOrderNumbers()) {
            stage.setOrderNumbers(Sets.newHashSet());
        }
        /* Get all existing order numbers */
        final ImmutableSet<String> existingOrderNumbers = stage.getOrderNumbers().stream().map(StageOrderNumber::getOrderNumber).map(StringUtils::lowerCase)
                .filter(StringUtils::isNotBlank).collect(ImmutableSet.toImmutableSet());
        /* Make sure we do not duplicate */
        if (!existingOrderNumbers.contains(StringUtils.lowerCase(orderNumber))) {
            final StageOrderNumber stageOrderNumber = entityFactory.stageOrderNumber();
            stageOrderNumber.setQuotation(stage);
            stageOrderNumber.setOrderNumber(orderNumber);
            stage.getOrderNumbers().add(stageOrderNumber);
        }
    }

    /** Apply the commission data from the update request, if present */
    @Nonnull
    private Quotation applyCommissionCERequestData(@NonNull final StageStateUpdateRequest updateRequest, @NonNull final Quotation stage) {
        /* Update of commission begins here */
        final QStageStateCommissionUpdateItem commissionUpdateItem = updateRequest.getCommission();
        if (null != commissionUpdateItem) {
            final LocalDate commissionDate = commissionUpdateItem.getCommissionDate();
            // Text fields are trimmed and null becomes the empty string; dates, value and ids are
            // taken unchanged, including null.
            final String orderDescriptionCustomer = StringUtils.trimToEmpty(commissionUpdateItem.getOrderDescriptionCustomer());
            final String orderNumber = StringUtils.trimToEmpty(commissionUpdateItem.getOrderNumber());
            final BigDecimal orderValue = commissionUpdateItem.getOrderValue();
            final LocalDate projectExecutionEndDate = commissionUpdateItem.getProjectExecutionEndDate();
            final Long contactPersonId = commissionUpdateItem.getContactPersonId();
            // A missing id list is treated as empty, which leaves the stage with no responsible
            // users after the merge.
            final List<Long> responsibleUserIds = MoreObjects.firstNonNull(commissionUpdateItem.getResponsibleUserIds(), ImmutableList.of());
            // The state timestamp is refreshed even though the state itself is not changed here.
            stage.setStageStateSince(DateTimeHelper.now());
            stage.setCommissionDate(commissionDate);
            stage.setProjectExecutionEndDate(projectExecutionEndDate);
            stage.setOrderValue(orderValue);
            stage.setOrderDescriptionCustomer(orderDescriptionCustomer);
            /** Handle the [orderNumber], making sure that it is only ever persisted once per stage */
            handleOrderNumber(stage, orderNumber);
            /* Detach the current responsible users before they are replaced */
            Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.<StageResponsibleUser>of());
            // Clear the back-reference on each user before emptying the collection, so the removed
            // entries no longer point at this stage.
            for (StageResponsibleUser stageResponsibleUser : stageResponsibleUsers) {
                stageResponsibleUser.setQuotation(null);
            }
            // This reads the collection again rather than the null-safe copy above, so it requires
            // the stage to already hold a non-null responsible-user set.
            stage.getStageResponsibleUsers().clear();
            final Iterable<StageResponsibleBucket> qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);
            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);
            // A null id clears the contact person; a given id that does not resolve fails through
            // the handler instead of silently clearing it.
            final ContactPerson contactPerson = null != contactPersonId
                    ? contactPersonHandler.byIdFailing(contactPersonId)
                    : null;
            stage.setContactPerson(contactPerson);
        }
        return stage;
    }

    @Nonnull
    private StageSwitchResult switchStateWithCopy(@NonNull final Quotation stageCurrent, @NonNull final EQStageState currentStageState,
            @NonNull final EQStageType stageTypeNew, @NonNull final EQStageState newStateState) {
        /* Switch state of current stage, then copy it */
        switchStateWithoutCopy(stageCurrent, currentStageState);
        /* Is this a regular merge, or a merge where the addendum number must be reset? */
        final boolean resetAddendumNumber = EQStageType.COMMISSION__ADDENDUM == stageTypeNew
                || EQStageType.COST_UNIT__ADDENDUM == stageTypeNew;
        final Quotation stageNew = entityFactory.stage();
        // The new stage inherits the current origin when one is set, otherwise it keeps the
        // default from the factory.
        final EStageOrigin supposedOrigin = MoreObjects.firstNonNull(stageCurrent.getOrigin(), stageNew.getOrigin());
        stageNew.setOrigin(supposedOrigin);
        // Positions are always copied here, and the returned map relates each source position to
        // its copy.
        final StageMergeResult stageMergeResult = mapper.mergeInto(stageCurrent, stageNew, stageTypeNew, true, resetAddendumNumber);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Map<QuotationPosition, QuotationPosition> positionMap = stageMergeResult.getPositionMap();
        stageMerged.setStageType(stageTypeNew);
        /* Switch state of new stage and return that */
        switchStateWithoutCopy(stageMerged, newStateState);
        // Totals are computed on stageNew; this relies on the merge result being that same
        // instance, as the returned result also uses stageNew.
        stageCalculators.standard().calculateAndApply(stageNew);
        return StageSwitchResult.of(stageCurrent, stageNew, positionMap);
    }

    @Nonnull
    private Quotation switchStateWithoutCopy(@NonNull final Quotation stage, @NonNull final EQStageState newStateState) {
        stage.setStageState(newStateState);
        stage.setStageStateSince(DateTimeHelper.now());
        return stage;
    }

    /**
     * Flag the stage for ER2 export
     *
     * @param stage
     *         stage to flag
     *
     * @return stage flagged for export to ER2
     */
    @Nonnull
    private Quotation dirtyER2(@NonNull final Quotation stage) {
        // Resetting state, path and timestamp together marks the stage as not yet exported, so it
        // is picked up by the next ER2 export.
        stage.setEr2ExportState(EER2ExportState.NOT_EXPORTED);
        stage.setEr2ExportedToPath("");
        stage.setEr2ExportedOn(null);
        return stage;
    }

    @Nonnull
    private Optional<String> validateQNumber(@NonNull final Quotation stage) {
        final EQStageType stageType = stage.getStageType();
        final EQStageState stageState = stage.getStageState();
        final String stageNumberString = stage.getQNumber();
        // A number is only proposed when the stage has none; an existing number is never replaced
        // and yields empty.
        if (StringUtils.isBlank(stageNumberString)) {
            /* Depending on the type of the stage, make sure that a new Q-number is assigned */
            final boolean isInquiryTemporary = stageType == EQStageType.INQUIRY && stageState == EQStageState.TEMPORARY;
            final boolean isInquiryActive = stageType == EQStageType.INQUIRY && stageState == EQStageState.ACTIVE;
            final boolean isCalculationTemporary = stageType == EQStageType.CALCULATION && stageState == EQStageState.TEMPORARY;
            final boolean isQuotation = stageType == EQStageType.QUOTATION;
            final boolean commission = stageType == EQStageType.COMMISSION;
            final boolean addendum = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);
            final boolean costUnit = Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType);
            final boolean costEstimate = stageType == EQStageType.COMMISSION__COST_ESTIMATE;
            // Inquiries reuse the number of their QEntity unchanged, while the later stage types
            // below draw the next number for their type.
            if (isInquiryTemporary || isInquiryActive) {
                final QEntity qEntity = stage.getQEntity();
                final String qNumberString = qEntity.getQNumber();
                return Optional.of(qNumberString);
            } else if (isCalculationTemporary || isQuotation || costUnit || addendum || commission || costEstimate) {
                final QEntity qEntity = stage.getQEntity();
                final String qNumberString = qEntity.getQNumber();
                final StageNumber stageNumber = qNumberService.determineNextQNumber(qNumberString, stageType);
                final String entityNumber = QNumberService.format(stageNumber);
                return Optional.of(entityNumber);
            }
        }
        // Empty also covers types and states not listed above, such as a calculation that is no
        // longer temporary.
        return Optional.empty();
    }

    /**
     * Create new stage of the type [newStageCandidate] based off the previous [stageCurrent]
     *
     * Will:<ul> <li>Update {@link de.minerel.erp.service.model.jpa.quotation.QEntity}</li> <li>Assign new Q-Number if required</li> </ul>
     *
     * @param id
     *         ID of the stage to use as base for further processing
     * @param newStageCandidate
     *         the translation of {@link EQStageType}
     * @param flagCopyPositions
     *         if true; all applicable sub-positions of [stageCurrent] will be copied
     *
     * @return newly persisted {@link StageCommon}
     */
    @Override
    @Transactional
    @Nonnull
    public StageCommon createStageByStageId(final long id, @NonNull final String newStageCandidate, final boolean flagCopyPositions) {
        final Quotation stageCurrent = stageHandler.byIdFailing(id);
        final QEntity entity = stageCurrent.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();
        final EQStageType stageTypeOld = stageCurrent.getStageType();
        // Unknown candidate strings map to UNKNOWN rather than failing, which normally differs
        // from the old type and so counts as a switch.
        final EQStageType stageTypeNew = EQStageType.lookup(newStageCandidate, EQStageType.UNKNOWN);
        /* Check if we need to and are able to proceed */
        final boolean stageSwitch = stageTypeOld != stageTypeNew;
        final boolean stageCopy = EQStageType.STAGE_COPY_ALLOWED_TYPES.contains(stageTypeOld);
        // Positions are copied only when the caller asks and the old type permits it.
        final boolean stageCopyPositions = flagCopyPositions && EQStageType.STAGE_COPY_POSITION_TYPES.contains(stageTypeOld);
        /* Is this a regular merge, or a merge where the addendum number must be reset? */
        final boolean resetAddendumNumber = EQStageType.COMMISSION__ADDENDUM == stageTypeNew
                || EQStageType.COST_UNIT__ADDENDUM == stageTypeNew;
        /* Skip further processing if we do not need to create or switch a new stage */
        if (!stageSwitch && !stageCopy) {
            return mapper.mapToCommon(stageBucket(stageCurrent));
        }
        /* Create and post-process the stage */
        final Quotation createdStage = createStage(stageCurrent, stageTypeNew, stageCopyPositions, resetAddendumNumber);
        validateQNumber(createdStage).ifPresent((item) -> {
            createdStage.setQNumber(item);
            // The Boolean.TRUE identity test also treats a null flag as not changed, so the alias
            // follows the newly assigned number unless a user explicitly changed it.
            if (Boolean.TRUE != createdStage.getAliasChanged()) {
                createdStage.setAlias(item);
            }
            final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates =
                    boilerPlateHandler.byKeysAsMap(ImmutableSet.copyOf(EBoilerPlateKey.values()));
            // Boiler plates are loaded only when a number was assigned, so the cover letter is set
            // up only for stages that got a fresh number.
            validateOrInitCoverLetter(createdStage, primaryStage, boilerPlates);
        });
        // Runs after the Q-number step, so the quotation number can be derived from the final
        // number.
        StageHelper.ensureQuotationNumber(createdStage);
        // Persisting comes before history, QEntity refresh and folder creation, which all work on
        // the saved instance.
        final Quotation createdStageUpdated = updateAndEmitChangeMessage(createdStage);
        historyItemRoute.persistChanges(createdStageUpdated);
        refreshQEntity(createdStageUpdated);
        createCostUnitFolder(createdStageUpdated);
        if (EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            /* KLUDGE Assure that the next stage is a cost unit stage of a cost estimate */
            final Quotation createdSecondaryStage = createStage(createdStageUpdated, EQStageType.COMMISSION__COST_UNIT__CE, false, false);
            // State is set directly rather than through the switch helper; the timestamp is set
            // alongside by hand.
            createdSecondaryStage.setStageState(EQStageState.DESIGNATED_COST_UNIT);
            createdSecondaryStage.setStageStateSince(DateTimeHelper.now());
            createdSecondaryStage.setQNumber(createdStageUpdated.getQNumber());
            createdSecondaryStage.setAlias(createdStageUpdated.getAlias());
            createdSecondaryStage.setAliasChanged(createdStageUpdated.getAliasChanged());
            createdSecondaryStage.setQuotationNumber(createdStageUpdated.getQuotationNumber());
            final Quotation createdSecondaryStageUpdated = updateAndEmitChangeMessage(createdSecondaryStage);
            historyItemRoute.persistChanges(createdSecondaryStageUpdated);
        }
        return mapper.mapToCommon(stageBucket(createdStageUpdated));
    }

    @Nonnull
    private Quotation createStage(@NonNull final Quotation stageCurrent, @NonNull final EQStageType stageTypeNew, final boolean stageCopyPositions,
            final boolean resetAddendumNumber) {
        final Quotation stageNew = entityFactory.stage();
        final StageMergeResult stageMergeResult = mapper.mergeInto(stageCurrent, stageNew, stageTypeNew, stageCopyPositions, resetAddendumNumber);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Quotation stagePostProcessed = postProcessMerge(stageCurrent, stageMerged, stageTypeNew);
        // Totals are recalculated after post-processing so they reflect the merged positions and
        // the new type.
        stageCalculators.standard().calculateAndApply(stagePostProcessed);
        return stagePostProcessed;
    }

    /**
     * Returns a {@link StageListCommon} containing [a] all strengthened version(s) and [b] addendums of the stage identified
     * by [stageId]
     *
     * @param stageId
     *         id of the stage to find
     *
     * @return a response containing all stages that can be numbered by version-addon, i.e. in human readable form V25.1,
     * V25.2, etc.
     */
    @Override
    @Transactional(readOnly = true)
    public StageListCommon versionStagesByStageId(@NonNull final Long stageId) {
        final Quotation stage = stageHandler.byIdFailing(stageId);
        // A stage without children gives an empty list; only versionable types in versionable
        // states are kept, which leaves archived children out.
        final Set<Quotation> children = MoreObjects.firstNonNull(stage.getChildren(), ImmutableSet.<Quotation>of()).stream()
                .filter(item -> Iterables.contains(EQStageType.VERSIONABLE_CHILDS, item.getStageType()))
                        /* Do not include archived childs */
                .filter(item -> Iterables.contains(EQStageState.VERSIONABLE_CHILD_STATES, item.getStageState()))
                .collect(ImmutableSet.toImmutableSet());
        return mapper.mapToList(children, false);
    }

}

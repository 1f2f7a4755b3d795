/*
 * Assigns measurement numbers, records state changes, works out which states the current user may
 * switch a measurement to, and moves a measurement with its positions into another stage. Numbers
 * come from a sequence repository and are checked against existing measurements before use. State
 * selection combines the privilege, follow-up, B2B and accounting tables held on EMeasurementState
 * with the user's privileges from UserService; a private helper then picks the previous and next
 * state from the resulting set. Moving rewires the measurement, each position and the release
 * order to the target stage, then recalculates the measurement with the standard calculator.
 */
package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.request.MeasurementNumberNotFetchedException;
import de.minerel.erp.service.model.internal.MeasurementMoveBucket;
import de.minerel.erp.service.model.internal.measurement.AvailableMeasurementStates;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.repository.MeasurementRepository;
import de.minerel.erp.service.service.calculator.measurement.MeasurementCalculators;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.mapper.MeasurementPositionMapper;
import de.minerel.erp.service.service.security.UserService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Service for measurement numbers, measurement state transitions and moving measurements between stages
 *
 */
@SuppressWarnings("ALL")
@Service
public class MeasurementService {

    /**
     * Upper bound on sequence draws per call to determineNextMeasurementNumber, and the count
     * passed into the failure message.
     */
    public static final Integer MAX_TRIES = 10;
    public final EntityFactory entityFactory;
    public final MeasurementPositionMapper measurementPositionMapper;
    public final MeasurementCalculators measurementCalculators;
    public final MeasurementRepository measurementRepository;
    public final SequenceNumberRepository sequenceNumberRepository;
    public final UserService userService;

    public MeasurementService(final EntityFactory entityFactory,
                              final MeasurementPositionMapper measurementPositionMapper,
                              final MeasurementCalculators measurementCalculators,
                              final MeasurementRepository measurementRepository,
                              final SequenceNumberRepository sequenceNumberRepository,
                              final UserService userService) {
        this.entityFactory = entityFactory;
        this.measurementPositionMapper = measurementPositionMapper;
        this.measurementCalculators = measurementCalculators;
        this.measurementRepository = measurementRepository;
        this.sequenceNumberRepository = sequenceNumberRepository;
        this.userService = userService;
    }

    /**
     * Draws numbers from the sequence until one is not yet used by a measurement and returns it as
     * a decimal string. A null draw still uses up a try but is not recorded; a non-null draw that
     * is taken is recorded and the loop draws again. Example: draws 1041 and 1042 already exist
     * and 1043 is free, so "1043" is returned after three tries. After ten tries without a free
     * number it throws, with all recorded draws in the message.
     */
    @Nonnull
    public String determineNextMeasurementNumber() {
        // Collects every non-null draw so the exception can report which numbers were tried.
        final ImmutableList.Builder<Integer> triesBuilder = ImmutableList.builder();
        for (int i = 0 ; i < MAX_TRIES ; i++) {
            final Integer measurementNumber = sequenceNumberRepository.nextMeasurementNumber();
            if (null != measurementNumber) {
                triesBuilder.add(measurementNumber);
                final String measurementNumberAsString = Integer.toString(measurementNumber);
                final Optional<Measurement> measurementCandidate = measurementRepository
                        .findByMeasurementNumber(measurementNumberAsString);
                // number is free when no measurement uses it yet
                if (measurementCandidate.isEmpty()) {
                    return measurementNumberAsString;
                }
            }
        }
        // Reached only when every try failed; the list is empty if every draw returned null.
        final Iterable<Integer> tries = triesBuilder.build();
        final Message message = MeasurementNumberNotFetchedException.message(tries, MAX_TRIES);
        throw MeasurementNumberNotFetchedException.of("Could not acquire the next MeasurementNumber, check details", message);
    }

    /**
     * Creates a new state entry stamped with the current time and the given reason and makes it
     * the measurement's current state. Earlier entries stay in the state set, so the set works as
     * a history; the same measurement instance is returned.
     */
    @Nonnull
    public Measurement switchMeasurementState(@NonNull final Measurement measurement,
                                              @NonNull final EMeasurementState eMeasurementState,
                                              @NonNull final EMeasurementStateReason reason) {
        final MeasurementState measurementState = entityFactory.measurementState();
        measurementState.setMeasurementState(eMeasurementState);
        measurementState.setMeasurementStateSince(DateTimeHelper.now());
        measurementState.setMeasurementStateReason(reason);
        // A measurement without a state set falls back to a fresh linked set, which keeps
        // insertion order.
        final Set<MeasurementState> measurementStates =
                MoreObjects.firstNonNull(measurement.getMeasurementStates(), Sets.newLinkedHashSet());
        measurementStates.add(measurementState);
        // Links both directions: the state points back to its measurement and the measurement
        // points to the new state.
        measurementState.setMeasurement(measurement);
        measurement.setMeasurementState(measurementState);
        return measurement;
    }

    /**
     * A state counts as editable only if it has an entry in the privilege table and the user holds
     * that privilege. B2B measurements in a blocking state are never editable, and states without
     * a table entry are not editable either.
     */
    private boolean currentStateIsEditable(final boolean b2b, @NonNull final EMeasurementState eMeasurementState) {
        if (b2b && EMeasurementState.B2B_BLOCKING_STATES.contains(eMeasurementState)) {
            return false;
        } else if (EMeasurementState.MEASUREMENT_STATE__PRIVILEGE.containsKey(eMeasurementState)) {
            final EPrivilege currentNeededPrivilege =
                    EMeasurementState.MEASUREMENT_STATE__PRIVILEGE.get(eMeasurementState);
            return userService.hasPrivilege(currentNeededPrivilege);
        } else {
            return false;
        }
    }

    /**
     * Works out which states the user may choose for this measurement, plus the previous and next
     * step. Accounting and deleted states offer nothing beyond the current state. Unrestricted
     * users get every state in the privilege table. Other users, if the current state is editable,
     * get each state whose privilege they hold together with its follow-ups, and the candidates
     * are then cut down to the reachable set. The current state is always included.
     */
    @Nonnull
    public AvailableMeasurementStates availableStates(@NonNull final Measurement measurement) {
        final Quotation quotation = measurement.getQuotation();
        final MeasurementState measurementState = measurement.getMeasurementState();
        final EMeasurementState eMeasurementState = measurementState.getMeasurementState();
        // A null B2B flag counts as not B2B.
        final boolean b2b = Objects.equals(Boolean.TRUE, quotation.getFlagB2B());
        final boolean isB2BBlockingState = EMeasurementState.B2B_BLOCKING_STATES.contains(eMeasurementState);
        final boolean isAccountingState = EMeasurementState.ACCOUNTING_STATES.contains(eMeasurementState);
        final boolean isDeletedState = EMeasurementState.DELETED == eMeasurementState;
        final boolean unrestricted = userService.hasPrivilege(EPrivilege.UNRESTRICTED);
        final boolean isCurrentStateEditable = currentStateIsEditable(b2b, eMeasurementState);
        // Only states with a privilege entry can ever be offered.
        final ImmutableSet<EMeasurementState> allReachableStates = EMeasurementState.MEASUREMENT_STATE__PRIVILEGE.keySet();
        // For B2B measurements, users without the unrestricted privilege lose the B2B states from
        // the reachable set; unrestricted users keep all of them.
        final Set<EMeasurementState> allReachableAvailableStates = b2b && !unrestricted
                ? ImmutableSet.copyOf(allReachableStates.stream().filter(item -> !EMeasurementState.B2B_STATES.contains(item)).iterator())
                : allReachableStates;
        // in b2b we are not allowed to reach all states
        final Set<EMeasurementState> availableMeasurementStatesCandidates = Sets.newHashSet();
        // end state, no choice
        if (!isAccountingState && !isDeletedState) {
            if (unrestricted) {
                availableMeasurementStatesCandidates.addAll(allReachableStates);
            } else if (isCurrentStateEditable && !(b2b && isB2BBlockingState)) {
                for (EMeasurementState availableState : allReachableAvailableStates) {
                    final EPrivilege neededPrivilege = EMeasurementState.MEASUREMENT_STATE__PRIVILEGE.get(availableState);
                    // Follow-up states are added without their own privilege check. Example: the
                    // user holds the privilege for state A and A's follow-ups include B, so B
                    // becomes a candidate without B's privilege, provided B survives the
                    // intersection with the reachable set below.
                    if (null != neededPrivilege && userService.hasPrivilege(neededPrivilege)) {
                        availableMeasurementStatesCandidates.add(availableState);
                        final Set<EMeasurementState> followUpStates = ImmutableSet.copyOf(EMeasurementState.FOLLOWUP_STATE.getOrDefault(availableState, ImmutableSet.of()));
                        availableMeasurementStatesCandidates.addAll(followUpStates);
                    }
                }
            }
        }
        // reachable and requested and available
        final ImmutableSet<EMeasurementState> allAvailableStates = ImmutableSet.copyOf(Sets.intersection(allReachableAvailableStates, availableMeasurementStatesCandidates));
        // always allow current state
        final ImmutableSet<EMeasurementState> allAvailableStates2 = ImmutableSet.<EMeasurementState>builder()
                .add(eMeasurementState)
                .addAll(allAvailableStates)
                .build();
        // Previous and next states come from the negative and positive follow-up tables and are
        // reported only when they lie in the final set; otherwise the result holds an empty
        // Optional.
        final Optional<EMeasurementState> previousState = nextState(EMeasurementState.NEGATIVE_FOLLOW_UP_STATE, eMeasurementState, allAvailableStates2);
        final Optional<EMeasurementState> nextState = nextState(EMeasurementState.POSITIVE_FOLLOW_UP_STATE, eMeasurementState, allAvailableStates2);
        return AvailableMeasurementStates.of(previousState, nextState, allAvailableStates2);
    }

    /**
     * Looks up the follow-up of the current state in the given table and returns it only if it is
     * in the allowed set; a missing entry or a disallowed follow-up gives an empty result.
     */
    @Nonnull
    private static Optional<EMeasurementState> nextState(@NonNull final Map<EMeasurementState, EMeasurementState> followUpStateMap,
                                                         @NonNull final EMeasurementState currentState,
                                                         @NonNull final ImmutableSet<EMeasurementState> allAvailableStates) {
        if (followUpStateMap.containsKey(currentState)) {
            final EMeasurementState followUpState = followUpStateMap.get(currentState);
            if (allAvailableStates.contains(followUpState)) {
                return Optional.of(followUpState);
            }
        }
        return Optional.empty();
    }

    /**
     * Moves a measurement from the source stage to the target stage described by the bucket,
     * remapping each position through the bucket's position map, and returns the same instance
     * after recalculation.
     */
    @Nonnull
    public Measurement move(@NonNull final MeasurementMoveBucket measurementMoveBucket) {
        final Measurement measurement = measurementMoveBucket.getMeasurement();
        final Quotation sourceStage = measurementMoveBucket.getSourceStage();
        final Quotation targetStage = measurementMoveBucket.getTargetStage();
        final Map<QuotationPosition, QuotationPosition> positionMap = measurementMoveBucket.getPositionMap();
        final String originalStageNumber = sourceStage.getQNumber();
        final String targetStageNumber = targetStage.getQNumber();
        // Stage numbers are compared ignoring case, and StringUtils treats two nulls as equal. A
        // move within the same stage number keeps the sheet number and the release order's PSS
        // reference; otherwise the sheet number becomes 0 and the reference is cleared.
        final boolean sameStageNumber = StringUtils.equalsIgnoreCase(originalStageNumber, targetStageNumber);
        measurement.setQuotation(targetStage);
        if (!sameStageNumber) {
            measurement.setSheetNumberValue(0L);
        }
        // A null position list is treated as empty.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        for (MeasurementPosition measurementPosition : measurementPositions) {
            measurementPosition.setQuotation(targetStage);
            final QuotationPosition stagePositionOld = measurementPosition.getQuotationPosition();
            // Positions are matched by their old quotation position; a position absent from the
            // map gets no counterpart.
            final QuotationPosition stagePositionNew = positionMap.get(stagePositionOld);
            if (null != stagePositionNew) {
                // When a counterpart exists, its data and its jumbo position are merged into the
                // measurement position; a missing jumbo position is passed as null.
                final Optional<QuotationPosition> jumboPositionCand = StageHelper.determineJumboPosition(stagePositionNew);
                measurementPositionMapper.mergeQuotationPositionIntoMeasurementPosition(measurementPosition, stagePositionNew, jumboPositionCand.orElse(null));
            } else {
                // no matching position in the target stage: clear stage references and jumbo position data
                measurementPosition.setQuotation(null);
                measurementPosition.setQuotationPosition(null);
                measurementPosition.setJumboQuotationPosition(null);
                measurementPosition.setJumboPositionUnit("");
                measurementPosition.setJumboPositionSurrogatePositionNumber("");
                measurementPosition.setJumboPositionPricePerUnit(BigDecimal.ZERO);
                measurementPosition.setJumboPositionShortText("");
            }
            // The release order update sits inside the position loop, so it runs once per position
            // with the same values and does not run at all when there are no positions.
            final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
            if (null != releaseOrder) {
                releaseOrder.setStage(targetStage);
                if (!sameStageNumber) {
                    releaseOrder.setPssReleaseOrder(null);
                }
            }
        }
        // Recalculation runs last so it works on the remapped positions and the target stage.
        measurementCalculators.standard().calculateAndApply(measurement);
        return measurement;
    }
}

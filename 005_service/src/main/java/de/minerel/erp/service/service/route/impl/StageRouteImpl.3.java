package de.minerel.erp.service.service.route.impl;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.ACTIVE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.APPROVED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.ARCHIVED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.CLOSED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.DESIGNATED_COMMISSION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.NOTIFIED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.REWORK;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.SUBMITTED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.TEMPORARY;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.UNKNOWN;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.CALCULATION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__ADDENDUM;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_ESTIMATE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT__CE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COST_UNIT__ADDENDUM;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.INQUIRY;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.QUOTATION;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.MeasurementMoveBucket;
import de.minerel.erp.service.model.internal.StageSwitchResult;
import de.minerel.erp.service.model.internal.WageMoveBucket;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.PayrollMonthHelperService;
import de.minerel.erp.service.service.service.QNumberService;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    private final StageMapper mapper;
    private final StageHandler stageHandler;
    private final PayrollMonthHelperService payrollMonthHelperService;
    private final HistoryItemRoute historyItemRoute;
    private final MeasurementHandler measurementHandler;
    private final MessageService messageService;
    private final QNumberService qNumberService;
    private final UserService userService;
    private final StageCalculators stageCalculators;

    @Override
    @Transactional
    @Nonnull
    public StageCommon updateStateForId(final long id,
                                        @NonNull final String newStateCandidate,
                                        @NonNull final StageStateUpdateRequest stateUpdateRequest) {

        final Quotation currentStage = this.stageHandler.byIdFailing(id);
        // The snapshot is taken before any mutation. persistChanges later compares it against the
        // stage to record the history difference.
        final StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(currentStage);
        final EQStageType currentStageType = currentStage.getStageType();
        // A null stored state is treated as UNKNOWN. This keeps the comparisons below from
        // throwing a null pointer exception on a stage that was never given a state.
        final EQStageState stageStateOld = MoreObjects.firstNonNull(currentStage.getStageState(), UNKNOWN);
        // An unrecognised state name resolves to UNKNOWN. No branch below handles UNKNOWN, so such
        // a request changes nothing unless validation rejects it first.
        final EQStageState stageStateNew = EQStageState.lookup(newStateCandidate, UNKNOWN);
        final boolean flagForceArchive = this.determineFlagForceArchive(stateUpdateRequest);

        final ValidationResult validationResult = this.validateStateSwitch(stageStateOld, stageStateNew, currentStage, stateUpdateRequest, flagForceArchive);

        // Validation runs every time, but its result is only enforced when the state actually
        // changes. Asking for the current state is a silent no-op rather than an error.
        if (stageStateOld != stageStateNew) {

            if (!validationResult.isSuccess()) {

                final String mainMessage = this.messageService.get(EMessageKey.RULE_STAGE_ARCHIVE__VALIDATION_ERROR);

                // Each validation message key becomes one detail bound to the stage-state field.
                // The whole list is then thrown together, so the client sees every broken rule at
                // once.
                final List<RequestValidationException.Detail> messages = Streams.stream(validationResult.getMessages())
                                                                                .map(item -> {

                                                                                    final String msgText = this.messageService.get(item);

                                                                                    return RequestValidationException.Detail.of(FieldNamesFactory.simpleFieldName(EField.STAGE_STATE),
                                                                                                                                stageStateNew,
                                                                                                                                msgText,
                                                                                                                                item,
                                                                                                                                ImmutableList.of());
                                                                                })
                                                                                .collect(ImmutableList.toImmutableList());

                throw new BusinessRuleValidationException(mainMessage, messages);
            }

            // These lists collect the work from the branch taken. Stages are only saved,
            // recalculated and emitted after the branch finishes, so a branch that adds nothing
            // leaves the stage untouched.
            final List<Quotation> stagesChanged = Lists.newArrayList();
            final List<WageMoveBucket> wageMoveBuckets = Lists.newArrayList();
            final List<MeasurementMoveBucket> measurementMoveBuckets = Lists.newArrayList();

            // Each target state accepts only specific pairs of current type and old state. Any
            // pair not listed falls through with stagesChanged empty, which makes it a no-op
            // rather than an error.
            if (stageStateNew == EQStageState.NOTIFIED) {

                if (currentStageType == INQUIRY && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.NOTIFIED));

                }

            } else if (stageStateNew == EQStageState.REWORK) {

                if (currentStageType == COMMISSION && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                }

                // This is a separate if chain, not an else-if of the one above. The type sets are
                // disjoint, so at most one of the two chains matches.
                if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                }

            } else if (stageStateNew == EQStageState.SUBMITTED) {

                if (currentStageType == QUOTATION && stageStateOld == TEMPORARY) {

                    final Quotation quotation = this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED);
                    stagesChanged.add(quotation);

                    // A bid date that is already set is kept. The date is only defaulted to today
                    // when it is missing. The other SUBMITTED branches always overwrite the date
                    // with today.
                    final LocalDate submissionOfBidDateNew = MoreObjects.firstNonNull(quotation.getSubmissionOfBidDate(), DateTimeHelper.today());

                    quotation.setSubmissionOfBidDate(submissionOfBidDateNew);

                    // Compared by identity with Boolean.TRUE. A null flag counts as not allowed.
                    if (quotation.getFlagMeasurementWithoutCommissionNumberAllowed() == Boolean.TRUE) {

                        this.dirtyER2(quotation);
                    }

                } else if (currentStageType == QUOTATION && stageStateOld == APPROVED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());
                }

            } else if (stageStateNew == EQStageState.APPROVED) {

                if (currentStageType == QUOTATION && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.APPROVED));
                }

            } else if (stageStateNew == EQStageState.ACCEPTED) {

                if (currentStageType == COMMISSION && stageStateOld == REWORK) {

                    final Quotation commission = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == REWORK) {

                    final Quotation costUnit = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(costUnit);

                    this.dirtyER2(costUnit);

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));
                }

                if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == INQUIRY && stageStateOld == NOTIFIED) {

                    final QEntity entity = currentStage.getQEntity();
                    final String currentEntityNumberAsString = entity.getQNumber();

                    // A Q number is only drawn from the sequence when the entity has none yet.
                    // Re-accepting an entity that already has a number reuses it and does not
                    // consume a new one.
                    if (StringUtils.isBlank(currentEntityNumberAsString)) {

                        final EntityNumber entityNumber = this.qNumberService.determineNextQNumber();

                        final String entityNumberAsString = this.qNumberService.format(entityNumber);

                        entity.setQNumber(entityNumberAsString);
                        entity.setAlias(entityNumberAsString);

                        // The entity is saved here, before the stage copy, so the new number is in
                        // place when the inquiry folder is renamed and the calculation is created.
                        this.updateAndEmitChangeMessage(entity);
                    }

                    // The inquiry becomes ACTIVE, and a new CALCULATION stage is copied from it in
                    // the TEMPORARY state. Both must be in stagesChanged so each is saved.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.ACTIVE, CALCULATION, EQStageState.TEMPORARY);

                    final Quotation inquiry = switchResult.getStageOld();
                    final Quotation calculation = switchResult.getStageNew();

                    this.applyCustomerData(calculation);

                    this.renameInquiryFolder(entity);

                    stagesChanged.add(inquiry);
                    stagesChanged.add(calculation);

                } else if (currentStageType == CALCULATION && stageStateOld == TEMPORARY) {

                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.ACTIVE, QUOTATION, EQStageState.TEMPORARY);
                    final Quotation calculation = switchResult.getStageOld();
                    final Quotation quotation = switchResult.getStageNew();

                    final Customer customer = quotation.getCustomer();

                    CustomerHelper.firstActiveQuotationAddress(customer)
                                  .ifPresent(quotation::setAddress);

                    // The position grid of the freshly copied quotation is locked from the start.
                    quotation.setFlagPositionGridLocked(true);

                    stagesChanged.add(calculation);
                    stagesChanged.add(quotation);

                } else if (currentStageType == QUOTATION && stageStateOld == SUBMITTED) {

                    // The quotation is kept as COMMISSIONED, and a new COMMISSION copy becomes
                    // ACTIVE. Only this branch moves measurements and wages. The
                    // DESIGNATED_COMMISSION branch below does not.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.COMMISSIONED, EQStageType.COMMISSION, EQStageState.ACTIVE);
                    final Quotation original = switchResult.getStageOld();
                    final Quotation commission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, commission);

                    stagesChanged.add(original);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                    final Map<QuotationPosition, QuotationPosition> positionMap = switchResult.getPositionMap();

                    // With no measurements, no move buckets are created. The wage bucket is still
                    // added.
                    final Set<Measurement> measurements = MoreObjects.firstNonNull(original.getMeasurements(), ImmutableSet.of());

                    for (final Measurement measurement : measurements) {

                        // The position map pairs each old quotation position with its copy.
                        // Measurement positions are pointed at it later, after the new stages are
                        // saved.
                        measurementMoveBuckets.add(MeasurementMoveBucket.of(measurement, original, commission, positionMap));
                    }

                    wageMoveBuckets.add(WageMoveBucket.of(original, commission));

                } else if (currentStageType == QUOTATION && stageStateOld == DESIGNATED_COMMISSION) {

                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.COMMISSIONED, EQStageType.COMMISSION, EQStageState.ACTIVE);
                    final Quotation original = switchResult.getStageOld();
                    final Quotation commission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, commission);

                    stagesChanged.add(original);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation addendumActive = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendumActive);

                    stagesChanged.add(addendumActive);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == DESIGNATED_COMMISSION) {

                    final Quotation addendum = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendum);

                    stagesChanged.add(addendum);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation addendumActive = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendumActive);

                    stagesChanged.add(addendumActive);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == DESIGNATED_COMMISSION) {

                    final Quotation addendum = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendum);

                    stagesChanged.add(addendum);

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == SUBMITTED) {

                    // If no cost unit is found for the estimate, nothing switches. The request
                    // then finishes as a no-op instead of failing.
                    final Optional<Quotation> costUnitCand = this.stageHandler.costUnitsForCostEstimate(currentStage);

                    if (costUnitCand.isPresent()) {

                        final Quotation costUnit = costUnitCand.get();

                        final Quotation costEstimateCommissioned = this.switchStateWithoutCopy(currentStage, EQStageState.COMMISSIONED);

                        final Quotation costUnitActive = this.switchStateWithoutCopy(costUnit, EQStageState.ACTIVE);

                        this.applyCommissionCERequestData(stateUpdateRequest, costEstimateCommissioned);
                        this.applyCommissionCERequestData(stateUpdateRequest, costUnitActive);

                        stagesChanged.add(costEstimateCommissioned);
                        stagesChanged.add(costUnitActive);
                    }

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == TEMPORARY) {

                    final Quotation costUnit = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(costUnit);

                    this.dirtyER2(costUnit);

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == COMMISSION && stageStateOld == TEMPORARY) {

                    final Quotation commission = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);
                }

            } else if (stageStateNew == EQStageState.DESIGNATED_COMMISSION) {

                if (currentStageType == QUOTATION && stageStateOld == SUBMITTED) {

                    // An archived calculation is only added when the reference really is a
                    // CALCULATION. A null reference or another type is skipped.
                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    // The submitted stage is archived, and a copy of the same type carries the
                    // DESIGNATED_COMMISSION state forward.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.QUOTATION, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.COMMISSION__ADDENDUM, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.COST_UNIT__ADDENDUM, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);
                }

            } else if (stageStateNew == EQStageState.ARCHIVED) {

                final QEntity entity = currentStage.getQEntity();
                final Quotation primaryStage = entity.getPrimaryStage();

                // Archiving the primary stage archives every stage of the entity. Other stages
                // only archive themselves and their direct relatives.
                final boolean currentStageIsPrimary = Objects.equals(currentStage, primaryStage);

                if (currentStageIsPrimary) {

                    final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

                    for (final Quotation stage : allStages) {

                        // The comparison is by id, so the current stage is skipped here and
                        // archived exactly once below, together with the archive request data.
                        if (!Objects.equals(stage.getId(), currentStage.getId())) {

                            stagesChanged.add(this.switchStateWithoutCopy(stage, EQStageState.ARCHIVED));
                        }
                    }

                    final Quotation quotationArchived = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(quotationArchived);

                    this.applyArchiveRequestData(stateUpdateRequest, quotationArchived);

                } else if (currentStageType == INQUIRY && stageStateOld == NOTIFIED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == CALCULATION && stageStateOld == TEMPORARY) {

                    final Quotation stage = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(stage);

                    this.applyArchiveRequestData(stateUpdateRequest, stage);

                } else if (currentStageType == QUOTATION && (stageStateOld == TEMPORARY || stageStateOld == SUBMITTED)) {

                    final Quotation supposedCalculation = currentStage.getReference();

                    if (null != supposedCalculation && supposedCalculation.getStageType() == CALCULATION) {

                        final Quotation calculationArchived = this.switchStateWithoutCopy(supposedCalculation, EQStageState.ARCHIVED);
                        stagesChanged.add(calculationArchived);

                        this.applyArchiveRequestData(stateUpdateRequest, calculationArchived);
                    }

                    final Quotation quotationArchived = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(quotationArchived);

                    this.applyArchiveRequestData(stateUpdateRequest, quotationArchived);

                } else if (currentStageType == COMMISSION && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    // For COMMISSION, children are archived before the commission itself.
                    final Set<Quotation> children = this.children(currentStage, true);

                    for (final Quotation childStage : children) {

                        stagesChanged.add(this.switchStateWithoutCopy(childStage, EQStageState.ARCHIVED));
                    }

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_UNIT && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                    final Quotation referenceStage = currentStage.getReference();
                    // This assumes the reference is present. A null reference here throws an
                    // exception and the transaction is rolled back.
                    final EQStageType referenceStageType = referenceStage.getStageType();

                    if (COMMISSION__COST_ESTIMATE == referenceStageType) {

                        stagesChanged.add(this.switchStateWithoutCopy(referenceStage, EQStageState.ARCHIVED));
                    }

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == SUBMITTED) {

                    final Optional<Quotation> costUnitOpt = this.findCostUnitForCostEstimate(currentStage);

                    if (costUnitOpt.isPresent()) {

                        final Quotation costUnit = costUnitOpt.get();

                        stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));
                        stagesChanged.add(this.switchStateWithoutCopy(costUnit, EQStageState.ARCHIVED));
                    }
                }

            } else if (stageStateNew == EQStageState.ACTIVE) {

                if (stageStateOld == CLOSED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));
                }

            } else if (stageStateNew == EQStageState.CLOSED) {

                // The privilege check throws before any change, for every old state, even when
                // nothing would be switched.
                this.userService.checkPrivilege(EPrivilege.Q_MODULE__STAGE__STATE__CLOSED);

                if (stageStateOld == ACTIVE) {

                    final QEntity entity = currentStage.getQEntity();
                    final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

                    final Optional<Quotation> otherActiveCommissions = Streams
                            .stream(allStages)
                            .filter(item -> item.getStageType() == COMMISSION)
                            .filter(item -> !Objects.equals(item.getId(), currentStage.getId()))
                            .findFirst();

                    // the closed stage is only propagated when the entity holds no other commission stage
                    final Quotation stageWithClosedState = this.switchStateWithoutCopy(currentStage, EQStageState.CLOSED);

                    // If another COMMISSION stage exists, the switch is applied in memory but is
                    // not added to stagesChanged. It is therefore neither recalculated, emitted
                    // nor returned through lastStage. The active test only filters by type, not by
                    // state.
                    if (otherActiveCommissions.isEmpty()) {

                        stagesChanged.add(stageWithClosedState);
                    }
                }
            }

            //
            // -- propagate all changes
            //
            if (!Iterables.isEmpty(stagesChanged)) {

                // Holds whichever stage was written last. Because of that, the response and the
                // QEntity refresh use the final entry of stagesChanged. For ACCEPTED on a
                // submitted QUOTATION, that entry is the new commission copy, not the stage that
                // was requested.
                Quotation lastStage = null;

                for (final Quotation stage : stagesChanged) {

                    // A Q number is applied only when validateQNumber yields one. An alias is
                    // overwritten only if it was never changed by hand, and a null flag counts as
                    // not changed.
                    this.validateQNumber(stage)
                        .ifPresent(item -> {

                            stage.setQNumber(item);

                            if (Boolean.TRUE != stage.getAliasChanged()) {

                                stage.setAlias(item);
                            }
                        });

                    // Recalculation happens before the save, so the emitted change message carries
                    // the updated totals.
                    this.stageCalculators.standard().calculateAndApply(stage);

                    lastStage = this.updateAndEmitChangeMessage(stage);

                }

                // History is recorded once, for the requested stage only, even when several stages
                // changed.
                this.historyItemRoute.persistChanges(stageHistorySnapShot, currentStage);

                if (null != lastStage) {

                    this.refreshQEntity(lastStage);
                }

                // Measurements are moved only after all stages are saved, so the target stage and
                // its copied positions already exist.
                for (final MeasurementMoveBucket measurementMoveBucket : measurementMoveBuckets) {

                    final Measurement measurement = measurementMoveBucket.getMeasurement();
                    final Quotation stageNew = measurementMoveBucket.getTargetStage();
                    final Map<QuotationPosition, QuotationPosition> positionMap = measurementMoveBucket.getPositionMap();

                    measurement.setQuotation(stageNew);

                    final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

                    for (final MeasurementPosition measurementPosition : measurementPositions) {

                        measurementPosition.setQuotation(stageNew);

                        final QuotationPosition qpOld = measurementPosition.getQuotationPosition();
                        // A position missing from the map yields null, which detaches the
                        // measurement position from any quotation position.
                        final QuotationPosition qpNew = positionMap.get(qpOld);

                        measurementPosition.setQuotationPosition(qpNew);

                        final QuotationPosition oldJumbo = measurementPosition.getJumboQuotationPosition();

                        // An existing jumbo position is kept as is. One is only derived from the
                        // new position when none was set.
                        if (null == oldJumbo) {

                            final Optional<QuotationPosition> jumboPositionNew = StageHelper.determineJumboPosition(qpNew);

                            measurementPosition.setJumboQuotationPosition(jumboPositionNew.orElse(null));

                            if (jumboPositionNew.isPresent()) {
                                final QuotationPosition jumboQuotationPosition = jumboPositionNew.get();

                                measurementPosition.setJumboPositionUnit(jumboQuotationPosition.getUnit());
                                measurementPosition.setJumboPositionSurrogatePositionNumber(jumboQuotationPosition.getSurrogatePositionNumber());
                                measurementPosition.setJumboPositionPricePerUnit(jumboQuotationPosition.getPricePerUnit());
                                measurementPosition.setJumboPositionShortText(jumboQuotationPosition.getShortText());
                            }
                        }

                        // The release order lookup runs once per measurement position but acts on
                        // the same measurement. Setting it repeatedly is idempotent. When there
                        // are no positions, the release order is not moved at all.
                        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();

                        if (null != releaseOrder) {

                            releaseOrder.setStage(stageNew);
                            // The PSS release order link is cleared when the release order moves
                            // to the new stage.
                            releaseOrder.setPssReleaseOrder(null);
                        }
                    }

                    this.measurementHandler.update(measurement);
                }

                // Wages are moved last. When no commission copy was made, the list is empty.
                this.payrollMonthHelperService.moveWage(wageMoveBuckets);

                return this.mapper.mapToCommon(this.stageBucket(lastStage));
            }
        }

        // This path is reached when the old and new states are equal, or when no branch matched
        // and stagesChanged stayed empty. In both cases the stage is returned as loaded, and
        // nothing is saved or emitted.
        return this.mapper.mapToCommon(this.stageBucket(currentStage));
    }

}

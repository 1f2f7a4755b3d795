package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.response.validation.ValidationResultCommon;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStageStateUpdateBucket;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.ValidationMapper;
import de.minerel.erp.service.service.route.StageRoute;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Listens for stage change events as well as serving the validation route.
 */
@Service
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    private final ValidationMapper validationMapper;
    private final StageHandler     stageHandler;

    /**
     * Checks whether the stage may move to the given state without changing anything, because the
     * transaction is read-only.
     */
    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public ValidationResultCommon validateUpdateStateForId(final long id, @NonNull final String newStateCandidate, final int rowVersion) {
        // This throws when the id does not exist, so the steps below always have a stage.
        final Quotation stage = this.stageHandler.byIdFailing(id);

        // A stage without a stored state is treated as UNKNOWN, so the switch check always
        // receives a non-null old state.
        final EQStageState qstageStateOld =
                MoreObjects.firstNonNull(stage.getStageState(), EQStageState.UNKNOWN);
        // A candidate that no state matches becomes UNKNOWN instead of throwing, which leaves the
        // rejection to the switch validation.
        final EQStageState qstageStateNew =
                EQStageState.lookup(newStateCandidate, EQStageState.UNKNOWN);

        // The request carries only the caller's row version, which lets the validation detect a
        // stale copy of the stage.
        final StageStateUpdateRequest stateUpdateRequest = new StageStateUpdateRequest();
        stateUpdateRequest.setRowVersion(rowVersion);

        QStageStateUpdateBucket.of(stateUpdateRequest, stage);

        final ValidationResult validationResult = this.validateStateSwitch(qstageStateOld,
                                                                           qstageStateNew,
                                                                           stage,
                                                                           stateUpdateRequest,
                                                                           false
                                                                          );

        return this.validationMapper.map(validationResult);
    }

    /**
     * Checks a single position quantity change against the stage and its siblings without
     * persisting it.
     */
    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public ValidationResultCommon validateChangeInQuantity(final long id, @NonNull final StagePositionUpdateItem updateItem) {
        // 1. Fetch it - it has to exist, every call!
        final Quotation stage = this.stageHandler.byIdFailing(id);

        // Sibling stages hang off the shared parent entity.
        final QEntity qEntity = stage.getQEntity();

        // A null stage set on the parent becomes an empty set, so the validation never has to
        // handle null siblings.
        final Set<Quotation> stages =
                MoreObjects.firstNonNull(qEntity.getStages(),
                                         ImmutableSet.of()
                                        );

        // The single item is wrapped in a list so that it goes through the same bucket path as a
        // batch update.
        final List<StagePositionUpdateItem> stagePositions = ImmutableList.of(updateItem);

        final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets =
                stagePositions
                        .stream()
                        .map(pos -> {
                            // Blank or untrimmed input is normalised first, and any type that
                            // cannot be matched counts as STANDARD.
                            final EPositionType positionType =
                                    EPositionType.lookup(
                                        StringUtils.trimToEmpty(pos.getPositionType()),
                                        EPositionType.STANDARD);

                            // An alternative type that cannot be matched counts as UNKNOWN rather
                            // than failing the request.
                            final EAlternativePositionType alternativePositionType =
                                    EAlternativePositionType.lookup(
                                            StringUtils.trimToEmpty(pos.getAlternativePositionType()),
                                            EAlternativePositionType.UNKNOWN);

                            // Only the requested position type is known here, so the previous type
                            // is passed as UNKNOWN, the second source as null and related entries
                            // as an empty set.
                            return
                                            QStagePositionUpdateBucket
                                                    .of(pos.getId(),
                                                        positionType,
                                                        EPositionType.UNKNOWN,
                                                        alternativePositionType,
                                                        pos,
                                                        null,
                                                        ImmutableSet.of()
                                                       )
                                    ;
                        })
                        .collect(ImmutableList.toImmutableList());


        // Problems come back as messages instead of exceptions, so one call can report every error
        // at once.
        final Iterable<Message> errors =
                this.validateChangeInQuantityNotFailing(stage,
                                                        positionUpdateBuckets,
                                                        stages
                                                       );

        final ValidationResult validationResult =
                ValidationResult.from(errors);

        return
                this.validationMapper.map(validationResult);
    }

}

/*
 * Describes a stage filter made of stage types, the states allowed for them and whether the
 * commission flag counts. The from methods split a multimap keyed by type into one filter per
 * type, each pairing a single-type set with that type's states, while of builds one filter from
 * any iterables.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.util.Collection;
import java.util.Set;

import lombok.NonNull;

public class StageTypeAndState {

    @NonNull
    private Iterable<EQStageType> stageTypes;

    @NonNull
    private Iterable<EQStageState> stageStates;

    /**
     * If the commission number is <b>not</b> present and this is set to {@code true}
     * than the stage will be excluded from the result set nevertheless it is correctly
     * filtered by the given stage types and states.
     */
    private boolean considerCommissionFlag;

    /**
     * Delegates with considerCommissionFlag false, so filters built this way ignore the commission
     * number.
     */
    @NonNull
    public static Iterable<StageTypeAndState> from(@NonNull final Multimap<EQStageType, EQStageState> map) {
        return from(map, false);
    }

    @NonNull
    public static Iterable<StageTypeAndState> from(@NonNull final Multimap<EQStageType, EQStageState> map, final boolean considerCommissionFlag) {
        // Each multimap key yields one filter; for example a map of A to S1 and S2 and B to S3
        // gives two filters, A with S1 and S2 and B with S3, all sharing the same flag. An empty
        // map yields an empty set.
        final ImmutableSet.Builder<StageTypeAndState> builder = ImmutableSet.builder();
        final Set<EQStageType>                        stageTypes = map.keySet();
        for (EQStageType stageType : stageTypes) {
            // Multimap.get returns a view of the values for this key, which the filter keeps
            // without copying, so later changes to the map for this type show up in its states.
            final Collection<EQStageState> statesForType = map.get(stageType);
            builder.add(
                    of(ImmutableSet.of(stageType),
                            statesForType,
                            considerCommissionFlag
                    )
            );
        }
        return builder.build();
    }

    private StageTypeAndState(@NonNull final Iterable<EQStageType> stageTypes, @NonNull final Iterable<EQStageState> stageStates, final boolean considerCommissionFlag) {
        this.stageTypes              = stageTypes;
        this.stageStates             = stageStates;
        this.considerCommissionFlag = considerCommissionFlag;
    }

    public static StageTypeAndState of(@NonNull final Iterable<EQStageType> stageTypes, @NonNull final Iterable<EQStageState> stageStates, final boolean considerCommissionFlag) {
        return new StageTypeAndState(stageTypes, stageStates, considerCommissionFlag);
    }

    @NonNull
    public Iterable<EQStageType> getStageTypes() {
        return this.stageTypes;
    }

    @NonNull
    public Iterable<EQStageState> getStageStates() {
        return this.stageStates;
    }

    public boolean isConsiderCommissionFlag() {
        return this.considerCommissionFlag;
    }
}

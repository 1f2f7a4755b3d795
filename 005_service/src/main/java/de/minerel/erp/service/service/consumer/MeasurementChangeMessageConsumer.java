/*
 * Reacts to each MeasurementChangeMessage in two independent steps. First, when a PARTIAL
 * measurement goes from APPROVED back to TEMPORARY, each APPROVED MAIN measurement among the
 * message's measurements with the same PSS release order is switched to TEMPORARY with reason PSS
 * and passed to MeasurementHandler. Second, based only on the new type and state, it sets or
 * clears flagDisabled on the PssReleaseOrder of the measurement's release order and saves it
 * through PssHandler. A MAIN measurement in APPROVED, ACCOUNTED or IN_ACCOUNTING disables, and a
 * MAIN measurement in TEMPORARY, IN_REVIEW, DELETED or CLOSED enables.
 */
package de.minerel.erp.service.service.consumer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.eventbus.MeasurementChangeMessage;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PssHandler;
import de.minerel.erp.service.service.service.MeasurementService;

import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MeasurementChangeMessageConsumer
        implements ApplicationListener<MeasurementChangeMessage> {

    /**
     * Disabling needs both the new type in this set and the new state in the next set; only MAIN
     * qualifies.
     */
    @SuppressWarnings("UnstableApiUsage")
    private static final Set<EMeasurementType> PREVENT_FURTHER_PSS_MEASUREMENT_TYPES = ImmutableSet.of(EMeasurementType.MAIN);
    @SuppressWarnings("UnstableApiUsage")
    private static final Set<EMeasurementState> PREVENT_FURTHER_PSS_MEASUREMENT_STATE = ImmutableSet.of(EMeasurementState.APPROVED,
                                                                                                        EMeasurementState.ACCOUNTED,
                                                                                                        EMeasurementState.IN_ACCOUNTING);

    /**
     * Checked only when the disabling condition fails; its state set shares no member with the
     * disabling one, so a new state in neither set leaves the flag as it is.
     */
    @SuppressWarnings("UnstableApiUsage")
    private static final Set<EMeasurementType> ALLOW_FURTHER_PSS_MEASUREMENT_TYPES = ImmutableSet.of(EMeasurementType.MAIN);
    @SuppressWarnings("UnstableApiUsage")
    private static final Set<EMeasurementState> ALLOW_FURTHER_PSS_MEASUREMENT_STATE = ImmutableSet.of(EMeasurementState.TEMPORARY,
                                                                                                       EMeasurementState.IN_REVIEW,
                                                                                                       EMeasurementState.DELETED,
                                                                                                       EMeasurementState.CLOSED);

    /**
     * Filled by the Lombok-generated constructor from the three final fields, which Spring
     * injects.
     */
    public final MeasurementService measurementService;
    public final MeasurementHandler measurementHandler;
    public final PssHandler pssHandler;


    @Override
    public void onApplicationEvent(@NonNull final MeasurementChangeMessage changeMessage)
    {
        // The old and new type and state are read from the message, not from the entity, so the
        // decisions below follow the change the message reports.
        final Measurement measurement = changeMessage.getEntity();

        final EMeasurementState measurementStateFrom = changeMessage.getMeasurementStateOld();
        final EMeasurementState measurementStateTo = changeMessage.getMeasurementStateNew();

        final EMeasurementType measurementTypeFrom = changeMessage.getMeasurementTypeOld();
        final EMeasurementType measurementTypeTo = changeMessage.getMeasurementTypeNew();

        final boolean measurementStateChanged = !Objects.equals(measurementStateFrom, measurementStateTo);
        final boolean measurementTypeChanged = !Objects.equals(measurementTypeFrom, measurementTypeTo);

        // setze freigegebene Main-Messungen auf Temporär, wenn eine Teil-Messung von
        // "freigegeben" auf Temporär zurückgesetzt wurde
        if (EMeasurementType.PARTIAL == measurementTypeTo
            && EMeasurementState.APPROVED == measurementStateFrom
            && EMeasurementState.TEMPORARY == measurementStateTo) {

            // Reached only when a PARTIAL measurement moves from APPROVED to TEMPORARY; a null old
            // or new state never matches.
            final Iterable<Measurement> measurementsWithSamePSSRO = changeMessage.getMeasurementsWithSamePSSRO();

            // Collected into a list before the loop, so the filter reads each state before any
            // switch happens; each item's getMeasurementState() must be non-null for the second
            // filter.
            final Iterable<Measurement> mainMeasurementsWithSamePSSRO = Streams.stream(measurementsWithSamePSSRO)
                                                                  .filter(item -> EMeasurementType.MAIN == item.getMeasurementType())
                                                                  .filter(item -> EMeasurementState.APPROVED == item.getMeasurementState().getMeasurementState())
                                                                  .collect(ImmutableList.toImmutableList());

            for (final Measurement mainMeasurement : mainMeasurementsWithSamePSSRO) {
                // The state is switched on the entity with reason PSS before
                // measurementHandler.update receives it, so the update sees TEMPORARY.
                this.measurementService.switchMeasurementState(mainMeasurement, EMeasurementState.TEMPORARY, EMeasurementStateReason.PSS);
                this.measurementHandler.update(mainMeasurement);
            }
        }

        // setze "disabledFlag"-Feld auf PSSRO
        if (PREVENT_FURTHER_PSS_MEASUREMENT_TYPES.contains(measurementTypeTo)
            &&
            PREVENT_FURTHER_PSS_MEASUREMENT_STATE.contains(measurementStateTo)) {

            // A measurement without a release order, or a release order without a PssReleaseOrder,
            // is left untouched.
            final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
            if (null != releaseOrder) {
                final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();
                // The update runs only when the flag is currently FALSE, so a flag that is already
                // disabled or null causes no save.
                if (null != pssReleaseOrder && Boolean.FALSE == pssReleaseOrder.getFlagDisabled()) {
                    pssReleaseOrder.setFlagDisabled(true);

                    // Speichern!
                    @SuppressWarnings("unused")
                    final PssReleaseOrder order = this.pssHandler.update(pssReleaseOrder);
                }
            }
        } else if (ALLOW_FURTHER_PSS_MEASUREMENT_TYPES.contains(measurementTypeTo)
                   &&
                   ALLOW_FURTHER_PSS_MEASUREMENT_STATE.contains(measurementStateTo)) {

            // Same lookup as in the disabling branch, reached only for a MAIN measurement whose
            // new state is in the allow set.
            final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
            if (null != releaseOrder) {
                final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();
                // Only a flag that is currently TRUE is cleared and saved; a FALSE or null flag
                // stays as it is.
                if (null != pssReleaseOrder && Boolean.TRUE == pssReleaseOrder.getFlagDisabled()) {
                    pssReleaseOrder.setFlagDisabled(false);

                    // Speichern!
                    @SuppressWarnings("unused")
                    final PssReleaseOrder order = this.pssHandler.update(pssReleaseOrder);
                }

            }


        }
    }

}

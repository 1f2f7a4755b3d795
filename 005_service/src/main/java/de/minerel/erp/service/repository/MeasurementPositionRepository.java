/*
 * Fetches measurement positions belonging to one quotation, chosen by quotation number and a set
 * of surrogate position numbers, through two JPQL queries. One also restricts by measurement state
 * and the other does not, so the same inputs can return more rows from the second.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MeasurementPositionRepository extends JpaRepository<MeasurementPosition, Long> {
    /**
     * Inner joins mean a position is returned only if its measurement has both a state and a
     * quotation. The state is compared through the joined state's measurementState value, so the
     * parameter holds enum values. For example, quotation number Q1, states {A} and surrogates
     * {10, 20} return the positions 10 or 20 of Q1's measurements whose state is A.
     */
    @Nonnull
    @Query("select mp " +
            "from MeasurementPosition mp " +
            "JOIN mp.measurement m " +
            "JOIN m.measurementState ms " +
            "JOIN m.quotation q " +
            "WHERE q.quotationNumber = :quotationNumber " +
            "AND ms.measurementState in :measurementStates " +
            "AND mp.surrogatePositionNumber in :surrogatePositionNumbers ")
    List<MeasurementPosition> allForQuotationNumberAndSurrogate(
            @Param("quotationNumber") @NonNull final String quotationNumber,
            @Param("measurementStates") @NonNull final Iterable<EMeasurementState> measurementStates,
            @Param("surrogatePositionNumbers") @NonNull final Iterable<String> surrogatePositionNumbers);


    /**
     * Whole positions are selected, so each row is a full entity carrying product and the two
     * aggregated amounts. There is no state filter here, so
     * positions of measurements in every state are included.
     */
    @Nonnull
    @Query("select mp " +
            "from MeasurementPosition mp " +
            "JOIN mp.measurement m " +
            "JOIN m.quotation q " +
            "WHERE q.quotationNumber = :quotationNumber " +
            "AND mp.surrogatePositionNumber in :surrogatePositionNumbers")
    List<MeasurementPosition> aggregatedAmounts(@Param("quotationNumber") @NonNull final String quotationNumber,
                                                @Param("surrogatePositionNumbers") @NonNull final Iterable<String> surrogatePositionNumbers);
}

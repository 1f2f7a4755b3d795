package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.MeasurementSheetNumber;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for the measurement sheet numbers
 */
public interface MeasurementSheetNumberRepository extends JpaRepository<MeasurementSheetNumber, Long> {
    /**
     * @param stage the stage
     * @return the corresponding measurement sheet number
     */
    @Nonnull
    Optional<MeasurementSheetNumber> findByStage(
            @NonNull final Quotation stage);
}

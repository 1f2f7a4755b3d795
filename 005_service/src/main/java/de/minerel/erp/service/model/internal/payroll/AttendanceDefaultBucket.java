/*
 * Immutable Lombok value built through the static of factory; the factory null-checks the labor
 * union contract config, while work start, work end, work duration and break duration may be null.
 */
package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContractConfig;

import java.time.Duration;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

@Value(staticConstructor = "of")
public class AttendanceDefaultBucket {

    @NonNull
    LaborUnionContractConfig laborUnionContractConfig;
    @Nullable
    LocalTime workStart;
    @Nullable
    LocalTime workEnd;
    @Nullable
    Duration workDuration;
    @Nullable
    Duration breakDuration;

}

/*
 * Response model for one banking holiday: its name, a federal-state key, a date and two flags for
 * yearly recurrence and half working day. Lombok generates accessors, and equals, hashCode and
 * toString all include superclass fields.
 */
package de.minerel.erp.common.response.generic;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.time.LocalDate;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BankingHolidayCommon extends EntityBaseCommon {

    @NotNull
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Name of the Banking Holiday Day")
    @Size(max = 250)
    private String name;
    @Size(max = 250)
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Federal State KEY, where its valid")
    private String federalState;
    /**
     * No validation constraint here, so a null date is not rejected.
     */
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the date")
    private LocalDate date;
    @NotNull
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "flag, whether the year can be ignored")
    private Boolean flagEachYear;
    @NotNull
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "flag, whether the day is a half working day")
    private Boolean flagHalfDay;
}

/*
 * Abstract request payload holding the editable fields of a banking holiday on top of the fields
 * inherited from UpdateItem. Lombok generates the accessors and toString. Jakarta validation
 * annotations limit string lengths and reject nulls, and the Swagger annotations describe each
 * field in the API schema.
 */
package de.minerel.erp.common.request.generic;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDate;

/**
 * Because callSuper is true, two items with identical holiday fields but different UpdateItem
 * state are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BankingHolidayModificationItem extends UpdateItem {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Name of the Banking Holiday Day")
    @Size(max = 250)
    @NotNull
    private String name;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Federal State KEY, where the Banking Holiday is valid", allowableValues = "[ALL,BADEN_WUERTTEMBERG,BAYERN,BERLIN,BRANDENBURG,BREMEN,HAMBURG,HESSEN,MECKLENBURG_VORPOMMERN,NIEDERSACHSEN,NORDRHEIN_WESTFALIEN,RHEINLAND_PFALZ,SAARLAND,SACHSEN,SACHSEN_ANHALT,SCHLESWIG_HOLSTEIN,THUERINGEN]")
    @Size(max = 250)
    private String federalState;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the date")
    @NotNull
    private LocalDate date;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "flag, whether the year can be ignored")
    @NotNull
    private Boolean flagEachYear;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "flag, whether the date is a half working day")
    @NotNull
    private Boolean flagHalfDay;

}

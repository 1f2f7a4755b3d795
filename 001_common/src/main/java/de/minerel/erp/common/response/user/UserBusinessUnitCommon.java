/*
 * Links a user to a business unit over an inclusive date range, with a lead flag and a percentage
 * share. It also holds copies of user and unit names and the cost center. Lombok's toString and
 * equals/hashCode include the EntityBaseCommon parts. The ids and the copied names are separate
 * fields, so whoever fills one must fill the other to match.
 */
package de.minerel.erp.common.response.user;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "User Business Unit Relation Details")
public class UserBusinessUnitCommon extends EntityBaseCommon {

    /**
     * Both ends are inclusive, so a range whose begin and end are the same day covers one day.
     */
    @Schema(accessMode = READ_ONLY, description = "Valid from (inclusive)")
    private LocalDate validBegin;

    @Schema(accessMode = READ_ONLY, description = "Valid until (inclusive)")
    private LocalDate validEnd;

    @Schema(accessMode = READ_ONLY, description = "true, if the user leads the business unit")
    private Boolean flagLead;

    @Schema(accessMode = READ_ONLY, description = "Remarks")
    private String remarks;

    /**
     * Whole percent only: 50 means half the user's share, and fractions like 12.5 cannot be held.
     */
    @Schema(accessMode = READ_ONLY, description = "Share of the user in the business unit, in percent")
    private Integer percent;

    @Schema(accessMode = READ_ONLY, description = "Id of the user")
    private Long userId;

    @Schema(accessMode = READ_ONLY, description = "Full name of the user")
    private String userFullName;

    /**
     * Holds only the id; businessUnitShortName and businessUnitCostCenter must be set separately
     * to match it.
     */
    @Schema(accessMode = READ_ONLY, description = "Id of the business unit")
    private Long businessUnitId;

    @Schema(accessMode = READ_ONLY, description = "Short name of the business unit")
    private String businessUnitShortName;

    @Schema(accessMode = READ_ONLY, description = "Cost center of the business unit")
    private String businessUnitCostCenter;
}

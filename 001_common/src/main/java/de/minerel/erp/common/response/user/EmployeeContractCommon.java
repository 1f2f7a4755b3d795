/*
 * Employee contract record that ties a user to a validity range, two hourly wages, and a labor
 * union contract and wage group. Ids and names sit side by side in plain fields. Lombok's toString
 * and equals/hashCode include the EntityBaseCommon parts. Nothing here derives one field from
 * another, so whoever fills the object must keep ids and names consistent.
 */
package de.minerel.erp.common.response.user;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Employee contract of a user over a time range; a null validEnd means open-ended.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(allOf = EntityBaseCommon.class, description = "Employee Contract Details")
public class EmployeeContractCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the User")
    private Long userId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Full Name of the User")
    private String userFullName;

    /**
     * Nothing in this class checks that validBegin lies on or before validEnd.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Begin of the Validity")
    private LocalDate validBegin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "End of the Validity (null: open-ended)")
    private LocalDate validEnd;

    /**
     * Both wages are carried as given, and this class does not choose which one applies.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Non-tariff Hourly Wage")
    private BigDecimal nonTariffHourlyWage;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Tariff Hourly Wage of the Wage Group")
    private BigDecimal tariffHourlyWage;

    /**
     * Setting this id does not update laborUnionContractName; the two are set separately.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the Labor Union Contract")
    private Long laborUnionContractId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Name of the Labor Union Contract")
    private String laborUnionContractName;

    /**
     * The same holds for this id and laborUnionWageGroupName.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the Labor Union Wage Group")
    private Long laborUnionWageGroupId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Name of the Labor Union Wage Group")
    private String laborUnionWageGroupName;
}

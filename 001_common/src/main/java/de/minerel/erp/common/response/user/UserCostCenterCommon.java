/*
 * Assigns a cost center to a user over a date range, with remarks and a lead flag. The user's full
 * name is copied next to the id. Lombok's toString and equals/hashCode include the
 * EntityBaseCommon parts. Nothing here checks the date range or that the name matches the id.
 */
package de.minerel.erp.common.response.user;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Cost center of a user over a time range; a null validEnd means open-ended.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(allOf = EntityBaseCommon.class, description = "User Cost Center Relation Details")
public class UserCostCenterCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the User")
    private Long userId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Full Name of the User")
    private String userFullName;

    /**
     * A plain String, not a reference by id.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Cost Center")
    private String costCenter;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Begin of the Validity")
    private LocalDate validBegin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "End of the Validity (null: open-ended)")
    private LocalDate validEnd;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Remarks")
    private String remarks;

    /**
     * A boxed Boolean, so null is possible besides true and false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The User leads this Cost Center")
    private Boolean flagLead;
}

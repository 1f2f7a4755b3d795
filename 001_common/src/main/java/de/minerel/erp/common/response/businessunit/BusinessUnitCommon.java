/*
 * Response model for a business unit: names, cost center, optional parent reference, and the
 * managers and employees attached to it, all marked read-only in the API schema. Equality and hash
 * code compare only the fields declared here and ignore inherited state.
 */
package de.minerel.erp.common.response.businessunit;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class BusinessUnitCommon extends EntityBaseCommon {

    /**
     * One shared instance built with the no-argument constructor, so its own fields start null;
     * the public setters can still change it for every holder.
     */
    public static final BusinessUnitCommon EMPTY = new BusinessUnitCommon();

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Parent Id of a Business Unit, if present")
    @Nullable
    @Size(max = 250)
    private Long parentId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Short Name of a Business Unit")
    @NotNull
    @Size(max = 50)
    private String shortName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Long Name of a Business Unit")
    @NotNull
    @Size(max = 250)
    private String longName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Cost Center of a Business Unit")
    @NotNull
    @Size(max = 15)
    private String costCenter;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Managers of a Business Unit")
    @NotNull
    private Iterable<BusinessUnitUserCommon> managers;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Employees of a Business Unit")
    @NotNull
    private Iterable<BusinessUnitUserCommon> employees;

}

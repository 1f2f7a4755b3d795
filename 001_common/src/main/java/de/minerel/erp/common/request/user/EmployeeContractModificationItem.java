/*
 * Describes one employee contract period that ties a user to a labor union contract and wage group
 * from a begin date, with an hourly wage that overrides the contract's tariff. It is abstract, so
 * concrete item types such as the update item reuse these fields. Besides extending UpdateItem, it
 * only holds values and declares the constraints a validator checks.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

@Schema ( description = "User Business Unit Relation Details" )
public abstract class EmployeeContractModificationItem extends UpdateItem
{
    // Nullable. The schema text links a set id to updating an existing contract period, and null
    // leaves it unset.
    @Schema ( description = "Id, if updating",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private Long id;

    // Only a begin date is carried. No end date field exists here, unlike the business unit item.
    @Schema ( description = "the begin date of this relation",
              accessMode = Schema.AccessMode.READ_WRITE,
              required = true )
    @NotNull
    private LocalDate validBegin;

    // Only non-null is enforced, with no scale, sign or range constraint. For example, 0, 12.345
    // and -5 all pass validation here.
    @Schema ( description = "override wage defined in labor union contract in this period",
              accessMode = Schema.AccessMode.READ_WRITE,
              required = true )
    @NotNull
    private BigDecimal nonTariffHourlyWage;

    // The three ids below must each be present. The shown code does not check that they are
    // positive or refer to existing records.
    @Schema ( description = "the user in the relation",
              accessMode = Schema.AccessMode.READ_WRITE,
              required = true )
    @NotNull
    private Long userId;

    // Required id of the labor union contract, checked only for non-null.
    @Schema ( description = "the labor union contract id",
              accessMode = Schema.AccessMode.READ_WRITE,
              required = true )
    @NotNull
    private Long laborUnionContractId;

    // Required id of the wage group. Nothing here checks that it belongs to the contract given
    // above.
    @Schema ( description = "the wage group id",
              accessMode = Schema.AccessMode.READ_WRITE,
              required = true )
    @NotNull
    private Long laborUnionWageGroupId;

    @Nullable
    public Long getId ()
    {
        return this.id;
    }

    public LocalDate getValidBegin ()
    {
        return this.validBegin;
    }

    public BigDecimal getNonTariffHourlyWage ()
    {
        return this.nonTariffHourlyWage;
    }

    public Long getUserId ()
    {
        return this.userId;
    }

    public Long getLaborUnionContractId ()
    {
        return this.laborUnionContractId;
    }

    public Long getLaborUnionWageGroupId ()
    {
        return this.laborUnionWageGroupId;
    }

    public void setId ( @Nullable
                        final Long id )
    {
        this.id = id;
    }

    public void setValidBegin ( final LocalDate validBegin )
    {
        this.validBegin = validBegin;
    }

    public void setNonTariffHourlyWage ( final BigDecimal nonTariffHourlyWage )
    {
        this.nonTariffHourlyWage = nonTariffHourlyWage;
    }

    public void setUserId ( final Long userId )
    {
        this.userId = userId;
    }

    public void setLaborUnionContractId ( final Long laborUnionContractId )
    {
        this.laborUnionContractId = laborUnionContractId;
    }

    public void setLaborUnionWageGroupId ( final Long laborUnionWageGroupId )
    {
        this.laborUnionWageGroupId = laborUnionWageGroupId;
    }
}

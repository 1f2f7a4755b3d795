/*
 * Carries one line of a payroll month as a read-only response object: who booked it, whom the
 * amount goes to, where it came from, and its amount. Lombok generates accessors, plus equals,
 * hashCode and toString that also take in the superclass's fields, so two items that differ only
 * in inherited fields are not equal. Jakarta Bean Validation annotations bound lengths, nullness
 * and the amount's range, and they act only when a validator is run on an instance. The OpenAPI
 * schema annotations mark every field read-only, so the fields belong to the documented response
 * shape and not to request bodies.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The schema is composed with the base entity schema through allOf, so the generated documentation
 * shows the inherited fields together with the ones declared here.
 */
@Schema(allOf = EntityBaseCommon.class, description = "An PayrollMonthItem")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollMonthItemCommon extends EntityBaseCommon {

    /**
     * NotNull means a validated item must always name its parent month; unlike the fields that
     * carry only Size, a null here fails validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Payroll Month Id / Parent Entity Id")
    @NotNull
    private Long payrollMonthId;

    @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Payroll Item Type Id this Entity - if set")
    @Nullable
    private Long payrollItemTypeId;

    @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Payroll Item Type Name of this Entity - if set")
    @Nullable
    private String payrollItemTypeName;

    // sender user information
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The User Id of the Sender / the Payroll Item Owner")
    @NotNull
    private Long senderUserId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The User Full Name of the Sender / the Payroll Item Owner")
    @NotNull
    private String senderUserFullName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The User Personal Number of the Sender / the Payroll Item Owner")
    @Nullable
    private Integer senderUserPersonalNumber;

    /**
     * Size bounds only the length, from 0 to 50 characters; a null cost center passes, because
     * Size ignores null and no NotNull is present.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "The User Cost Center of the Sender / the Payroll Item Owner")
    @Size(min = 0, max = 50)
    private String senderUserCostCenter;

    // recipient user information
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The User Id of the Recipient / the Person the money is assigned too")
    @NotNull
    private Long recipientUserId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The User Full Name of the Recipient / the Person the money is assigned too")
    @NotNull
    private String recipientUserFullName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The User Personal Number of the Recipient / the Person the money is assigned too")
    @Nullable
    private Integer recipientUserPersonalNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "The User Cost Center of the Recipient / the Person the money is assigned too")
    @Size(min = 0, max = 50)
    private String recipientUserCostCenter;

    /**
     * A boxed Boolean with NotNull, so validation rejects a missing flag instead of it silently
     * defaulting to false as a primitive would.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Flag to indicate, that the incentive wage for this recipient, is not editable anymore (e.g. released payroll month)")
    @NotNull
    private Boolean flagRecipientUserHasReleased;

    /**
     * Both NotNull and Size apply here: null fails validation, while an empty string passes
     * because the minimum length is 0.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PayrollMonthItem Reference Id")
    @Size(min = 0, max = 50)
    @NotNull
    private String referenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Quotation Id, this Payroll Item was generated from, maybe NULL in case of payrollItemType==AUXILIARY_WAGE")
    @Nullable
    private Long quotationId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Quotation Number, this Payroll Item was generated from, maybe NULL in case of payrollItemType==AUXILIARY_WAGE")
    @Nullable
    private String quotationNumber;

    // stage information
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The QNumber of the Stage")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Alias of the Stage")
    private String alias;

    /**
     * A plain string rather than an enum, so the listed allowable values only document the choices
     * and nothing in this class rejects another value.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "The Payroll Type", allowableValues = "[UNKNOWN,AUXILIARY_WAGE,INCENTIVE_PAYMENT]")
    @Nullable
    private String payrollItemClazz;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Payroll Item Unit")
    @Size(min = 0, max = 50)
    private String unit;

    /**
     * Digits allows at most 5 integer digits and 2 fraction digits, and the decimal bounds are
     * inclusive, giving a range of -10000.00 to 10000.00. For example, 12345.67 fits Digits but
     * fails DecimalMax, and 9999.999 fails Digits because of its third fraction digit; a null
     * amount is caught only by NotNull.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "the wage amount of the position, can be negative")
    @NotNull
    @Digits(integer = 5, fraction = 2)
    @DecimalMin("-10000.00")
    @DecimalMax("10000.00")
    private BigDecimal value;

    /**
     * Up to 250 characters; a null value passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Payroll Item Remarks")
    @Size(min = 0, max = 250)
    private String remarks;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Payroll Item Cost Center")
    @Size(min = 0, max = 50)
    private String costCenterSquad;

    /**
     * A boxed Integer with NotNull, so every validated item carries a sort key.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "Sequential Number to be used for sorting")
    @NotNull
    private Integer sequentialNumber;

    /**
     * The project id, name and reference id are marked Nullable, so an item may carry no project
     * data at all.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the project.Id")
    @Nullable
    private Long projectId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the project.name")
    @Nullable
    private String projectName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the project.referenceId")
    @Nullable
    private String projectReferenceId;

}

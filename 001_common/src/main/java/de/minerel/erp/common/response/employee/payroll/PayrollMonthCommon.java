/*
 * Holds one employee's payroll month as an API response object: who it belongs to, its state and
 * accounting month, audit data for release, export and slip printing, the assigned business unit
 * and labor union contract, wage amounts, and nested attendance and payroll item lists. Lombok
 * generates the accessors, toString and equals/hashCode, so the class itself has no logic. Every
 * field is marked read-only in the OpenAPI schema. Jakarta validation annotations state nullness
 * and maximum string lengths, and they are checked only where a validator is run on an instance.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Because callSuper is true, equals and hashCode also call EntityBaseCommon's versions, so two
 * objects with the same fields here still differ if the base part differs. The generated toString
 * leaves out the base class fields, since callSuper is not set for it.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class PayrollMonthCommon extends EntityBaseCommon {
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Reference Id" )
	@NotNull
	@Size( max = 50 )
	private String referenceId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Payroll Month State", allowableValues = { "UNKNOWN", "RELEASED", "UNRELEASED" } )
	@NotNull
	@Size( max = 50 )
	private String payrollMonthState;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The User Id of the Manager" )
	@NotNull
	private Long managerId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Manager Name" )
	@NotNull
	@Size( max = 50 )
	private String managerName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The UserId of the User it belongs to" )
	@NotNull
	private Long userId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The User Fullname" )
	@NotNull
	@Size( max = 50 )
	private String userName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Personal Number" )
	@NotNull
	private Integer personalNumber;
	/**
	 * LocalDate keeps a full date, so the day part is whatever the producer sets, as nothing here
	 * normalises it.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Accounting Month" )
	@NotNull
	private LocalDate accountingMonth;
	/**
	 * The field is still required and validated, even though it is marked deprecated.
	 */
	@Deprecated
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "DEPRECATED: The Cost Center" )
	@NotNull
	@Size( max = 50 )
	private String costCenter;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "The Remarks" )
	@NotNull
	@Size( max = 250 )
	private String remarks;
	/**
	 * Release, export and slip printing each use a triple of user id, user name and timestamp, and
	 * the schema documents all of them as optional.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The UserId of the User RELEASEd this Payroll Month" )
	@Nullable
	private Long releasedByUserId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The Name of the User RELEASEd this Payroll Month" )
	@NotNull
	private String releasedByUserName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The RELEASEd Date / Time of this Payroll Month" )
	@Nullable
	private LocalDateTime releasedOn;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The UserId of the User EXPORTed this Payroll Month" )
	@Nullable
	private Long exportedByUserId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The Name of the User EXPORTed this Payroll Month" )
	@NotNull
	private String exportedByUserName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The EXPORT Date / Time of this Payroll Month" )
	@Nullable
	private LocalDateTime exportedOn;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The UserId of the User PRINTed the Slip of this Payroll Month" )
	@Nullable
	private Long slipPrintedByUserId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The Name of the User PRINTed the Slip of this Payroll Month" )
	@NotNull
	private String slipPrintedByUserName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, required = false, description = "The PRINT Date / Time of the Slip of this Payroll Month" )
	@Nullable
	private LocalDateTime slipPrintedOn;
	/**
	 * The primitive long defaults to 0 when never set, unlike the Long ids above, so a missing
	 * unit cannot show up as null. The same holds for laborUnionContractId.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The labor union business Unit Id (assigned from user), used for Payroll Month" )
	private long businessUnitId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The labor union business Unit Name (assigned from user), used for Payroll Month" )
	private String businessUnitName;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The labor union business Unit Cost Center (assigned from user), used for Payroll Month" )
	private String businessUnitCostCenter;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The labor union contract Id (assigned from user), used for Payroll Month" )
	private long laborUnionContractId;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The labor union contract Name (assigned from user), used for Payroll Month" )
	private String laborUnionContractName;
	/**
	 * Lombok's equals compares BigDecimal with equals, which is scale-sensitive. For example, 10.0
	 * and 10.00 make two otherwise identical payroll months unequal, and the same applies to the
	 * other amount fields.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The last persisted Wage Amount" )
	private BigDecimal currentWage;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The persisted Wage Amount when it was last exported" )
	private BigDecimal exportedWage;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "Attendances for Payroll Month" )
	private AttendancesListCommon attendances;
	/**
	 * Incentives, auxiliary wages and wage account items share one list type, so only the field
	 * they are stored in tells them apart.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "Incentive Payroll Items for Payroll Month" )
	private PayrollMonthItemListCommon incentives;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "Auxiliary Wage Items for Payroll Month" )
	private PayrollMonthItemListCommon auxiliaryWages;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "Wage Account Items for Payroll Month" )
	private PayrollMonthItemListCommon wageAccountWages;
	/**
	 * The balance and limit are separate values, and nothing in this class derives them from the
	 * wage account items above.
	 */
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "current wrapped User.WageAccount.Balance" )
	private BigDecimal wageAccountBalance;
	@Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "current wrapped User.WageAccount.Limit" )
	private BigDecimal wageAccountLimit;
}

/*
 * A JPA entity for one row of PAYROLL_MONTH. It holds a workflow state, an accounting month, wage
 * figures, and user-plus-timestamp pairs recording release, export and slip printing. It also owns
 * attendance and item collections, and persistence operations cascade to them. All associations
 * are excluded from equals, hashCode and toString, so comparing or logging an instance never walks
 * lazy relations or back-references.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The explicit entity name is the name JPQL queries must use, independent of the table name.
 */
@Entity(name = "PayrollMonth")
@Table(name = "PAYROLL_MONTH")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollMonth extends EntityBase {

	/**
	 * allocationSize 1 means each insert takes exactly one sequence value, which keeps the ids
	 * consistent with a database sequence that increments by 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE,
			generator = "PAYROLL_MONTH_SEQ")
	@SequenceGenerator(sequenceName = "PAYROLL_MONTH_SEQ",
			allocationSize = 1,
			name = "PAYROLL_MONTH_SEQ")
	@Getter
	@Setter
	private Long id;

	@Column(name = "reference_id", length = 50)
	@Getter
	@Setter
	private String referenceId;

	/**
	 * Stored as the constant's name, so renaming an EPayrollMonthState constant orphans existing
	 * rows, while reordering constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "payroll_month_state", length = 50)
	@Getter
	@Setter
	private EPayrollMonthState payrollMonthState;

	@Getter
	@Setter
	@ManyToOne(optional = true)
	@JoinColumn(name = "manager_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private User manager;

	@Getter
	@Setter
	@ManyToOne(optional = true)
	@JoinColumn(name = "user_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private User user;

	/**
	 * Still mapped despite the deprecation, so the column keeps being read and written.
	 */
	@Deprecated
	@Column(name = "personal_number")
	@Getter
	@Setter
	private Integer personalNumber;

	@Column(name = "accounting_month")
	@Getter
	@Setter
	private LocalDate accountingMonth;

	@Column(name = "cost_center", length = 15)
	@Convert(converter = NullStringConverter.class)
	@Getter
	@Setter
	private String costCenter;

	@Column(name = "remarks", length = 250)
	@Convert(converter = NullStringConverter.class)
	@Getter
	@Setter
	private String remarks;

	/**
	 * The setters are independent, so callers must set releasedBy and releasedOn together; the
	 * same holds for the export and slip-print pairs below.
	 */
	@Getter
	@Setter
	@ManyToOne(optional = true)
	@JoinColumn(name = "release_user_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private User releasedBy;

	@Column(name = "released_on")
	@Getter
	@Setter
	private LocalDateTime releasedOn;

	@Getter
	@Setter
	@ManyToOne(optional = true)
	@JoinColumn(name = "export_user_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private User exportedBy;

	@Column(name = "exported_on")
	@Getter
	@Setter
	private LocalDateTime exportedOn;

	@Getter
	@Setter
	@ManyToOne(optional = true)
	@JoinColumn(name = "slip_printed_by_user_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private User slipPrintedBy;

	@Column(name = "slip_printed_on")
	@Getter
	@Setter
	private LocalDateTime slipPrintedOn;

	/**
	 * No precision or scale is given here, so the numeric column's shape comes from the schema or
	 * provider defaults.
	 */
	@Column(name = "current_wage")
	@Getter
	@Setter
	private BigDecimal currentWage;

	@Column(name = "exported_wage")
	@Getter
	@Setter
	private BigDecimal exportedWage;

	/**
	 * Unlike the eager default used by the User links above, this loads only on first access and
	 * needs an open persistence context then.
	 */
	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "labor_union_contract_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private LaborUnionContract laborUnionContract;

	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "business_unit_id")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private BusinessUnit businessUnit;

	/**
	 * mappedBy makes Attendance.payrollMonth the owning side, so adding to this list alone writes
	 * no foreign key. CascadeType.ALL means removing the month also removes its attendances.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "payrollMonth", cascade = CascadeType.ALL)
	@Getter
	@Setter
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private List<Attendance> attendances;

	/**
	 * The same ownership and cascade rules apply to PayrollMonthItem.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "payrollMonth", cascade = CascadeType.ALL)
	@Getter
	@Setter
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private List<PayrollMonthItem> payrollMonthItems;

}

package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * One stage-wage line of the export: a stage and project, the employee with the labor union
 * contract, and the wage generated, paid overall and paid this month.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class WagesExportStageWageItem {

    /**
     * Every field is checked by the generated constructor, boxed numbers and the subcontractor
     * flag included, so any null column throws NullPointerException.
     */
    @NonNull
    private final Long stageId;
    @NonNull
    private final String quotationNumber;
    @NonNull
    private final String stageNumber;
    @NonNull
    private final String stageAlias;
    @NonNull
    private final Long projectId;
    @NonNull
    private final String projectReferenceId;
    @NonNull
    private final String projectName;
    @NonNull
    private final EInvoiceType stageDefaultInvoiceType;
    @NonNull
    private final Boolean stageFlagSubContractor;
    @NonNull
    private final Integer userPersonalNumber;
    @NonNull
    private final String userFullName;
    @NonNull
    private final String userCurrentLaborUnionContractName;
    /**
     * All three wage sums are required; use zero when nothing was generated or paid.
     */
    @NonNull
    private final BigDecimal wageGeneratedOverall;
    @NonNull
    private final BigDecimal wagePaidOverall;
    @NonNull
    private final BigDecimal wagePaidThisMonth;
}

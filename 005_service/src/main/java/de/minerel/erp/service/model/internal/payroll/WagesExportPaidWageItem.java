/*
 * Describes one paid wage entry in a wage export: its stage and quotation, the owning project, the
 * stage's default invoice type and subcontractor flag, the sending and receiving person (each with
 * personal number, full name and cost center), and the amount. The static factory of hands all
 * sixteen arguments, in the same order, to the private constructor. Lombok's @NonNull makes both
 * reject any null with a NullPointerException, so every getter returns a non-null value. All
 * fields are final and no setters exist, so an item cannot change after creation.
 */
package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class WagesExportPaidWageItem {

    @NonNull
    private final Long stageId;

    @NonNull
    private final String quotationNumber;

    @NonNull
    private final String stageNumber;

    @NonNull
    private final String stageAlias;

    /**
     * projectId and stageId are both Long, so passing one in place of the other would still
     * compile.
     */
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

    /**
     * The sender and recipient blocks have the same three types in the same order, so swapping
     * them compiles cleanly and only shows up as wrong data.
     */
    @NonNull
    private final Integer senderPersonalNumber;

    @NonNull
    private final String senderFullName;

    @NonNull
    private final String senderCostCenter;

    @NonNull
    private final Integer recipientPersonalNumber;

    @NonNull
    private final String recipientFullName;

    @NonNull
    private final String recipientCostCenter;

    /**
     * Kept as BigDecimal so the value is held exactly as passed, without binary floating-point
     * rounding.
     */
    @NonNull
    private final BigDecimal amount;

    private WagesExportPaidWageItem(@NonNull final Long stageId,
                                    @NonNull final String quotationNumber,
                                    @NonNull final String stageNumber,
                                    @NonNull final String stageAlias,
                                    @NonNull final Long projectId,
                                    @NonNull final String projectReferenceId,
                                    @NonNull final String projectName,
                                    @NonNull final EInvoiceType stageDefaultInvoiceType,
                                    @NonNull final Boolean stageFlagSubContractor,
                                    @NonNull final Integer senderPersonalNumber,
                                    @NonNull final String senderFullName,
                                    @NonNull final String senderCostCenter,
                                    @NonNull final Integer recipientPersonalNumber,
                                    @NonNull final String recipientFullName,
                                    @NonNull final String recipientCostCenter,
                                    @NonNull final BigDecimal amount) {
        this.stageId = stageId;
        this.quotationNumber = quotationNumber;
        this.stageNumber = stageNumber;
        this.stageAlias = stageAlias;
        this.projectId = projectId;
        this.projectReferenceId = projectReferenceId;
        this.projectName = projectName;
        this.stageDefaultInvoiceType = stageDefaultInvoiceType;
        this.stageFlagSubContractor = stageFlagSubContractor;
        this.senderPersonalNumber = senderPersonalNumber;
        this.senderFullName = senderFullName;
        this.senderCostCenter = senderCostCenter;
        this.recipientPersonalNumber = recipientPersonalNumber;
        this.recipientFullName = recipientFullName;
        this.recipientCostCenter = recipientCostCenter;
        this.amount = amount;
    }

    /**
     * Many neighboring parameters share a type, such as stageNumber, stageAlias and the project
     * strings, so the compiler cannot catch an argument passed in the wrong position; keep this
     * order in step with the constructor. A call with amount set to null throws a
     * NullPointerException reporting that amount is marked non-null but is null.
     */
    public static WagesExportPaidWageItem of(@NonNull final Long stageId,
                                             @NonNull final String quotationNumber,
                                             @NonNull final String stageNumber,
                                             @NonNull final String stageAlias,
                                             @NonNull final Long projectId,
                                             @NonNull final String projectReferenceId,
                                             @NonNull final String projectName,
                                             @NonNull final EInvoiceType stageDefaultInvoiceType,
                                             @NonNull final Boolean stageFlagSubContractor,
                                             @NonNull final Integer senderPersonalNumber,
                                             @NonNull final String senderFullName,
                                             @NonNull final String senderCostCenter,
                                             @NonNull final Integer recipientPersonalNumber,
                                             @NonNull final String recipientFullName,
                                             @NonNull final String recipientCostCenter,
                                             @NonNull final BigDecimal amount) {
        // Forwards the arguments in declaration order; the constructor repeats the null checks
        // before assigning.
        return new WagesExportPaidWageItem(stageId,
                                           quotationNumber,
                                           stageNumber,
                                           stageAlias,
                                           projectId,
                                           projectReferenceId,
                                           projectName,
                                           stageDefaultInvoiceType,
                                           stageFlagSubContractor,
                                           senderPersonalNumber,
                                           senderFullName,
                                           senderCostCenter,
                                           recipientPersonalNumber,
                                           recipientFullName,
                                           recipientCostCenter,
                                           amount);
    }

}

/*
 * Holds one payroll item update request together with the entities it refers to. These are the
 * item class, the existing month item and item type when present, a quotation and project when
 * present, and the recipient and sender users. Instances come only from the static factory, which
 * forwards to the private constructor. Lombok's @Data then supplies getters, equals, hashCode and
 * toString over all eight fields, and no setters, since every field is final.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

@Data
public class PayrollMonthItemUpdateBucket {

    @NonNull
    private final EPayrollItemClazz payrollItemClazz;
    @NonNull
    private final PayrollItemUpdateItem payrollItemUpdateItem;
    /**
     * Null is accepted for this field and for the item type, quotation and project, so readers
     * must check these getters before use.
     */
    @Nullable
    private final PayrollMonthItem payrollMonthItem;
    @Nullable
    private final PayrollItemType payrollItemType;
    @Nullable
    private final Quotation quotation;
    @NonNull
    private final User recipient;
    @NonNull
    private final User sender;
    @Nullable
    private final Project project;

    /**
     * @param payrollItemClazz      must not be null
     * @param payrollItemUpdateItem must not be null
     * @param payrollMonthItem      may be null
     * @param recipient             must not be null
     * @param sender                must not be null
     */
    private PayrollMonthItemUpdateBucket(@NonNull final EPayrollItemClazz payrollItemClazz,
                                         @NonNull final PayrollItemUpdateItem payrollItemUpdateItem,
                                         @Nullable final PayrollMonthItem payrollMonthItem,
                                         @Nullable final PayrollItemType payrollItemType,
                                         @Nullable final Quotation quotation,
                                         @NonNull final User recipient,
                                         @NonNull final User sender,
                                         @Nullable final Project project) {
        // Stores the references as given, without copying, so later changes to the passed entities
        // show through the getters.
        this.payrollItemClazz = payrollItemClazz;
        this.payrollItemUpdateItem = payrollItemUpdateItem;
        this.payrollMonthItem = payrollMonthItem;
        this.payrollItemType = payrollItemType;
        this.quotation = quotation;
        this.recipient = recipient;
        this.sender = sender;
        this.project = project;
    }

    /**
     * @param payrollItemClazz      must not be null
     * @param payrollItemUpdateItem must not be null
     * @param payrollMonthItem      may be null
     * @param recipient             must not be null
     * @param sender                must not be null
     * @return the newly created instance
     */
    public static PayrollMonthItemUpdateBucket of(@NonNull final EPayrollItemClazz payrollItemClazz,
                                                  @NonNull final PayrollItemUpdateItem payrollItemUpdateItem,
                                                  @Nullable final PayrollMonthItem payrollMonthItem,
                                                  @Nullable final PayrollItemType payrollItemType,
                                                  @Nullable final Quotation quotation,
                                                  @NonNull final User recipient,
                                                  @NonNull final User sender,
                                                  @Nullable final Project project) {
        // Passes the arguments in the constructor's order. Swapping recipient and sender would
        // still compile because both are User, so callers must keep this order.
        return (new PayrollMonthItemUpdateBucket(
                payrollItemClazz,
                payrollItemUpdateItem,
                payrollMonthItem,
                payrollItemType,
                quotation,
                recipient,
                sender,
                project
        ));
    }
}

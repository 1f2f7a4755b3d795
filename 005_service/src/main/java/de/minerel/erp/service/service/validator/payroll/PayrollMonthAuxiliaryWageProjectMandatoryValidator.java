/*
 * Rejects a payroll month update when an auxiliary-wage item whose type has the project-mandatory
 * flag set carries no project id. validate walks the bucket's auxiliary-wage item buckets in one
 * pass and collects the types of the offending items. It then throws a single
 * UpdateRejectException listing their distinct names, comma-joined. If no item fails, it returns
 * true.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;

import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(2)
public class PayrollMonthAuxiliaryWageProjectMandatoryValidator extends PayrollBeforeMergeValidator {

    public static final Joiner MESSAGE_JOINER = Joiner.on( ',' ).skipNulls();

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket) {

        // for each payroll item, which is of type "Zusatzlohn",
        // ensure that "project" is not null if "isprojectmandatory" is active on type

        final Iterable<PayrollMonthItemUpdateBucket> auxiliaryWagePayrollItemsBuckets = updateBucket.getAuxiliaryWagePayrollItemsBuckets();

        // Collects one type per failing item, so the same type can appear several times.
        final ImmutableList.Builder<PayrollItemType> payrollItemProjectNotSetBuilder = ImmutableList.builder();

        for(final PayrollMonthItemUpdateBucket auxiliaryWagePayrollItemsBucket : auxiliaryWagePayrollItemsBuckets) {

            final PayrollItemType payrollItemType = auxiliaryWagePayrollItemsBucket.getPayrollItemType();
            final PayrollItemUpdateItem payrollItemUpdateItem = auxiliaryWagePayrollItemsBucket.getPayrollItemUpdateItem();
            // Each item bucket must hold a non-null update item, because its project id is read
            // here before the type check.
            final Long projectId = payrollItemUpdateItem.getProjectId();

            // Items without a type are skipped, so they can never fail this rule.
            if(null != payrollItemType) {

                // Comparing with Objects.equals treats a null flag the same as false.
                final boolean projectMandatory = Objects.equals(payrollItemType.getFlagProjectMandatory(), true);

                if (projectMandatory && null == projectId) {
                    // A type is recorded only when it demands a project and this item has none. A
                    // project id of any value, zero included, satisfies the rule.
                    payrollItemProjectNotSetBuilder.add(payrollItemType);
                }

            }

        }

        final ImmutableList<PayrollItemType> payrollItemTypesMissingProject = payrollItemProjectNotSetBuilder.build();

        // An empty list means every item passed, so nothing is thrown.
        if(!payrollItemTypesMissingProject.isEmpty()) {

            // The set removes repeated names and keeps first-seen order. Two "Travel" items
            // without a project therefore give "Travel" only once. A type whose name is null would
            // make the collector throw.
            final ImmutableSet<String> payrollItemTypesMissingNames = payrollItemTypesMissingProject.stream()
                    .map(PayrollItemType::getName)
                    .collect(ImmutableSet.toImmutableSet());
            // For example, the names {"Travel", "Tools"} become "Travel,Tools".
            final String payrollItemTypesMissingNamesJoined = MESSAGE_JOINER.join(payrollItemTypesMissingNames);

            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__AUXILIARY_WAGE__PROJECT),
                    payrollItemTypesMissingNamesJoined,
                    String.format("Payroll Month cannot be updated, auxiliary wages require a project set for: %s",
                            payrollItemTypesMissingNamesJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_AUXILIARY_WAGE_MISSING_PROJECT,
                            ImmutableList.of(
                                    payrollItemTypesMissingNamesJoined
                            ))
            );

        }

        // Reached only when no project-mandatory item lacks a project.
        return true;
    }

}

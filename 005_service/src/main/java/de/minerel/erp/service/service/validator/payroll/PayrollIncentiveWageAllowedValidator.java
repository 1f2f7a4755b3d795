/*
 * Rejects a payroll month update when incentive wage is assigned to quotation numbers that are
 * missing from the bucket's available quotation numbers, which its comments describe as the ones
 * with measurements. validate copies both number lists into sets, takes the set difference, and
 * throws one UpdateRejectException naming every missing number. If no number is missing, it
 * returns true. It either passes or throws and never returns false.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import java.util.Set;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(0)
public class PayrollIncentiveWageAllowedValidator extends PayrollBeforeMergeValidator {
    /**
     * Joins with a bare comma and no space, so {"Q1", "Q2"} becomes "Q1,Q2".
     */
    private static final Joiner QUOTATION_NUMBER_JOINER = Joiner.on( ',' ).skipNulls();

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket) {

        // fetch all assigned quotation numbers:
        final Set<String> incentivePaymentQuotationNumbers     = ImmutableSet.copyOf( updateBucket.getIncentiveQuotationNumbers() );

        // With no incentive numbers assigned, the available numbers are never fetched and the
        // update passes this rule.
        if(!Iterables.isEmpty(incentivePaymentQuotationNumbers)) {

            // fetch all assigned quotation numbers with measurements:
            final Set<String> quotationNumbersAvailable = ImmutableSet.copyOf(updateBucket.getAvailableQuotationNumbers());

            // assigned quotation numbers, but without measurements:
            final Set<String> quotationNumbersNotPresent = Sets.difference(incentivePaymentQuotationNumbers, quotationNumbersAvailable);

            // Sets.difference keeps the order of the incentive set. For example, incentive {A, B,
            // C} minus available {B} leaves {A, C}.
            if (!Iterables.isEmpty(quotationNumbersNotPresent)) {

                // The joined string is reused three times: as the rejected value, inside the
                // English text, and as the only message argument.
                final String quotationNumbersNotPresentJoined = QUOTATION_NUMBER_JOINER.join(quotationNumbersNotPresent);

                throw new UpdateRejectException(
                        FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__QUOTATION_NUMBER),
                        quotationNumbersNotPresentJoined,
                        String.format("Payroll Month cannot be updated, you assign incentive wage on quotation(s), you do not have measurements for: %s",
                                quotationNumbersNotPresentJoined),
                        Message.of(EMessageKey.RULE_PAYROLL_MONTH_UPDATE_NO_QUOTATION_NUMBER_AVAILABLE,
                                ImmutableList.of(
                                        quotationNumbersNotPresentJoined
                                ))
                );

            }

        }

        // Reached only when every assigned quotation number is also available.
        return true;
    }

}

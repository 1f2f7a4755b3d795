/*
 * Blocks any payroll month state change while some quotation's stage wage has a negative available
 * overall sum. On a real change it maps each StageWage by quotation number to that sum and keeps
 * the negative entries. If any entries remain, it throws UpdateRejectException listing them;
 * otherwise it returns true. Unchanged states skip the check entirely.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollStateChangeBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.internal.message.Message.of;
import static java.lang.String.format;

@Service
@Order(100)
public class PayrollStateChangeQuotationAmountNegativeValidator extends PayrollBeforeStateChangeValidator
{

    /**
     * Renders a map as "key: value" pairs joined by ", ", for example "A: -5.00, B: -0.10".
     */
    private static final Joiner.MapJoiner QUOTATION_WAGES_JOINER = Joiner.on(", ").withKeyValueSeparator(": ");
    private final MessageService messageService;

    public PayrollStateChangeQuotationAmountNegativeValidator(final MessageService messageService)
    {
        this.messageService = messageService;
    }

    @Override
    public boolean validate(@NonNull final PayrollStateChangeBucket stateChangeBucket)
    {

        PayrollMonth payrollMonth = stateChangeBucket.getPayrollMonth();
        EPayrollMonthState stateNew = stateChangeBucket.getPayrollMonthStateNew();
        // Unlike the privilege validator, a missing state is not defaulted here; Objects.equals
        // compares null safely, so a null old state differs from any non-null requested state.
        EPayrollMonthState stateOld = payrollMonth.getPayrollMonthState();

        if (!Objects.equals(stateNew, stateOld))
        {

            Iterable<StageWage> stageWages = stateChangeBucket.getStageWages();
            // Guava's toImmutableMap throws IllegalArgumentException when two stage wages share a
            // quotation number, and it rejects null keys or values, so each quotation must appear
            // once and carry a sum.
            Map<String, BigDecimal> availableStageWages =
                    Streams.stream(stageWages).collect(ImmutableMap.toImmutableMap(StageWage::getQuotationNumber,
                                                                                   StageWage::getWageAvailableOverallSum));

            // Maps.filterValues returns a view that keeps only sums below zero, so a sum of
            // exactly zero does not block the change.
            Map<String, BigDecimal> stageWagesWithNegativeAmount =
                    Maps.filterValues(availableStageWages, wage -> wage.compareTo(BigDecimal.ZERO) < 0);

            if (!stageWagesWithNegativeAmount.isEmpty())
            {

                String stageWithNegativeAmountString = QUOTATION_WAGES_JOINER.join(stageWagesWithNegativeAmount);

                // States are translated only on this rejecting path.
                String stateOldTranslated = this.messageService.getDE(stateOld);
                String stateNewTranslated = this.messageService.getDE(stateNew);

                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE),
                                                stateNew,
                                                format("Payroll Month State cannot be changed from: %s to %s, the " +
                                                               "Stage with negative available Money: %s",
                                                       stateOld,
                                                       stateNew,
                                                       stageWithNegativeAmountString),
                                                of(EMessageKey.RULE_PAYROLL_MONTH_STATE_CHANGE__QUOTATION_WITH_NEGATIVE_WAGE,
                                                   ImmutableList.of(stateOldTranslated,
                                                                    stateNewTranslated,
                                                                    stageWithNegativeAmountString)));
            }
        }

        return true;
    }

}

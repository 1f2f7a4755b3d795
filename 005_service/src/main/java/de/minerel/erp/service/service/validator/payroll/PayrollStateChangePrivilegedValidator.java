/*
 * Checks that the current user holds the privilege needed to move a payroll month between
 * UNRELEASED and RELEASED. The stored state, read as UNKNOWN when missing, is compared with the
 * requested one, and unchanged states and all other transitions pass. Releasing needs one
 * privilege. Unreleasing needs another, which is replaced by a separate export privilege once the
 * month carries export data. A missing privilege ends in UpdateRejectException, with the state
 * names translated through MessageService.getDE for the message.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollStateChangeBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.internal.message.Message.of;
import static java.lang.String.format;

@Service
@Order(0)
public class PayrollStateChangePrivilegedValidator extends PayrollBeforeStateChangeValidator
{

    private final UserService userService;

    private final MessageService messageService;

    public PayrollStateChangePrivilegedValidator(final UserService userService, final MessageService messageService)
    {
        this.userService = userService;
        this.messageService = messageService;
    }

    @Override
    public boolean validate(@NonNull final PayrollStateChangeBucket stateChangeBucket)
    {

        PayrollMonth payrollMonth = stateChangeBucket.getPayrollMonth();
        EPayrollMonthState stateNew = stateChangeBucket.getPayrollMonthStateNew();
        // A month without a state becomes UNKNOWN, which matches neither guarded transition, so
        // any move away from it passes.
        EPayrollMonthState stateOld = MoreObjects.firstNonNull(payrollMonth.getPayrollMonthState(),
                                                               EPayrollMonthState.UNKNOWN);

        if (!Objects.equals(stateNew, stateOld))
        {

            // Both names are translated before the branches run, even for transitions that pass
            // without a message.
            String stateOldTranslated = this.messageService.getDE(stateOld);
            String stateNewTranslated = this.messageService.getDE(stateNew);

            if (Objects.equals(stateOld, EPayrollMonthState.UNRELEASED) &&
                Objects.equals(stateNew, EPayrollMonthState.RELEASED))
            {
                // For UNRELEASED to RELEASED only the privilege decides, and export data plays no
                // part.
                if (this.userService.hasPrivilege(EPrivilege.PAYROLL_MONTH_STATE__UNRELEASED_TO_RELEASED))
                {
                    return true;
                }
                // The rejected value is the requested state; the plain text carries raw enum
                // names, while the message key gets the translated ones.
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE),
                                                stateNew,
                                                format("Payroll Month State cannot be changed from: %s to %s, you" +
                                                               " are not privileged",
                                                       stateOld,
                                                       stateNew),
                                                of(EMessageKey.RULE_PAYROLL_MONTH_STATE_CHANGE_MISSING_PRIVILEGE,
                                                   ImmutableList.of(stateOldTranslated, stateNewTranslated)));
            }
            else if (Objects.equals(stateOld, EPayrollMonthState.RELEASED) &&
                     Objects.equals(stateNew, EPayrollMonthState.UNRELEASED))
            {
                LocalDateTime exportedOn = payrollMonth.getExportedOn();
                User exportedBy = payrollMonth.getExportedBy();
                // Either export field alone marks the month as exported, for example an exportedBy
                // user with no exportedOn time.
                boolean alreadyExported = null != exportedOn || null != exportedBy;
                if (alreadyExported)
                {
                    // For an exported month only the export privilege is checked, so holding the
                    // plain unrelease privilege alone is not enough.
                    if (this.userService.hasPrivilege(EPrivilege.PAYROLL_MONTH_STATE__RELEASED_TO_UNRELEASED__EXPORTED))
                    {
                        return true;
                    }
                    throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE),
                                                    stateNew,
                                                    format("Payroll Month State cannot be changed from: %s to %s, you" +
                                                                   " are not privileged because its already exported",
                                                           stateOld,
                                                           stateNew),
                                                    of(EMessageKey.RULE_PAYROLL_MONTH_STATE_CHANGE_MISSING_PRIVILEGE__ALREADY_EXPORTED,
                                                       ImmutableList.of(stateOldTranslated, stateNewTranslated)));
                }
                // A month with neither export field set needs only the plain unrelease privilege.
                if (this.userService.hasPrivilege(EPrivilege.PAYROLL_MONTH_STATE__RELEASED_TO_UNRELEASED))
                {
                    return true;
                }
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE),
                                                stateNew,
                                                format("Payroll Month State cannot be changed from: %s to %s, you" +
                                                               " are not privileged",
                                                       stateOld,
                                                       stateNew),
                                                of(EMessageKey.RULE_PAYROLL_MONTH_STATE_CHANGE_MISSING_PRIVILEGE,
                                                   ImmutableList.of(stateOldTranslated, stateNewTranslated)));
            }
        }

        // Reached when the state is unchanged or the transition is neither of the two guarded
        // ones.
        return true;
    }

}

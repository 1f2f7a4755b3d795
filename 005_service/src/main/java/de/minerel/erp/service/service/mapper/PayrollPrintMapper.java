/*
 * Turns payroll calculation results, payroll month items and attendance records into flat
 * print-row objects for payslips and monthly payroll reports. Each public method walks its input
 * once and collects the rows into an immutable list in input order. The only state is the injected
 * MessageService, which supplies the display text for units. Missing senders or recipients become
 * id 0, personal number 0 and empty strings. Cost centers are looked up on the first day of the
 * item's accounting month, and "n/a" is printed when none is found.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportAuxiliaryPrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportIncentivePrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportSquadLeaderPrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipItemPrintRow;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import static com.google.common.base.MoreObjects.firstNonNull;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * <p>Mapper component that maps payroll objects to an appropriate object for the printing process (row/column format)</p>
 */
@Service
@RequiredArgsConstructor
public class PayrollPrintMapper {

    /**
     * Gives the unit display text: slip rows translate the unit's message code, while auxiliary
     * rows take the German text of the unit enum itself.
     */
    private final MessageService messageService;

    /**
     * Builds one payslip row per calculation result whose item type is not switched off for
     * printing. The result type's detail flag chooses which set of print flags applies to the
     * times, factor and value columns. A column whose chosen flag is not exactly TRUE is left
     * null, so that cell stays empty.
     */
    @Nonnull
    public Iterable<PayrollMonthSlipItemPrintRow> mapPayrollMonthSlipItemPrintRow(@NonNull final Iterable<WageTypeCalculationResult> wageTypeCalculationResults) {

        final ImmutableList.Builder<PayrollMonthSlipItemPrintRow> rowsBuilder = ImmutableList.builder();

        for (final WageTypeCalculationResult wageTypeCalculationResult : wageTypeCalculationResults) {

            final PayrollItemType payrollItemType = wageTypeCalculationResult.getPayrollItemType();
            // A null print flag counts as TRUE, so item types with no setting are printed by
            // default.
            final Boolean flagPrintRow = firstNonNull(payrollItemType.getFlagPrintRow(), Boolean.TRUE);

            if (flagPrintRow) {

                final Long id = payrollItemType.getId();
                // A result with no order gets sequence number -1.
                final Integer order = firstNonNull(wageTypeCalculationResult.getOrder(), -1);
                final EWageTypeCalculationResultType wageTypeCalculationResultType = wageTypeCalculationResult.getWageTypeCalculationResultType();
                final Boolean detailFlag = wageTypeCalculationResultType.detailFlag();
                final String name = payrollItemType.getName();
                final String description = wageTypeCalculationResult.getDescription();
                final BigDecimal descriptionValue = wageTypeCalculationResult.getDescriptionValue();

                final LaborUnionContract laborUnionContract = payrollItemType.getLaborUnionContract();
                // Item types without a union contract get a null contract id and an empty contract
                // name.
                final Long laborUnionContractId = (null != laborUnionContract ? laborUnionContract.getId() : null);
                final String laborUnionContractName = (null != laborUnionContract ? laborUnionContract.getName() : "");
                // A null unit falls back to UNKNOWN, so the translation always receives a message
                // code.
                final EPayrollItemUnit unit = firstNonNull(payrollItemType.getUnit(), EPayrollItemUnit.UNKNOWN);
                final String unitTranslated = messageService.translate(unit.messageCode());
                final Integer wageTypeNumber = payrollItemType.getWageTypeNumber();

                // Detail results read the three "Detail" flags and other results read the plain
                // flags. For example, a detail result uses getFlagPrintDetailTimes to decide
                // whether times is printed.
                final Boolean flagPrintTimes = (detailFlag ? payrollItemType.getFlagPrintDetailTimes() : payrollItemType.getFlagPrintTimes());
                final Boolean flagPrintFactor = (detailFlag ? payrollItemType.getFlagPrintDetailFactor() : payrollItemType.getFlagPrintFactor());
                final Boolean flagPrintValue = (detailFlag ? payrollItemType.getFlagPrintDetailValue() : payrollItemType.getFlagPrintValue());

                // Objects.equals against TRUE treats a null flag like false and avoids unboxing a
                // null Boolean. For example, flagPrintTimes null gives times null even if the
                // result carries a number.
                final BigDecimal times = Objects.equals(flagPrintTimes, Boolean.TRUE) ? wageTypeCalculationResult.getTimes() : null;
                final BigDecimal factor = Objects.equals(flagPrintFactor, Boolean.TRUE) ? wageTypeCalculationResult.getFactor() : null;
                final BigDecimal value = Objects.equals(flagPrintValue, Boolean.TRUE) ? wageTypeCalculationResult.getValue() : null;

                final PayrollMonthSlipItemPrintRow payrollMonthSlipItemPrintRow = new PayrollMonthSlipItemPrintRow();
                payrollMonthSlipItemPrintRow.setId(id);
                payrollMonthSlipItemPrintRow.setSequenceNumber(order);
                payrollMonthSlipItemPrintRow.setDetailFlag(detailFlag);
                payrollMonthSlipItemPrintRow.setName(name);
                payrollMonthSlipItemPrintRow.setDescription(description);
                payrollMonthSlipItemPrintRow.setDescriptionValue(descriptionValue);
                payrollMonthSlipItemPrintRow.setTimes(times);
                payrollMonthSlipItemPrintRow.setFactor(factor);
                payrollMonthSlipItemPrintRow.setValue(value);
                payrollMonthSlipItemPrintRow.setLaborUnionContractId(laborUnionContractId);
                payrollMonthSlipItemPrintRow.setLaborUnionContractName(laborUnionContractName);
                payrollMonthSlipItemPrintRow.setUnit(unitTranslated);
                payrollMonthSlipItemPrintRow.setWageTypeNumber(wageTypeNumber);
                rowsBuilder.add(payrollMonthSlipItemPrintRow);
            }
        }

        return rowsBuilder.build();
    }

    /**
     * Builds one auxiliary-wage report row per month item that has an item type; items without one
     * produce no row. The printed value is the item's amount scaled by a factor chosen by the item
     * type's unit.
     */
    @Nonnull
    public Iterable<PayrollMonthReportAuxiliaryPrintRow> mapPayrollMonthReportAuxiliaryPrintRow(@NonNull final BigDecimal effectiveWagePerHour,
                                                                                                @NonNull final Iterable<PayrollMonthItem> auxiliaryWages) {

        final ImmutableList.Builder<PayrollMonthReportAuxiliaryPrintRow> builder = ImmutableList.builder();

        for (final PayrollMonthItem auxiliaryWage : auxiliaryWages) {

            // Reduces the accounting month to a YearMonth so that atDay(1) can give the first day,
            // the date used for the cost-center lookups below.
            final YearMonth accountingMonth =
                    YearMonth.from(auxiliaryWage
                            .getPayrollMonth()
                            .getAccountingMonth());

            final User sender = auxiliaryWage.getSender();
            // Each sender field is guarded separately. A null sender yields id 0, personal number
            // 0, an empty name and an empty cost center, while a sender without a current cost
            // center gets "n/a".
            final Long senderId = (null != sender ? sender.getId() : 0L);
            final Integer senderPersonalNumber = (null != sender ? sender.getPersonalNumber() : 0);
            final String senderFullName = (null != sender ? sender.getFullName() : "");
            final String senderCostCenter = (null != sender ? EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth.atDay(1)).orElse("n/a") : "");

            final PayrollItemType payrollItemType = auxiliaryWage.getPayrollItemType();

            if (null != payrollItemType) {

                final Long payrollItemTypeId = payrollItemType.getId();
                final String payrollItemTypeName = payrollItemType.getName();
                final EPayrollItemUnit payrollItemTypeUnit = payrollItemType.getUnit();
                final BigDecimal factor = payrollItemType.getValue();
                final String payrollItemTypeUnitText = messageService.getDE(payrollItemTypeUnit);

                // A missing amount counts as zero, so the multiplication below always has a number
                // and the row shows 0.
                final BigDecimal amount = firstNonNull(auxiliaryWage.getValue(), BigDecimal.ZERO);

                final BigDecimal payrollItemTypeFactor;
                // HOUR multiplies by the effective hourly wage, DAY by the item type's own value
                // (or 1 if it has none), and every other unit by 1. For example, 8 hours at 15.50
                // gives 124.00, and 2 days with a type value of 40 gives 80.
                switch (payrollItemTypeUnit) {
                    case HOUR -> payrollItemTypeFactor = firstNonNull(effectiveWagePerHour, BigDecimal.ONE);
                    case DAY -> payrollItemTypeFactor = firstNonNull(factor, BigDecimal.ONE);
                    case VALUE -> payrollItemTypeFactor = BigDecimal.ONE;
                    default -> payrollItemTypeFactor = BigDecimal.ONE;
                }

                // BigDecimal.multiply adds the scales of its operands, so 8 × 15.50 yields 124.00
                // with scale 2 and no rounding.
                final BigDecimal value = amount.multiply(payrollItemTypeFactor);

                final String remarks = trimToEmpty(auxiliaryWage.getRemarks());

                builder.add(PayrollMonthReportAuxiliaryPrintRow.of(
                        senderId, senderPersonalNumber, senderFullName, senderCostCenter,
                        payrollItemTypeId, payrollItemTypeName,
                        payrollItemTypeUnitText,
                        amount, value, remarks));
            }
        }

        return builder.build();
    }

    /**
     * Builds one incentive report row per month item, without filtering. Sender and recipient are
     * resolved independently with the same null defaults and cost-center lookup. A missing value
     * becomes zero, and a missing quotation number or remark becomes an empty string.
     */
    @Nonnull
    public Iterable<PayrollMonthReportIncentivePrintRow> mapPayrollMonthReportIncentivePrintRow(@NonNull final Iterable<PayrollMonthItem> incentivePayrollMonthItems) {

        final ImmutableList.Builder<PayrollMonthReportIncentivePrintRow> builder = ImmutableList.builder();

        for (final PayrollMonthItem incentiveWage : incentivePayrollMonthItems) {

            final YearMonth accountingMonth =
                    YearMonth.from(incentiveWage
                            .getPayrollMonth()
                            .getAccountingMonth());

            final User sender = incentiveWage.getSender();
            final Long senderId = (null != sender ? sender.getId() : 0L);
            final Integer senderPersonalNumber = (null != sender ? sender.getPersonalNumber() : 0);
            final String senderFullName = (null != sender ? sender.getFullName() : "");
            final String senderCostCenter = (null != sender ? EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth.atDay(1)).orElse("n/a") : "");

            final User recipient = incentiveWage.getRecipient();
            final Long recipientId = (null != recipient ? recipient.getId() : 0L);
            final Integer recipientPersonalNumber = (null != recipient ? recipient.getPersonalNumber() : 0);
            final String recipientFullName = (null != recipient ? recipient.getFullName() : "");
            final String recipientCostCenter = (null != recipient ? EmployeeHelper.currentCostCenterNotFailing(recipient, accountingMonth.atDay(1)).orElse("n/a") : "");

            final String quotationNumber = trimToEmpty(incentiveWage.getQuotationNumber());

            final BigDecimal value = firstNonNull(incentiveWage.getValue(), BigDecimal.ZERO);

            final String remarks = trimToEmpty(incentiveWage.getRemarks());

            builder.add(PayrollMonthReportIncentivePrintRow.of(
                    senderId, senderPersonalNumber, senderFullName, senderCostCenter,
                    recipientId, recipientPersonalNumber, recipientFullName, recipientCostCenter,
                    quotationNumber, value, remarks));
        }

        return builder.build();
    }

    /**
     * Builds one squad-leader row per attendance record. The person comes from the attendance's
     * payroll month, the date is the attendance date, and each attendance counts as a quantity of
     * one.
     */
    @Nonnull
    public Iterable<PayrollMonthReportSquadLeaderPrintRow> mapPayrollMonthReportSquadLeaderPrintRow(@NonNull final Iterable<Attendance> squadLeaderAttendances) {

        final ImmutableList.Builder<PayrollMonthReportSquadLeaderPrintRow> builder = ImmutableList.builder();

        for (final Attendance attendance : squadLeaderAttendances) {

            // Only the user is null-guarded here; the attendance's payroll month is dereferenced
            // directly.
            final User sender = attendance.getPayrollMonth().getUser();
            final Long senderId = (null != sender ? sender.getId() : 0L);
            final Integer senderPersonalNumber = (null != sender ? sender.getPersonalNumber() : 0);
            final String senderFullName = (null != sender ? sender.getFullName() : "");
            final String senderCostCenter = "TODO";

            final LocalDate date = attendance.getDate();

            builder.add(PayrollMonthReportSquadLeaderPrintRow.of(senderId, senderPersonalNumber, senderFullName, "TODO", date, BigDecimal.ONE));
        }

        return builder.build();
    }

}

/*
 * Turns payroll item type entities into response objects, either singly or as a page, and writes
 * an update request back onto an existing entity. For responses, a missing enum becomes the name
 * of its fallback constant, a null flag becomes false, and linked entities are reduced to their id
 * and name. For updates, merge expects a bucket whose caller has already loaded the entity,
 * resolved its references and converted the enum values. The request itself supplies only the
 * plain text, number and flag fields.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.request.generic.PayrollItemTypeUpdateRequest;
import de.minerel.erp.common.response.generic.PayrollItemTypeCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.payroll.PayrollItemTypeUpdateBucket;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;
import de.minerel.erp.service.service.service.MessageService;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose final fields are filled through the constructor that Lombok generates.
 */
@Service
@RequiredArgsConstructor
public class PayrollItemTypeMapper {

    private final MessageService messageService;

    /**
     * Builds a fresh response object on each call, so the entity is never changed by mapping.
     */
    @Nonnull
    public PayrollItemTypeCommon map(@NonNull final PayrollItemType item) {

        final PayrollItemTypeCommon common = new PayrollItemTypeCommon();

        // Copies the properties handled by BaseMapper first, then sets the type-specific ones
        // below.
        BaseMapper.map(item, common);

        // now take care of the remaining properties

        common.setId(item.getId());

        final LaborUnionContract laborUnionContract = item.getLaborUnionContract();
        // The contract is optional; without one, its id and name are left unset on the response.
        if (null != laborUnionContract) {
            common.setLaborUnionContractId(laborUnionContract.getId());
            common.setLaborUnionContractName(laborUnionContract.getName());
        }

        common.setName(item.getName());

        // A null unit is sent as the string "UNKNOWN" rather than null, so clients always receive
        // an enum name.
        final EPayrollItemUnit unit = MoreObjects.firstNonNull(item.getUnit(), EPayrollItemUnit.UNKNOWN);
        final String unitAsString = unit.name();
        common.setUnit(unitAsString);

        common.setValue(item.getValue());
        common.setDescription(item.getDescription());
        common.setFlagDeductFromWage(item.getFlagDeductFromWage());
        common.setFlagVisibleInSelection(item.getFlagVisibleInSelection());

        // A null wage type is likewise sent as "NONE".
        final EWageType safeWageType = MoreObjects.firstNonNull(item.getWageType(), EWageType.NONE);
        final String wageTypeString = safeWageType.name();
        common.setWageType(wageTypeString);

        common.setWageTypeNumber(item.getWageTypeNumber());
        common.setSequentialNumber(item.getSequentialNumber());

        // The export and print result types fall back to NONE independently of each other.
        final EWageTypeCalculationResultType safeSbsWageTypeCalculationResultType = MoreObjects.firstNonNull(item.getSbsExportWageTypeCalculationResultType(),
                EWageTypeCalculationResultType.NONE
        );
        final String sbsWageTypeCalculationResultTypeString = safeSbsWageTypeCalculationResultType.name();
        common.setSbsExportWageTypeCalculationResultType(sbsWageTypeCalculationResultTypeString);

        final EWageTypeCalculationResultType safePrintWageTypeCalculationResultType = MoreObjects.firstNonNull(item.getPrintWageTypeCalculationResultType(),
                EWageTypeCalculationResultType.NONE
        );
        final String printWageTypeCalculationResultTypeString = safePrintWageTypeCalculationResultType.name();
        common.setPrintWageTypeCalculationResultType(printWageTypeCalculationResultTypeString);

        // A stored null and a stored false both reach the client as false.
        common.setFlagPrintTimes(MoreObjects.firstNonNull(item.getFlagPrintTimes(), Boolean.FALSE));
        common.setFlagPrintFactor(MoreObjects.firstNonNull(item.getFlagPrintFactor(), Boolean.FALSE));
        common.setFlagPrintValue(MoreObjects.firstNonNull(item.getFlagPrintValue(), Boolean.FALSE));

        common.setFlagSBSExportTimes(MoreObjects.firstNonNull(item.getFlagSBSExportTimes(), Boolean.FALSE));
        common.setFlagSBSExportFactor(MoreObjects.firstNonNull(item.getFlagSBSExportFactor(), Boolean.FALSE));
        common.setFlagSBSExportValue(MoreObjects.firstNonNull(item.getFlagSBSExportValue(), Boolean.FALSE));

        common.setFlagRemarksMandatory(MoreObjects.firstNonNull(item.getFlagRemarksMandatory(), Boolean.FALSE));
        common.setFlagProjectMandatory(MoreObjects.firstNonNull(item.getFlagProjectMandatory(), Boolean.FALSE));

        // Only the id and name of the referenced item type are exposed, not a recursively mapped
        // object.
        final PayrollItemType sbsValuePayrollItemType = item.getSbsValuePayrollItemType();
        if (null != sbsValuePayrollItemType) {
            common.setSbsValuePayrollItemTypeId(sbsValuePayrollItemType.getId());
            common.setSbsValuePayrollItemTypeName(sbsValuePayrollItemType.getName());
        }

        return common;
    }

    @Nonnull
    public PayrollItemTypePageCommon map(@NonNull final Page<PayrollItemType> page) {

        // The lambda receives totalElements before totalPages but hands totalPages first to the
        // page constructor; keep this order aligned if either signature changes.
        return BaseMapper.map(page,
                this::map,
                (pageNumber, pageSize, totalElements, totalPages, items) -> new PayrollItemTypePageCommon(pageNumber,
                        pageSize, totalPages, totalElements, items)
        );
    }

    @SuppressWarnings("DuplicatedCode")
    @Nonnull
    public PayrollItemType merge(@NonNull final PayrollItemTypeUpdateBucket payrollItemTypeUpdateBucket) {

        final PayrollItemType payrollItemType = payrollItemTypeUpdateBucket.getPayrollItemType();
        final PayrollItemTypeUpdateRequest request = payrollItemTypeUpdateBucket.getRequest();

        final LaborUnionContract laborUnionContract = payrollItemTypeUpdateBucket.getLaborUnionContract();
        // Both references are assigned even when null, which clears any link the entity had
        // before.
        payrollItemType.setLaborUnionContract(laborUnionContract);

        final PayrollItemType sbsValuePayrollItemType = payrollItemTypeUpdateBucket.getSbsValuePayrollItemType();
        payrollItemType.setSbsValuePayrollItemType(sbsValuePayrollItemType);

        // trimToEmpty turns null into "" and "  Bonus " into "Bonus", so name and description are
        // never stored as null.
        payrollItemType.setName(StringUtils.trimToEmpty(request.getName()));
        payrollItemType.setDescription(StringUtils.trimToEmpty(request.getDescription()));
        // Value and numbers are copied unchanged, including null.
        payrollItemType.setValue(request.getValue());

        payrollItemType.setWageTypeNumber(request.getWageTypeNumber());
        payrollItemType.setSequentialNumber(request.getSequentialNumber());

        // Flags are stored exactly as requested, nulls included; map later reports a null flag as
        // false.
        payrollItemType.setFlagVisibleInSelection(request.getFlagVisibleInSelection());
        payrollItemType.setFlagDeductFromWage(request.getFlagDeductFromWage());
        payrollItemType.setFlagPrintTimes(request.getFlagPrintTimes());
        payrollItemType.setFlagPrintFactor(request.getFlagPrintFactor());
        payrollItemType.setFlagPrintValue(request.getFlagPrintValue());

        payrollItemType.setFlagSBSExportTimes(request.getFlagSBSExportTimes());
        payrollItemType.setFlagSBSExportFactor(request.getFlagSBSExportFactor());
        payrollItemType.setFlagSBSExportValue(request.getFlagSBSExportValue());

        payrollItemType.setFlagRemarksMandatory(request.getFlagRemarksMandatory());
        payrollItemType.setFlagProjectMandatory(request.getFlagProjectMandatory());

        // Unit and wage type come as enums already resolved into the bucket, not as raw request
        // strings.
        payrollItemType.setUnit(payrollItemTypeUpdateBucket.getPayrollItemUnit());
        payrollItemType.setWageType(payrollItemTypeUpdateBucket.getWageType());

        // The bucket's SBS result type getter feeds the entity's SBS export result type setter.
        payrollItemType.setPrintWageTypeCalculationResultType(payrollItemTypeUpdateBucket.getPrintWageTypeCalculationResultType());
        payrollItemType.setSbsExportWageTypeCalculationResultType(payrollItemTypeUpdateBucket.getSbsWageTypeCalculationResultType());

        return payrollItemType;
    }

}

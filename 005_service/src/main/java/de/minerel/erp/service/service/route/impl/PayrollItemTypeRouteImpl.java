/*
 * Serves payroll item types: it pages and looks them up, creates and updates them, and maps
 * entities to common response objects. Create and update share one path and differ only in the
 * target entity. Create uses a fresh entity from the factory, while update loads the existing
 * entity by id. The bucket helper then resolves the request's referenced ids and string codes into
 * entities and enum values. The mapper merges that bucket into the target, the handler persists
 * it, and the mapper converts the persisted result. Collaborators arrive through the
 * Lombok-generated all-args constructor.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.request.generic.PayrollItemTypeUpdateRequest;
import de.minerel.erp.common.response.generic.PayrollItemTypeCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.payroll.PayrollItemTypeUpdateBucket;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.LaborUnionContractHandler;
import de.minerel.erp.service.service.handler.PayrollItemTypeHandler;
import de.minerel.erp.service.service.mapper.PayrollItemTypeMapper;
import de.minerel.erp.service.service.route.PayrollItemTypeRoute;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@AllArgsConstructor
public class PayrollItemTypeRouteImpl implements PayrollItemTypeRoute {

    private final EntityFactory entityFactory;

    private final LaborUnionContractHandler laborUnionContractHandler;

    private final PayrollItemTypeHandler handler;

    private final PayrollItemTypeMapper mapper;

    /* **************************************************************************************************************
     * Routing/ Controller Methods
     * *************************************************************************************************************/

    @Nonnull
    @Override
    public PayrollItemTypePageCommon page(final int page, final int size) {
        // The page is zero-based. Spring's PageRequest.of throws IllegalArgumentException for a
        // negative page or a size below one.
        return this.mapper.map(this.handler.page(PageRequest.of(page, size)));
    }

    @Nonnull
    @Override
    public PayrollItemTypeCommon byId(final long id) {
        // The handler's lookup result is mapped directly, with no empty check in this method.
        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Nonnull
    @Override
    public PayrollItemTypeCommon create(@NonNull final PayrollItemTypeUpdateRequest request) {
        // A fresh entity serves as the merge target. From here on it follows the same bucket,
        // merge and persist path as update.
        final PayrollItemType payrollItemType = this.entityFactory.payrollItemType();
        final PayrollItemTypeUpdateBucket bucket = bucket(request, payrollItemType);

        return mergeAndPersist(bucket);
    }

    @Nonnull
    @Override
    public PayrollItemTypeCommon update(final long id, @NonNull final PayrollItemTypeUpdateRequest request) {
        // The stored entity becomes the merge target instead of a new one. Apart from that, the
        // flow matches create exactly.
        final PayrollItemType payrollItemType = this.handler.byIdFailing(id);
        final PayrollItemTypeUpdateBucket bucket = bucket(request, payrollItemType);

        return mergeAndPersist(bucket);
    }

    /* **************************************************************************************************************
     * Internal Helper Methods
     * *************************************************************************************************************/

    @Nonnull
    private PayrollItemTypeCommon mergeAndPersist(@NonNull final PayrollItemTypeUpdateBucket payrollItemTypeUpdateBucket) {
        // The merge must happen before persisting. The entity returned by the handler, not the
        // merged one, is mapped, so the response reflects what update returned.
        final PayrollItemType merged = this.mapper.merge(payrollItemTypeUpdateBucket);

        final PayrollItemType updated = this.handler.update(merged);

        return this.mapper.map(updated);
    }

    @Nonnull
    private PayrollItemTypeUpdateBucket bucket(@NonNull final PayrollItemTypeUpdateRequest request,
                                               @NonNull final PayrollItemType payrollItemType) {
        final LaborUnionContract laborUnionContract;
        {
            // This reference is optional. A null id leaves the contract null in the bucket, while
            // a non-null id goes through the failing lookup.
            final Long laborUnionContractId = request.getLaborUnionContractId();

            laborUnionContract = null != laborUnionContractId
                    ? this.laborUnionContractHandler.byIdFailing(laborUnionContractId)
                    : null;
        }
        final PayrollItemType sbsValuePayrollItemType;
        {
            final Long sbsValuePayrollItemTypeId = request.getSbsValuePayrollItemTypeId();

            // The same optional rule applies here. The referenced item type is loaded through this
            // route's own payroll item type handler.
            sbsValuePayrollItemType = null != sbsValuePayrollItemTypeId
                    ? this.handler.byIdFailing(sbsValuePayrollItemTypeId)
                    : null;
        }
        final EPayrollItemUnit payrollItemUnit;
        {
            final String unitString = request.getUnit();
            // The unit, the wage type and both result types have no null branch. Their raw request
            // strings go straight to the lookupFailing methods.
            payrollItemUnit = EPayrollItemUnit.lookupFailing(unitString);
        }
        final EWageType wageType;
        {
            final String wageTypeString = request.getWageType();
            wageType = EWageType.lookupFailing(wageTypeString);
        }
        final EWageTypeCalculationResultType sbsWageTypeCalculationResultType;
        {
            final String sbsExportWageTypeCalculationResultType = request.getSbsExportWageTypeCalculationResultType();
            // The request getter carries an Export name, but the result is stored as the sbs
            // result type.
            sbsWageTypeCalculationResultType = EWageTypeCalculationResultType.lookupFailing(sbsExportWageTypeCalculationResultType);
        }
        final EWageTypeCalculationResultType printWageTypeCalculationResultType;
        {
            final String printExportWageTypeCalculationResultType = request.getPrintWageTypeCalculationResultType();
            printWageTypeCalculationResultType = EWageTypeCalculationResultType.lookupFailing(printExportWageTypeCalculationResultType);
        }

        // The print result type is passed before the sbs result type, the reverse of the order in
        // which they are resolved above. Keep this order aligned with the signature of of when
        // adding arguments.
        return PayrollItemTypeUpdateBucket.of(payrollItemType, request, laborUnionContract, sbsValuePayrollItemType,
                payrollItemUnit, wageType, printWageTypeCalculationResultType, sbsWageTypeCalculationResultType
        );
    }
}

/*
 * Spring service that handles PayrollItemType entities through the shared handler base, with
 * update and delete hooks that return the item unchanged. It adds two reads. One joins the item
 * types attached to a labor union contract with those bound to no contract. The other returns one
 * page of types chosen by a filter object and sorted by name. Both reads go through the typed
 * repository stored at construction.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.payroll.PayrollItemTypeFilter;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.repository.PayrollItemTypeRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class PayrollItemTypeHandler extends BaseHandler<PayrollItemType> {

    private static final Logger WARN = LogManager.getLogger(PayrollItemTypeHandler.class);

    private final PayrollItemTypeRepository repository;

    @Override
    protected Class<PayrollItemType> clazz() {
        return PayrollItemType.class;
    }

    @Autowired
    public PayrollItemTypeHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final PayrollItemTypeRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected PayrollItemType beforeUpdate(final @NonNull PayrollItemType item) {
        return item;
    }

    @Nonnull
    @Override
    protected PayrollItemType beforeDelete(final @NonNull PayrollItemType item) {
        return item;
    }

    @Nonnull
    @Override
    protected PayrollItemType afterUpdate(final @NonNull PayrollItemType item) {
        return item;
    }

    @Nonnull
    @Override
    protected PayrollItemType afterDelete(final @NonNull PayrollItemType item) {
        return item;
    }

    public @Nonnull
    Iterable<PayrollItemType> relevantUnique(final @NonNull LaborUnionContract laborUnionContract) {
        // A contract whose item-type collection is null is treated like one with none, so only the
        // contract-free types are returned.
        Iterable<PayrollItemType> payrollItemTypesContract = MoreObjects.firstNonNull(laborUnionContract.getPayrollItemTypes(),
                ImmutableSet.of());
        Iterable<PayrollItemType> payrollItemTypesWithoutContract = repository.findAllByLaborUnionContractIsNull();
        // Contract types come first, then the contract-free ones, concatenated as found. Example:
        // a contract with A and B plus contract-free C yields A, B, C. The builder throws
        // NullPointerException on a null element.
        return ImmutableList.<PayrollItemType>builder()
                .addAll(payrollItemTypesContract)
                .addAll(payrollItemTypesWithoutContract)
                .build();
    }

    public @Nonnull
    Page<PayrollItemType> all(final @NonNull PayrollItemTypeFilter payrollItemTypeFilter) {
        int page = payrollItemTypeFilter.getPage();
        int size = payrollItemTypeFilter.getSize();

        // The page index is zero-based. Spring's PageRequest.of throws IllegalArgumentException
        // for a negative page or a size below 1. Results are sorted ascending by the name
        // property.
        PageRequest pageRequest = PageRequest.of(page, size, Sort.Direction.ASC, "name");
        return repository
                .findAll(Specification.where(PayrollItemTypeRepository.filter(payrollItemTypeFilter)), pageRequest);
    }
}

/*
 * Queries payroll item types either through a Criteria specification built from a
 * PayrollItemTypeFilter or through a derived query for types bound to no labor union contract. The
 * specification joins its optional restrictions, on selection visibility and on contract, with
 * AND.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.internal.payroll.PayrollItemTypeFilter;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PayrollItemTypeRepository extends JpaRepository<PayrollItemType, Long>, JpaSpecificationExecutor<PayrollItemType> {

    /**
     * @param payrollItemTypeFilter the filter definitions
     * @return the specification
     */
    @Nonnull
    static Specification<PayrollItemType> filter(@NonNull final PayrollItemTypeFilter payrollItemTypeFilter) {
        // The intersection cast makes the lambda serializable as well as a Specification. The
        // filter's values are read each time the predicate is built, not when the specification is
        // created.
        return (Specification<PayrollItemType> & Serializable)
                (root, cq, builder) -> {

                    final boolean all = payrollItemTypeFilter.isAll();
                    final Iterable<LaborUnionContract> laborUnionContracts = payrollItemTypeFilter.getLaborUnionContracts();

                    final List<Predicate> predicates = Lists.newArrayList();

                    // Unless the filter asks for all types, only those flagged visible in
                    // selection are kept.
                    if (!all) {
                        predicates.add(builder.equal(root.get("flagVisibleInSelection"), true));
                    }

                    // When contracts are given, a type matches if its contract is one of them or
                    // if it has none, so global types are always included. An empty iterable adds
                    // no contract restriction.
                    if (!Iterables.isEmpty(laborUnionContracts)) {
                        predicates.add(
                                builder.or(
                                        builder.in(root.get("laborUnionContract")).value(laborUnionContracts),
                                        builder.isNull(root.get("laborUnionContract"))
                                )
                        );
                    }

                    // With no predicates, and() over an empty array is a conjunction that matches
                    // every row; for example, all set with no contracts returns every type.
                    return builder.and(predicates.toArray(new Predicate[0]));
                };
    }

    /**
     * @return the globally available payroll items
     */
    @Nonnull
    Iterable<PayrollItemType> findAllByLaborUnionContractIsNull();
}

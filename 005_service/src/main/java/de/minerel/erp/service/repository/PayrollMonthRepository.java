/*
 * Spring Data JPA repository for PayrollMonth that mixes derived finders, JPQL queries and static
 * helpers which build Criteria specifications and predicates for the JpaSpecificationExecutor
 * methods. filter turns a whole PayrollMonthFilter into one specification. The other helpers each
 * return an Optional, which is empty when their input gives nothing to restrict, so callers can
 * add only what is present. The helpers that take a Join to PayrollMonthItem capture that join, so
 * the join must come from the same query the resulting predicate or specification is applied to.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType;
import de.minerel.erp.service.model.internal.payroll.IAggregatedPayrollUser;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthFilter;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PayrollMonthRepository extends JpaRepository<PayrollMonth, Long>, JpaSpecificationExecutor<PayrollMonth>
{

    @Nonnull
    static Specification<PayrollMonth> filter(@NonNull final PayrollMonthFilter payrollMonthFilter)
    {
        // The intersection cast with Serializable makes the lambda serializable. All collected
        // predicates are ANDed at the end, so a filter that adds none matches every row.
        return (Specification<PayrollMonth> & Serializable) (root, cq, builder) ->
        {
            final CostCenterFilter costCenterFilter = payrollMonthFilter.getCostCenterFilter();

            final String costCenter = costCenterFilter.getCostCenter();
            final ECostCenterFilterType costCenterFilterType = costCenterFilter.getCostCenterFilterType();
            final Range<LocalDate> accountingMonth = payrollMonthFilter.getAccountingMonth();

            final List<Predicate> predicates = Lists.newArrayList();

            // EQ falls through and additionally applies the prefix match
            switch (costCenterFilterType)
            {
                case EQ:
                    predicates.add(builder.equal(root.get("costCenter"), costCenter));
                case STARTS_WITH:
                    // The cost center is used unescaped as a prefix, so "41" matches "41", "410"
                    // and "4123", and any % or _ inside it acts as a wildcard.
                    predicates.add(builder.like(root.get("costCenter"), costCenter + "%"));
                    break;
                // Any other filter type adds no cost center restriction.
                default:
                    break;
            }

            // Only presence of a bound is checked, not its BoundType, so both ends compare
            // inclusively even for an open Range.
            if (accountingMonth.hasLowerBound())
            {
                @NonNull final LocalDate localDate = accountingMonth.lowerEndpoint();
                predicates.add(builder.greaterThanOrEqualTo(root.get("accountingMonth"), localDate));
            }
            if (accountingMonth.hasUpperBound())
            {
                @NonNull final LocalDate localDate = accountingMonth.upperEndpoint();
                predicates.add(builder.lessThanOrEqualTo(root.get("accountingMonth"), localDate));
            }

            final boolean includeTemporary = payrollMonthFilter.isIncludeTemporary();
            if (!includeTemporary)
            {
                // Unless temporary months are wanted, only states in EPayrollMonthState.ALL_ACTIVE
                // pass; the set is copied for the IN clause.
                predicates.add(root.get("payrollMonthState").in(ImmutableSet.copyOf(EPayrollMonthState.ALL_ACTIVE)));
            }

            final boolean includeInactive = payrollMonthFilter.isIncludeInactive();
            if (!includeInactive && (accountingMonth.hasLowerBound() || accountingMonth.hasUpperBound()))
            {

                // Applied only when accountingMonth has a bound. The lower bound's month is the
                // reference, or the upper bound's month if there is no lower bound, e.g.
                // 2024-03-17 gives 2024-03-01 to 2024-03-31.
                final LocalDate referenceDate = accountingMonth.hasLowerBound() ? accountingMonth.lowerEndpoint() : accountingMonth.upperEndpoint();
                final YearMonth referenceMonth = YearMonth.from(referenceDate);
                final LocalDate referenceMonthBegin = referenceMonth.atDay(1);
                final LocalDate referenceMonthEnd = referenceMonth.atEndOfMonth();

                // These are inner joins, so a month drops out when its user has no cost center or
                // no contract overlapping the reference month. Each overlapping cost center and
                // contract row is joined separately and no distinct is set.
                final Join<PayrollMonth, User> userJoin = root.join("user");

                final Join<User, UserCostCenter> userCC = userJoin.join("userCostCenters");
                final Path<LocalDate> validBeginPathCC = userCC.get("validBegin");
                final Path<LocalDate> validEndPathCC = userCC.get("validEnd");

                // Interval overlap test: validity 2024-02-15 to 2024-03-05 overlaps March because
                // it begins before 2024-03-31 and ends after 2024-03-01. A null validEnd compares
                // as unknown and excludes the row.
                predicates.add(
                        builder.and(
                                builder.lessThanOrEqualTo(validBeginPathCC, referenceMonthEnd),
                                builder.greaterThanOrEqualTo(validEndPathCC, referenceMonthBegin)
                        )
                );

                // The contract overlap is checked independently of the cost center, so the two
                // only need to overlap the month, not each other.
                final Join<User, EmployeeContract> userEC = userJoin.join("employeeContracts");
                final Path<LocalDate> validBeginPathEC = userEC.get("validBegin");
                final Path<LocalDate> validEndPathEC = userEC.get("validEnd");

                predicates.add(
                        builder.and(
                                builder.lessThanOrEqualTo(validBeginPathEC, referenceMonthEnd),
                                builder.greaterThanOrEqualTo(validEndPathEC, referenceMonthBegin)
                        )
                );

            }

            return builder.and(predicates.toArray(new Predicate[]{}));
        };
    }

    @Nonnull
    static Optional<Specification<PayrollMonth>> accountingMonthBetween(@NonNull final Range<LocalDate> accountingMonthRange)
    {
        // An empty Range such as [a..a) yields no specification. Otherwise both endpoints are
        // read, and Guava throws IllegalStateException for a range missing either bound.
        if (accountingMonthRange.isEmpty())
        {
            return Optional.empty();
        }

        // Both ends are moved to the first of their month and the column is passed through
        // BaseRepository.truncToMonth. For 2024-01-20..2024-03-05 the comparison is BETWEEN
        // 2024-01-01 AND 2024-03-01, inclusive at both ends.
        final LocalDate from = accountingMonthRange.lowerEndpoint().withDayOfMonth(1);
        final LocalDate to = accountingMonthRange.upperEndpoint().withDayOfMonth(1);

        final Specification<PayrollMonth> specification = (Specification<PayrollMonth> & Serializable) (item, query, builder) -> {

            final Expression<LocalDate> accountingMonth = BaseRepository.truncToMonth(builder, item.get("accountingMonth"));

            return builder.between(accountingMonth, from, to);
        };

        return Optional.of(specification);
    }

    @Nonnull
    static Optional<Specification<PayrollMonth>> noQuotationNumberEnded(@NonNull final Join<PayrollMonth, PayrollMonthItem> childrenProd)
    {
        // The root parameter is unused; the test runs on the captured item join. The result is
        // always present.
        final Specification<PayrollMonth> specification = (Specification<PayrollMonth> & Serializable) (item, query, builder) -> {
            final Subquery<Quotation> subquery = query.subquery(Quotation.class);
            final Root<Quotation> subRoot = subquery.from(Quotation.class);
            final Predicate joinPredicate = builder.equal(childrenProd.get("quotationNumber"), subRoot.get("quotationNumber"));

            // A quotation counts as ended when flagOrderEnd is true or its stage is ARCHIVED.
            final Predicate stageEndPredicate = builder.or(
                    builder.equal(subRoot.get("flagOrderEnd"), true),
                    subRoot.get("stageState").in(ImmutableSet.of(EQStageState.ARCHIVED))
            );

            subquery.select(subRoot).where(joinPredicate, stageEndPredicate);
            // NOT EXISTS also keeps items whose quotation number matches no Quotation row at all.
            return builder.exists(subquery).not();
        };

        return Optional.of(specification);
    }

    @Nonnull
    static Optional<Predicate> sendersIn(@NonNull final Join<PayrollMonth, PayrollMonthItem> childrenProd, @NonNull final Iterable<User> senders)
    {
        // An empty sender list yields no predicate rather than an empty IN list.
        if (Iterables.isEmpty(senders))
        {
            return Optional.empty();
        }
        final Predicate predicate = childrenProd.get("sender")
                                                .in(ImmutableSet.copyOf(senders));

        return Optional.of(predicate);
    }

    @Nonnull
    static Optional<Predicate> payrollItemClazzIn(@NonNull final Join<PayrollMonth, PayrollMonthItem> childrenProd_P_PMI, @NonNull final Iterable<EPayrollItemClazz> payrollItemClazzes)
    {
        if (Iterables.isEmpty(payrollItemClazzes))
        {
            return Optional.empty();
        }
        // Returns no predicate when the class list is empty; otherwise it tests the item's class
        // against a copied set.
        return Optional.of(childrenProd_P_PMI.get("payrollItemClazz").in(ImmutableSet.copyOf(payrollItemClazzes)));
    }

    @Nonnull
    static Optional<Predicate> quotationNumberIn(@NonNull final Join<PayrollMonth, PayrollMonthItem> childrenProd_P_PMI, @NonNull final Iterable<String> quotationNumbers)
    {
        // Same pattern with inverted branches: a non-empty list gives an IN predicate, and an
        // empty one gives nothing.
        if (!Iterables.isEmpty(quotationNumbers))
        {
            return Optional.of(
                    childrenProd_P_PMI.get("quotationNumber").in(ImmutableSet.copyOf(quotationNumbers))
            );
        }
        return Optional.empty();
    }

    @Nonnull
    Optional<PayrollMonth> findByReferenceId(@NonNull final String referenceId);

    /**
     * Returning Optional means at most one row is expected; Spring Data raises an exception if
     * several match.
     */
    @Nonnull
    Optional<PayrollMonth> findByUserAndAccountingMonth(@NonNull final User user,
                                                        @NonNull final LocalDate accountingMonth);

    @Nonnull
    Iterable<PayrollMonth> findByUserInAndAccountingMonth(@NonNull final Iterable<User> users,
                                                          @NonNull final LocalDate accountingMonth);

    /**
     * Matches months on or after the given date, inclusive.
     */
    @Nonnull
    Iterable<PayrollMonth> findByAccountingMonthGreaterThanEqual(@NonNull final LocalDate accountingMonth);

    /**
     * The conditions on a.employeeDayType and u.id in the WHERE clause drop the rows that the left
     * joins kept unmatched. So months without an attendance of the given types, and months of the
     * excluded user, are not returned.
     */
    @Query("select p from PayrollMonth p" +
            " left join p.attendances a" +
            " left join p.user u" +
            " where u.id != :excludeUserId " +
            " and p.accountingMonth = :accountingMonth " +
            " and a.employeeDayType in :employeeDayTypes")
    @Nonnull
    Iterable<PayrollMonth> payrollMonthsWithAttendanceDayTypes(@Param("excludeUserId") @NonNull final Long excludeUserId,
                                                               @Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                               @Param("employeeDayTypes") @NonNull final Iterable<EAttendanceDayType> employeeDayTypes);

    /**
     * Rows are projected into IAggregatedPayrollUser by alias. There is one row per cost center
     * and employee contract valid on the exact accountingMonth date, with inclusive ends.
     * contractId is the labor union contract's id, not the employee contract's.
     */
    @Query("" +
            "SELECT   p.id as payrollMonthId, cc.costCenter as costCenter, c.id as contractId, u.id as userId " +
            "FROM    PayrollMonth p " +
            "   JOIN p.user u " +
            "   JOIN u.userCostCenters cc " +
            "   JOIN u.employeeContracts ec " +
            "   JOIN ec.laborUnionContract c " +
            "WHERE    p.accountingMonth = :accountingMonth " +
            "   AND p.payrollMonthState = :payrollMonthState " +
            "   AND cc.validBegin <= :accountingMonth AND cc.validEnd >= :accountingMonth " +
            "   AND ec.validBegin <= :accountingMonth AND ec.validEnd >= :accountingMonth " +
            "ORDER BY p.id" +
            "")
    @Nonnull
    Iterable<IAggregatedPayrollUser> payrollIdAndUserIdForMonth(@Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                                @Param("payrollMonthState") @NonNull final EPayrollMonthState payrollMonthState);

    /**
     * Spring Data ignores the words between find and By, so "Released" does not filter. The state
     * restriction comes only from payrollMonthStates.
     */
    @Nonnull
    Iterable<PayrollMonth> findReleasedPayrollMonthsByUserInAndAccountingMonthEqualsAndPayrollMonthStateIn(@NonNull final Iterable<User> users,
                                                                                                           @NonNull final LocalDate accountingMonth,
                                                                                                           @NonNull final Iterable<EPayrollMonthState> payrollMonthStates);

    /**
     * Only ids that exist are returned, ordered by the user's personal number; unknown ids are
     * dropped.
     */
    @Query("select p.id from PayrollMonth p join p.user u where p.id in :ids order by u.personalNumber")
    Iterable<Long> idsSortedByPersonalNumber(@NonNull final Iterable<Long> ids);

    /**
     * Orders by last name, then first name; the order between identical names is not fixed.
     */
    @Query("select p.id from PayrollMonth p join p.user u where p.id in :ids order by u.lastName, u.firstName")
    Iterable<Long> idsSortedByName(@NonNull final Iterable<Long> ids);

}

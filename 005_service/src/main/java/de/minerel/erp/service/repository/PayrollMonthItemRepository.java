package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.internal.payroll.EPayrollItemClazzFilterOption;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemFilterOption;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Payroll month items, including a specification for one accounting month with sender and
 * recipient selections.
 */
public interface PayrollMonthItemRepository extends JpaRepository<PayrollMonthItem, Long>, JpaSpecificationExecutor<PayrollMonthItem> {

    /**
     * @param accountingMonth             the target accounting month
     * @param senders                     the accountable senders for the correction item
     * @param recipients                  the accountable recipients for the correction item
     * @param payrollItemFilterOption     the filter option how to apply the sender/recipient selection
     * @param payrollItemClazzFilterOption the filter option for the clazz
     * @return a filter definition
     */
    @Nonnull
    static Specification<PayrollMonthItem> filter(@NonNull final YearMonth accountingMonth,
                                                  @NonNull final Collection<User> senders,
                                                  @NonNull final Collection<User> recipients,
                                                  @NonNull final EPayrollItemFilterOption payrollItemFilterOption,
                                                  @NonNull final EPayrollItemClazzFilterOption payrollItemClazzFilterOption) {
        // The lambda reads only its captured parameters, so the same specification can be reused
        // across queries.
        return (Specification<PayrollMonthItem> & Serializable) (root, cq, cb) -> {
            // Left joins keep items that have no sender, recipient or payroll month. Those items
            // then fail the later comparisons on the joined values, and the month comparison
            // always applies.
            final Join<PayrollMonthItem, User> senderProd = root.join("sender", JoinType.LEFT);
            final Join<PayrollMonthItem, User> recipientProd = root.join("recipient", JoinType.LEFT);
            final Join<PayrollMonthItem, PayrollMonth> payrollMonthProd = root.join("payrollMonth", JoinType.LEFT);

            final List<Predicate> predicates = new ArrayList<>();

            final ImmutableSet<EPayrollItemClazz> payrollItemClasses;
            // Any clazz option other than the two single-class cases falls back to all enum
            // values, so the clazz itself is not restricted.
            switch (payrollItemClazzFilterOption) {
                case AUXILIARY_WAGE:
                    payrollItemClasses = ImmutableSet.of(EPayrollItemClazz.AUXILIARY_WAGE);
                    break;
                case INCENTIVE_PAYMENT:
                    payrollItemClasses = ImmutableSet.of(EPayrollItemClazz.INCENTIVE_PAYMENT);
                    break;
                default:
                    payrollItemClasses = ImmutableSet.copyOf(EPayrollItemClazz.values());
                    break;
            }

            // This is never empty while the enum has constants. The check only keeps an empty IN
            // list out of the query.
            if (!payrollItemClasses.isEmpty()) {
                predicates.add(root.get("payrollItemClazz").in(payrollItemClasses));
            }

            // The sender and recipient rules apply only if at least one collection is non-empty.
            // If one of them is empty, an IN on it matches nothing, and its negated form matches
            // everything.
            if (!Iterables.isEmpty(senders) || !Iterables.isEmpty(recipients)) {
                {
                    final Predicate senderIn = senderProd.in(senders);
                    final Predicate recipientIn = recipientProd.in(recipients);
                    // The child business unit option is handled exactly like sender in AND
                    // recipient in. Any other option adds no sender or recipient predicate.
                    switch (payrollItemFilterOption) {
                        case SENDER_IN_BUSINESS_UNIT:
                            predicates.add(senderIn);
                            break;
                        case RECIPIENT_IN_BUSINESS_UNIT:
                            predicates.add(recipientIn);
                            break;
                        case SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT:
                            predicates.add(cb.or(senderIn, recipientIn));
                            break;
                        case SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT:
                        case SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT:
                            predicates.add(cb.and(senderIn, recipientIn));
                            break;
                        case SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT:
                            predicates.add(cb.and(senderIn, recipientIn.not()));
                            break;
                        case SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT:
                            predicates.add(cb.and(senderIn.not(), recipientIn));
                            break;
                        default:
                            break;
                    }
                }
            }


            // Accounting months are stored as the first day of the month. For example, 2023-05
            // gives 2023-05-01, so only an exact match on that date selects the month.
            final LocalDate referenceDate = accountingMonth.atDay(1);


            predicates.add(cb.equal(payrollMonthProd.get("accountingMonth"), referenceDate));

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * @param referenceId the integration reference id
     * @return the payroll month item where the reference id matches
     */
    @Nonnull
    Optional<PayrollMonthItem> findByReferenceId(
            @NonNull final String referenceId);

    /**
     * @param payrollItemClazz the type of payroll item
     * @param accountingMonth  the accounting month to look at
     * @param recipient        the recipient
     * @return a list of wages assigned to the accounting month and user
     */
    @Nonnull
    @Query("select pmi from PayrollMonthItem pmi " +
            "join pmi.payrollMonth pm " +
            "where " +
            " pmi.payrollItemClazz = :payrollItemClazz " +
            " AND pm.accountingMonth = :accountingMonth " +
            " AND pmi.recipient = :recipient " +
            " order by pmi.id")
    Iterable<PayrollMonthItem> wagesAssignedToPayroll(@Param("payrollItemClazz") @NonNull final EPayrollItemClazz payrollItemClazz,
                                                      @Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                      @Param("recipient") @NonNull final User recipient);

    /**
     * @param payrollItemClazz the payroll item clazz
     * @param accountingMonth  the accounting month
     * @param user             the user
     * @return the routed wages for that month and user
     */
    @Nonnull
    @Query("select pmi " +
            "from PayrollMonthItem pmi  " +
            "join pmi.payrollMonth pm  " +
            "join pmi.payrollItemType pit1  " +
            "join pit1.sbsValuePayrollItemType pit2 " +
            "where " +
            " pmi.payrollItemClazz = :payrollItemClazz " +
            " AND pm.accountingMonth = :accountingMonth " +
            " AND pm.user = :user " +
            " AND (pit1.wageType = 'INCENTIVE_WAGE' OR pit2.wageType = 'INCENTIVE_WAGE' ) " +
            " order by pmi.id")
    Iterable<PayrollMonthItem> routedWagesAssignedToPayroll(@Param("payrollItemClazz") @NonNull final EPayrollItemClazz payrollItemClazz,
                                                            @Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                            @Param("user") @NonNull final User user);

    /**
     * @param sourceStage                the affected source stage
     * @param targetStage                the source stage's replacement
     * @param targetStageQuotationNumber the target stage's quotation number
     * @return the number of affected payroll month items
     */
    @Modifying
    @Query("update PayrollMonthItem pmi " +
            " set " +
            "  pmi.quotation = :targetStage, " +
            " pmi.quotationNumber = :targetStageQuotationNumber " +
            "where " +
            " pmi.quotation = :sourceStage")
    int patchStage(@Param("sourceStage") @NonNull final Quotation sourceStage,
                   @Param("targetStage") @NonNull Quotation targetStage,
                   @Param("targetStageQuotationNumber") @NonNull String targetStageQuotationNumber);

    /**
     * @param quotation the quotation
     * @return the related pmi entries
     */
    @Nonnull
    Iterable<PayrollMonthItem> findAllByQuotation(@NonNull final Quotation quotation);


    /**
     * @param assignedUser  the sending user
     * @param referenceDate accounting months after this date are considered
     * @return distinct quotation numbers of the user's payments whose quotation is not flagged as order end
     */
    @Nonnull
    @Query("SELECT " +
            "  distinct pmi.quotationNumber " +
            "FROM " +
            "  PayrollMonthItem pmi join pmi.payrollMonth pm " +
            "WHERE " +
            "  pmi.sender = :assignedUser " +
            "   AND pm.accountingMonth > :referenceDate " +
            "   AND NOT exists ( select q from Quotation q where q.flagOrderEnd = true AND q.quotationNumber = pmi.quotationNumber )" +
            "ORDER BY pmi.quotationNumber")
    List<String> quotationNumbersFromPaymentsForSenderBesideMeasurement(@Param("assignedUser") @NonNull final User assignedUser,
                                                                        @Param("referenceDate") @NonNull final LocalDate referenceDate);
}

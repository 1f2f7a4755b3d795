/*
 * Spring service that reads and writes payroll months, each keyed by user and by an accounting
 * month stored as the first day of that month. Standard persistence runs through the inherited
 * base handler, and only the delete hook adds work, handing each child item to the item handler's
 * own delete hook. The state methods first change the entity in memory, stamping the authenticated
 * user and the current time, and then pass it to the inherited update. A Criteria API query joins
 * months to their items, quotations and projects to report incentive payments per quotation, while
 * the other lookups delegate to repository queries.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.employee.payroll.AggPaidWage;
import de.minerel.erp.service.model.internal.payroll.IAggregatedPayrollUser;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthFilter;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.PayrollMonthRepository;
import de.minerel.erp.service.service.security.UserService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@SuppressWarnings("UnusedReturnValue")
@Service
public class PayrollMonthHandler extends BaseHandler<PayrollMonth> {

  /**
   * Declared but not used by any method here.
   */
  private static final Logger log = LogManager.getLogger(PayrollMonthHandler.class);
  /**
   * Container-injected entity manager, used only to build the Criteria query in
   * paidWagesByQuotation.
   */
  @PersistenceContext
  private EntityManager em;
  /**
   * Also passed to the base class; kept here for the custom repository queries.
   */
  private final PayrollMonthRepository repository;

  /**
   * Target of the per-item delete hook used in beforeDelete.
   */
  private final PayrollMonthItemHandler payrollMonthItemHandler;
  /**
   * Supplies the user stamped on release, slip printing and export.
   */
  private final UserService userService;

  @Autowired
  public PayrollMonthHandler(@Nonnull final StandardPersistenceHelper standardPersistenceHelper,
                             @Nonnull final UserService userService,
                             @Nonnull final PayrollMonthRepository repository,
                             @Nonnull final PayrollMonthItemHandler payrollMonthItemHandler) {
    super(standardPersistenceHelper, repository);
    this.userService = userService;
    this.repository = repository;
    this.payrollMonthItemHandler = payrollMonthItemHandler;
  }

  @Override
  protected Class<PayrollMonth> clazz() {
    return PayrollMonth.class;
  }

  @Nonnull
  @Override
  protected PayrollMonth beforeUpdate(@NonNull final PayrollMonth payrollMonth) {

    return payrollMonth;
  }

  @Nonnull
  @Override
  protected PayrollMonth beforeDelete(@NonNull final PayrollMonth item) {

    // A month with a null item list is treated as empty, so the loop below runs zero times instead
    // of failing.
    final List<PayrollMonthItem> payrollMonthItems = MoreObjects.firstNonNull(item.getPayrollMonthItems(), ImmutableList.of());
    // Only the item handler's hook runs here, and that hook returns each item unchanged; whatever
    // deletes the items themselves is left to the base handler and the persistence mapping.
    payrollMonthItems.forEach(payrollMonthItemHandler::beforeDelete);

    return item;
  }

  @Nonnull
  @Override
  protected PayrollMonth afterUpdate(@NonNull final PayrollMonth item) {

    return item;
  }

  @Nonnull
  @Override
  protected PayrollMonth afterDelete(@NonNull final PayrollMonth item) {

    return item;
  }

  @Nonnull
  public Iterable<AggPaidWage> paidWagesByQuotation(@NonNull final Range<LocalDate> dateRange,
                                                    @NonNull final Iterable<String> relevantQuotationNumbers,
                                                    @NonNull final Iterable<User> senders) {

    // Results are built as AggPaidWage projections rather than managed entities, so the rows are
    // read-only snapshots.
    final CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();

    // query for result
    final CriteriaQuery<AggPaidWage> fetchQuery = criteriaBuilder.createQuery(AggPaidWage.class);

    final Root<PayrollMonth> fetchRoot = fetchQuery.from(PayrollMonth.class);

    // The left joins keep an item whose quotation or project is missing; for such a row the stage
    // and project columns come back null instead of the row being dropped.
    final Join<PayrollMonth, PayrollMonthItem> childrenProd_P_PMI = fetchRoot.join("payrollMonthItems", JoinType.LEFT);
    final Join<PayrollMonthItem, Quotation> childrenProd_PMI_Q = childrenProd_P_PMI.join("quotation", JoinType.LEFT);
    final Join<Quotation, Project> childrenProd_Q_P = childrenProd_PMI_Q.join("project", JoinType.LEFT);

    // the predicate list
    final List<Predicate> predicates = Lists.newArrayList();

    //
    // mandatory filters
    //
    PayrollMonthRepository.accountingMonthBetween(dateRange).ifPresent(item -> predicates.add(item.toPredicate(fetchRoot, fetchQuery, criteriaBuilder)));
    // Each repository helper returns an Optional, and an empty one adds no predicate, so the
    // matching filter is simply skipped; some return a Specification that must be bound to this
    // root, others a finished Predicate.
    PayrollMonthRepository.noQuotationNumberEnded(childrenProd_P_PMI).ifPresent(item -> predicates.add(item.toPredicate(fetchRoot, fetchQuery, criteriaBuilder)));
    // Only items of class INCENTIVE_PAYMENT are reported.
    PayrollMonthRepository.payrollItemClazzIn(childrenProd_P_PMI, ImmutableSet.of(EPayrollItemClazz.INCENTIVE_PAYMENT)).ifPresent(predicates::add);
    // Copying into an immutable set removes duplicate quotation numbers and senders before they
    // reach the IN clauses.
    PayrollMonthRepository.quotationNumberIn(childrenProd_P_PMI, ImmutableSet.copyOf(relevantQuotationNumbers)).ifPresent(predicates::add);
    PayrollMonthRepository.sendersIn(childrenProd_P_PMI, ImmutableSet.copyOf(senders)).ifPresent(predicates::add);

    // With no predicates at all, criteriaBuilder.and of an empty array is an always-true
    // conjunction, so every joined row is returned.
    final Predicate predicate = criteriaBuilder.and(predicates.toArray(Predicate[]::new));

    //
    // the selection part
    //
    final CriteriaQuery<AggPaidWage> where = fetchQuery.multiselect(fetchRoot.get("id").alias("id"),
        childrenProd_P_PMI.get("quotationNumber").alias("quotationNumber"),
        childrenProd_PMI_Q.get("id").alias("stageId"),
        childrenProd_PMI_Q.get("qNumber").alias("stageNumber"),
        childrenProd_PMI_Q.get("version").alias("stageVersion"),
        childrenProd_PMI_Q.get("alias").alias("stageAlias"),
        childrenProd_Q_P.get("name").alias("projectName"),
        childrenProd_Q_P.get("referenceId").alias("projectReferenceId"),
        fetchRoot.get("accountingMonth").alias("accountingMonth"),
        childrenProd_P_PMI.get("value").alias("value"))
      .where(predicate)
      .distinct(false)
      .orderBy(
        criteriaBuilder.asc(childrenProd_P_PMI.get("quotationNumber")),
        criteriaBuilder.asc(childrenProd_P_PMI.get("quotationNumber")),
        criteriaBuilder.asc(fetchRoot.get("accountingMonth")));

    // The multiselect order must match an AggPaidWage constructor, which JPA calls once for each
    // row. Because distinct is false, a month yields one row per matching item.
    final TypedQuery<AggPaidWage> query = em.createQuery(where);

    final List<AggPaidWage> resultList = query.getResultList();

    // Wrapped as a single unpaged page whose total equals the list size, for example 12 rows give
    // one page with a total of 12.
    return new PageImpl<>(resultList, Pageable.unpaged(), resultList.size());
  }

  @Nonnull
  public Optional<PayrollMonth> findByUserAndYearMonthNotFailing(@NonNull final User user,
                                                                 @NonNull final YearMonth yearMonth) {

    // Accounting months are stored as day one of the month, so a YearMonth for March becomes March
    // 1st, and lookups match only when that same day is stored.
    return repository.findByUserAndAccountingMonth(user, yearMonth.atDay(1));
  }

  @Nonnull
  public Iterable<PayrollMonth> findByUserAndYearMonthNotFailing(@NonNull final Iterable<User> users,
                                                                 @NonNull final YearMonth yearMonth) {

    return repository.findByUserInAndAccountingMonth(users, yearMonth.atDay(1));
  }

  @Nonnull
  public Page<PayrollMonth> all(@NonNull final PayrollMonthFilter payrollMonthFilter) {

    final int page = payrollMonthFilter.getPage();
    final int size = payrollMonthFilter.getSize();
    // Spring's PageRequest rejects a negative page or a size below one with an
    // IllegalArgumentException.
    final PageRequest pageRequest = PageRequest.of(page, size);

    return repository.findAll(Specification.where(PayrollMonthRepository.filter(payrollMonthFilter)), pageRequest);
  }

  @Nonnull
  public PayrollMonth updateStateToReleased(@NonNull final PayrollMonth payrollMonth) {

    // The entity is changed before update runs, so the caller's instance already carries the new
    // state even if the update fails.
    return this.update(applyReleased(payrollMonth));
  }

  @Nonnull
  public PayrollMonth updateStateToUnreleased(@NonNull final PayrollMonth payrollMonth) {

    return this.update(applyUnreleased(payrollMonth));
  }

  @Nonnull
  public PayrollMonth updateSlipPrinted(@NonNull final PayrollMonth payrollMonth) {

    return this.update(applyPrintSlip(payrollMonth));
  }

  @Nonnull
  public Iterable<PayrollMonth> updateExportedFlags(@NonNull final Iterable<PayrollMonth> payrollMonths) {

    // Collecting into a list runs applyExported exactly once per month before the batch update;
    // the lazy stream alone would not apply it.
    final Iterable<PayrollMonth> payrollMonthsExportApplied = Streams
      .stream(payrollMonths)
      .map(this::applyExported)
      .collect(ImmutableList.toImmutableList());

    return this.update(payrollMonthsExportApplied);
  }

  @Nonnull
  private PayrollMonth applyExported(@NonNull final PayrollMonth payrollMonth) {

    // The user is looked up again for each month in the batch.
    final User authenticatedUser = this.userService.authenticatedUser();

    // The current wage is copied as the exported value at export time; later wage changes do not
    // touch this field.
    payrollMonth.setExportedWage(payrollMonth.getCurrentWage());
    payrollMonth.setExportedBy(authenticatedUser);
    payrollMonth.setExportedOn(DateTimeHelper.now());

    return payrollMonth;
  }

  @Nonnull
  private PayrollMonth applyReleased(@NonNull final PayrollMonth payrollMonth) {

    final User authenticatedUser = this.userService.authenticatedUser();
    payrollMonth.setPayrollMonthState(EPayrollMonthState.RELEASED);
    payrollMonth.setReleasedBy(authenticatedUser);
    payrollMonth.setReleasedOn(DateTimeHelper.now());

    return payrollMonth;
  }

  @Nonnull
  private PayrollMonth applyUnreleased(@NonNull final PayrollMonth payrollMonth) {

    // Releasing stamps who released and when, and unreleasing clears both, so a reopened month
    // carries no stale release data.
    payrollMonth.setPayrollMonthState(EPayrollMonthState.UNRELEASED);
    payrollMonth.setReleasedBy(null);
    payrollMonth.setReleasedOn(null);

    return payrollMonth;
  }

  @Nonnull
  private PayrollMonth applyPrintSlip(@NonNull final PayrollMonth payrollMonth) {

    // Each print overwrites the previous printer and time, so only the latest print is kept.
    final User authenticatedUser = this.userService.authenticatedUser();
    payrollMonth.setSlipPrintedBy(authenticatedUser);
    payrollMonth.setSlipPrintedOn(DateTimeHelper.now());

    return payrollMonth;
  }

  @Nonnull
  public Iterable<IAggregatedPayrollUser> releasedPayrollIdAndUserIdForMonth(@NonNull final LocalDate accountingMonth) {

    // Only months in state RELEASED are queried for the given accounting month, which is passed
    // unchanged and so must already be a first-of-month date to match.
    return repository
      .payrollIdAndUserIdForMonth(accountingMonth, EPayrollMonthState.RELEASED);
  }

  @Nonnull
  public Iterable<PayrollMonth> releasedPayrollMonthsByUsersAndAccountingMonth(
    @NonNull final Iterable<User> usersToValidateReleasedState,
    @NonNull final YearMonth accountingMonth) {

    // The state filter is a one-element set holding RELEASED.
    return repository.findReleasedPayrollMonthsByUserInAndAccountingMonthEqualsAndPayrollMonthStateIn(usersToValidateReleasedState,
      accountingMonth.atDay(1),
      ImmutableSet.of(EPayrollMonthState.RELEASED));
  }

  @Nonnull
  public Iterable<Long> idsSortedByName(@NonNull final Iterable<Long> ids) {

    return repository.idsSortedByName(ids);
  }

  @Nonnull
  public Iterable<PayrollMonth> findByAccountingMonthGreaterThanEqual(@NonNull final YearMonth accountingMonth) {

    // The comparison is against the first day of the month, so the given month and all later
    // months match.
    return repository.findByAccountingMonthGreaterThanEqual(accountingMonth.atDay(1));
  }

  @Nonnull
  public Iterable<PayrollMonth> payrollMonthsWithBadWeatherAttendances(@NonNull final Long excludeUserId,
                                                                       @NonNull final YearMonth accountingMonth) {

    // Both bad-weather day types are searched, and the user id is handed to the repository query
    // unchanged as its first argument.
    return repository.payrollMonthsWithAttendanceDayTypes(excludeUserId,
      accountingMonth.atDay(1),
      ImmutableSet.of(EAttendanceDayType.BAD_WEATHER, EAttendanceDayType.BAD_WEATHER_SICK));
  }
}

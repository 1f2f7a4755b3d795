/*
 * Spring service for single payroll month items that inherits standard persistence from the base
 * handler and leaves all four hooks as pass-throughs. Its reads pick items by item class, user and
 * accounting month, always turning a YearMonth into its first day before querying the repository.
 * It also builds a filtered, paged item listing, collects quotation numbers from the last year of
 * payments, and moves items from one quotation stage to another with a bulk repository update.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.WageMoveBucket;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemClazzFilterOption;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemFilterOption;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.PayrollMonthItemRepository;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@SuppressWarnings("UnusedReturnValue")
@Service
public class PayrollMonthItemHandler extends BaseHandler<PayrollMonthItem> {

  /**
   * Declared but not used by any method here.
   */
  private static final Logger log = LogManager.getLogger(PayrollMonthItemHandler.class);

  private final PayrollMonthItemRepository repository;

  @Autowired
  public PayrollMonthItemHandler(@Nonnull final StandardPersistenceHelper standardPersistenceHelper,
                                 @Nonnull final PayrollMonthItemRepository repository) {
    super(standardPersistenceHelper, repository);
    this.repository = repository;
  }

  @Override
  protected Class<PayrollMonthItem> clazz() {
    return PayrollMonthItem.class;
  }

  @Nonnull
  @Override
  protected PayrollMonthItem beforeUpdate(@NonNull final PayrollMonthItem item) {

    return item;
  }

  @Nonnull
  @Override
  protected PayrollMonthItem beforeDelete(@NonNull final PayrollMonthItem item) {

    // The payroll month handler calls this hook for every item of a month being deleted, so any
    // cleanup added here also runs on month deletion.
    return item;
  }

  @Nonnull
  @Override
  protected PayrollMonthItem afterUpdate(@NonNull final PayrollMonthItem item) {

    return item;
  }

  @Nonnull
  @Override
  protected PayrollMonthItem afterDelete(@NonNull final PayrollMonthItem item) {

    return item;
  }

  @Nonnull
  public Iterable<PayrollMonthItem> auxiliaryWagesAssignedToPayroll(@NonNull final User user,
                                                                    @NonNull final YearMonth accountingMonth,
                                                                    @NonNull final Predicate<PayrollMonthItem> fn) {
    // The repository returns every AUXILIARY_WAGE item of the user and month, and the caller's
    // predicate then filters them in memory; a predicate that always returns false yields an empty
    // list.
    return Streams
      .stream(repository.wagesAssignedToPayroll(EPayrollItemClazz.AUXILIARY_WAGE, accountingMonth.atDay(1), user))
      .filter(fn)
      .collect(ImmutableList.toImmutableList());
  }

  @Nonnull
  public Iterable<PayrollMonthItem> incentiveWagesAssignedToPayroll(@NonNull final User user,
                                                                    @NonNull final YearMonth accountingMonth) {

    // Unlike the auxiliary variant, no extra filter is applied, so all matching INCENTIVE_PAYMENT
    // items are returned as the repository gives them.
    return repository.wagesAssignedToPayroll(EPayrollItemClazz.INCENTIVE_PAYMENT, accountingMonth.atDay(1), user);
  }

  @Nonnull
  public Iterable<PayrollMonthItem> wageAccountAssignedToPayroll(@NonNull final User user,
                                                                 @NonNull final YearMonth accountingMonth) {

    return repository.wagesAssignedToPayroll(EPayrollItemClazz.WAGE_ACCOUNT, accountingMonth.atDay(1), user);
  }

  @Nonnull
  public Iterable<PayrollMonthItem> routedIncentiveWagesAssignedToPayroll(@NonNull final User user,
                                                                          @NonNull final YearMonth accountingMonth) {

    // Uses the routed-wage query with the AUXILIARY_WAGE item class.
    return repository.routedWagesAssignedToPayroll(EPayrollItemClazz.AUXILIARY_WAGE, accountingMonth.atDay(1), user);
  }

  @Nonnull
  public Iterable<String> quotationNumbersFromPaymentsForSender(@NonNull final PayrollMonth payrollMonth) {

    final User assignedUser = payrollMonth.getUser();
    // The window reaches back one year from today, so the same month can give different numbers on
    // different days.
    final LocalDate referenceDate = DateTimeHelper.today().minusYears(1);

    // Copying into an ImmutableSet drops repeated quotation numbers and keeps the first-seen
    // order, so for example three payments on the same quotation give one entry.
    return ImmutableSet.copyOf(repository.quotationNumbersFromPaymentsForSenderBesideMeasurement(assignedUser, referenceDate));
  }

  @Nonnull
  public Page<PayrollMonthItem> payrollMonthItemPage(final int page,
                                                     final int size,
                                                     @NonNull final YearMonth accountingMonth,
                                                     @NonNull final Iterable<User> senders,
                                                     @NonNull final Iterable<User> recipients,
                                                     @NonNull final EPayrollItemFilterOption payrollItemFilterOption,
                                                     @NonNull final EPayrollItemClazzFilterOption payrollItemClazzFilterOption) {

    // The casts require the callers to pass real Collections; any other Iterable throws a
    // ClassCastException here.
    final Specification<PayrollMonthItem> specification = PayrollMonthItemRepository.filter(accountingMonth,
      (Collection<User>) senders,
      (Collection<User>) recipients,
      payrollItemFilterOption,
      payrollItemClazzFilterOption);
    // Page numbers start at zero, and a negative page or a size below one is rejected by
    // PageRequest.
    final PageRequest pageRequest = PageRequest.of(page, size);

    return repository.findAll(Specification.where(specification), pageRequest);
  }

  public int patchStage(@NonNull final WageMoveBucket wageMoveBucket) {

    final Quotation sourceStage = wageMoveBucket.getSourceStage();
    final Quotation targetStage = wageMoveBucket.getTargetStage();

    // The target stage's quotation number is written along with the stage, so moved items carry
    // the target's number afterwards. The int result comes straight from the repository's bulk
    // update.
    return repository.patchStage(sourceStage, targetStage, targetStage.getQuotationNumber());
  }

  @Nonnull
  public Iterable<PayrollMonthItem> allByQuotation(@NonNull final Quotation quotation) {

    // Returns every item linked to the given quotation, with no paging and no filter on item class
    // or month.
    return repository.findAllByQuotation(quotation);
  }
}

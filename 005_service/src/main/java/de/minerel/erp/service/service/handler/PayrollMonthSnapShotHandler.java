/*
 * Wires PayrollMonthSnapShot entities into the shared BaseHandler machinery and adds three lookups
 * that go straight to PayrollMonthSnapShotRepository. The constructor hands the persistence helper
 * and repository to the base class and also keeps the repository for those lookups. All four
 * before/after overrides return their argument unchanged, so this type adds no extra state changes
 * on update or delete. The accounting-month queries first turn a YearMonth into the first day of
 * that month, because the repository is queried with a date.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShot;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.PayrollMonthSnapShotRepository;

import java.time.YearMonth;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class PayrollMonthSnapShotHandler
    extends BaseHandler<PayrollMonthSnapShot> {

    /**
     * Held with its concrete repository type so the finder methods below can be called; the same
     * instance is also handed to the base class.
     */
    private final PayrollMonthSnapShotRepository repository;

    @Autowired
    public PayrollMonthSnapShotHandler(final StandardPersistenceHelper standardPersistenceHelper, final PayrollMonthSnapShotRepository repository) {
        // The base class gets the same repository object that is stored in the field.
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<PayrollMonthSnapShot> clazz() {
        return PayrollMonthSnapShot.class;
    }

    @Nonnull
    @Override
    protected PayrollMonthSnapShot beforeUpdate(@NonNull final PayrollMonthSnapShot payrollMonthSnapShot) {
        // No extra processing; the item is passed back unchanged.
        return payrollMonthSnapShot;
    }

    @Nonnull
    @Override
    protected PayrollMonthSnapShot beforeDelete(@NonNull final PayrollMonthSnapShot item) {
        return item;
    }

    @Nonnull
    @Override
    protected PayrollMonthSnapShot afterUpdate(@NonNull final PayrollMonthSnapShot item) {
        return item;
    }

    @Nonnull
    @Override
    protected PayrollMonthSnapShot afterDelete(@NonNull final PayrollMonthSnapShot item) {
        return item;
    }

    @Nonnull
    public Optional<PayrollMonthSnapShot> findByPayrollMonth(@NonNull final PayrollMonth payrollMonth) {
        // Returns an Optional, so a payroll month with no snapshot gives an empty result instead
        // of an exception.
        return this.repository.findByPayrollMonth(payrollMonth);
    }

    @Nonnull
    public Iterable<PayrollMonthSnapShot> findByAccountingMonth(@NonNull final YearMonth accountingMonth) {
        // A YearMonth such as month 3 of a year becomes day 1 of that month via atDay(1), and that
        // date is handed to the repository.
        return this.repository.findByAccountingMonth(accountingMonth.atDay(1));
    }

    @Nonnull
    public Optional<PayrollMonthSnapShot> findByAccountingMonth(@NonNull final YearMonth accountingMonth, @NonNull final User user) {
        // Uses the same first-of-month conversion, narrowed to one user, and returns at most one
        // snapshot as an Optional.
        return this.repository.findByAccountingMonth(accountingMonth.atDay(1), user);
    }
}

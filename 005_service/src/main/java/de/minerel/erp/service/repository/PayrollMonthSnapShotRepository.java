/*
 * Spring Data JPA repository for PayrollMonthSnapShot with lookups that go through its
 * payrollMonth association. It finds a snapshot by the payroll month entity, by that month's
 * accounting date, or by the date plus the month's user.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShot;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PayrollMonthSnapShotRepository extends JpaRepository<PayrollMonthSnapShot, Long>, JpaSpecificationExecutor<PayrollMonthSnapShot>
{
    /**
     * Optional means at most one snapshot per payroll month is expected; several raise an
     * exception.
     */
    @Nonnull
    Optional<PayrollMonthSnapShot> findByPayrollMonth(@NonNull final PayrollMonth payrollMonth);

    /**
     * The WHERE condition on pm excludes snapshots without a payroll month, despite the left join.
     * The match is exact date equality.
     */
    @Query("select pmss from PayrollMonthSnapShot pmss left join pmss.payrollMonth pm where pm.accountingMonth = :accountingMonth")
    @Nonnull
    Iterable<PayrollMonthSnapShot> findByAccountingMonth(@Param("accountingMonth") @NonNull final LocalDate accountingMonth);

    /**
     * This overload also narrows by user and expects at most one result.
     */
    @Query("select pmss from PayrollMonthSnapShot pmss left join pmss.payrollMonth pm where pm.accountingMonth = :accountingMonth and pm.user = :user")
    @Nonnull
    Optional<PayrollMonthSnapShot> findByAccountingMonth(@Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                         @Param("user") @NonNull final User user);

}

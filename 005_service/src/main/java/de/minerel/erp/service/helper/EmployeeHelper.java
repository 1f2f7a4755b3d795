package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.exception.request.NoBusinessUnitForUserException;
import de.minerel.erp.service.model.exception.request.NoContractConfigForContractException;
import de.minerel.erp.service.model.exception.request.NoContractForUserException;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContractConfig;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.generic.EMonth;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static de.lanneria.common.helper.IterableHelper.stream;

/**
 * Offers helper methods to handle Employees
 */
public final class EmployeeHelper {

  private static final Logger log = LogManager.getLogger(EmployeeHelper.class);

  /**
   * This Comparator orders {@link LaborUnionWageGroupRate Labor Union Wage Group Rates} with the
   * most recent {@link LaborUnionWageGroupRate#getValidBegin() ValidBegin} date first
   */
  private static final Comparator<LaborUnionWageGroupRate> LUC_COMP__LATEST_FIRST =
          (final LaborUnionWageGroupRate left,
           final LaborUnionWageGroupRate right) -> {
            // A rate without a begin date sorts as if it began at LocalDate.MIN, so it always
            // comes after any dated rate.
            final LocalDate leftBegin = firstNonNull(left.getValidBegin(), LocalDate.MIN);
            final LocalDate rightBegin = firstNonNull(right.getValidBegin(), LocalDate.MIN);
            // The arguments are swapped so the later begin date sorts first; for example, a begin
            // of 2023-07-01 is ordered before one of 2023-01-01.
            return rightBegin.compareTo(leftBegin);
          };

  /**
   * Returns the current Labor Union Contract of a User at the given reference date. Throws an
   * exception, if nothing is found.
   *
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date the contract must be valid
   * @return The Labor Union Contract of the given User or throws an exception
   */
  @SuppressWarnings({ "Duplicates", "DuplicateThrows" })
  @Nonnull public static LaborUnionContract currentLaborUnionContractFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    return currentLaborUnionContractFailing(user, referenceDate, false);
  }

  /**
   * Returns the current Labor Union Contract of a User at the given {@link YearMonth}. Throws an
   * exception, if nothing is found.
   *
   * @param user      The User whose Contract must be found
   * @param yearMonth In this year and month the contract must be valid
   * @return The Labor Union Contract of the given User or throws an exception
   */
  @SuppressWarnings({ "Duplicates", "DuplicateThrows" })
  @Nonnull public static LaborUnionContract currentLaborUnionContractFailing(
          @NonNull final User user, @NonNull final YearMonth yearMonth
  ) {
    // Month lookups use the 1st of the month with truncated contract begins, so any contract
    // starting during or before that month is matched.
    return currentLaborUnionContractFailing(user, yearMonth.atDay(1), true);
  }

  /**
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date or month+year the contract must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return The Labor Union Contract of the given User or throws an exception
   */
  @SuppressWarnings("Duplicates")
  @Nonnull private static LaborUnionContract currentLaborUnionContractFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin
  ) {

    // The user id and the year and month are taken only for the exception message.
    final long userId = user.getId();
    final int year = referenceDate.getYear();
    final int month = referenceDate.getMonthValue();

    final Optional<LaborUnionContract> laborUnionContractCandidate = currentLaborUnionContract(user, referenceDate, truncateBegin);

    if (laborUnionContractCandidate.isEmpty()) {

      // no contract was found -> throw a custom Exception
      throw NoContractForUserException.of(
              String.format(
                      "NO Labor Union Contract for User Id: %s, Year: %s, Month: %s",
                      userId, year, month
              ),
              NoContractForUserException.message(user, YearMonth.from(referenceDate))
      );
    }

    return laborUnionContractCandidate.get();
  }


  /**
   * Returns the current Labor Union Contract of a User at the given reference date.
   *
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date the contract must be valid
   * @return An optional current Labor Union Contract of the given User
   */
  @Nonnull public static Optional<LaborUnionContract> currentLaborUnionContract(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    return currentLaborUnionContract(user, referenceDate, false);
  }

  /**
   * Returns the current Labor Union Contract of a User at the given reference {@link YearMonth}.
   *
   * @param user      The User whose Contract must be found
   * @param yearMonth On this reference month+year the contract must be valid
   * @return An optional current Labor Union Contract of the given User
   */
  @Nonnull public static Optional<LaborUnionContract> currentLaborUnionContract(
          @NonNull final User user, @NonNull final YearMonth yearMonth
  ) {
    return currentLaborUnionContract(user, yearMonth.atDay(1), true);
  }

  /**
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date or month+year the contract must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return The Labor Union Contract of the given User as an Optional
   */
  @SuppressWarnings("Duplicates")
  @Nonnull private static Optional<LaborUnionContract> currentLaborUnionContract(
          @NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin
  ) {

    // The labor union contract is optional on an employee contract, so a matching employee
    // contract without one still returns empty.
    final Optional<EmployeeContract> employeeContractCandidate =
            currentEmployeeContractNotFailing(user, referenceDate, truncateBegin);

    if (employeeContractCandidate.isPresent()) {
      final EmployeeContract employeeContract = employeeContractCandidate.get();
      final LaborUnionContract laborUnionContract = employeeContract.getLaborUnionContract();
      return Optional.ofNullable(laborUnionContract);
    }

    return Optional.empty();
  }


  /**
   * Get the current EmployeeContract, that lies in the given reference date
   *
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date the contract must be valid
   * @return An optional of the EmployeeContract
   */
  @Nonnull public static Optional<EmployeeContract> currentEmployeeContractNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    return currentEmployeeContractNotFailing(user, referenceDate, false);
  }

  /**
   * Returns the current Employee Contract of a User at the given reference {@link YearMonth}.
   * Throws an exception, if nothing is found.
   *
   * @param user      The User whose Contract must be found
   * @param yearMonth On this reference month+year the contract must be valid
   * @return The Employee Contract of the User
   */
  @Nonnull public static EmployeeContract currentEmployeeContractFailing(
          @NonNull final User user, @NonNull final YearMonth yearMonth
  ) {

    final long userId = user.getId();
    final int year = yearMonth.getYear();
    final int month = yearMonth.getMonthValue();

    // The reference date is the 1st of the month with truncation, the same as the other YearMonth
    // lookups.
    final Optional<EmployeeContract> employeeContract = currentEmployeeContractNotFailing(user, yearMonth.atDay(1), true);

    if (employeeContract.isEmpty()) {
      throw NoContractForUserException.of(
              String.format(
                      "NO Employee Contract for User Id: %s, Year: %s, Month: %s",
                      userId, year, month
              ),
              NoContractForUserException.message(user, yearMonth)
      );
    }

    return employeeContract.get();
  }


  /**
   * Returns the current Employee Contract of a User at the given reference {@link YearMonth}.
   *
   * @param user      The User whose Contract must be found
   * @param yearMonth On this reference month+year the contract must be valid
   * @return An optional current Employee Contract of the given User
   */
  @Nonnull public static Optional<EmployeeContract> currentEmployeeContractNotFailing(
          @NonNull final User user, @NonNull final YearMonth yearMonth
  ) {
    return currentEmployeeContractNotFailing(user, yearMonth.atDay(1), true);
  }


  /**
   * @param user          The User whose Contract must be found
   * @param referenceDate On this reference date or month+year the contract must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return The current EmployeeContract of a User
   */
  @SuppressWarnings("Duplicates")
  @Nonnull private static Optional<EmployeeContract> currentEmployeeContractNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin
  ) {
    // A null contract collection is treated as empty, so the result is empty rather than a
    // NullPointerException.
    final Iterable<EmployeeContract> employeeContracts = firstNonNull(
            user.getEmployeeContracts(),
            ImmutableList.of()
    );

    // making sure that the referenceDate lies between a Contract's begin and end and get it

    final List<EmployeeContract> validContractsSorted = stream(employeeContracts)
            .filter(
                    item -> {

                      // With truncation, a contract beginning 2023-03-15 is treated as beginning
                      // 2023-03-01, so a month lookup, whose reference date is always the 1st,
                      // still finds a contract that starts mid-month.
                      final LocalDate validBegin =
                              truncateBegin
                              ? item.getValidBegin().withDayOfMonth(1)
                              : item.getValidBegin();

                      return referenceDateWithinRange(referenceDate, validBegin, item.getValidEnd());
                    }
            ).collect(toImmutableList());

    if (!validContractsSorted.isEmpty()) {

      // Nothing is sorted despite the variable name, so with overlapping contracts the winner is
      // whichever comes first in the user's collection order.
      return validContractsSorted
              .stream()
              .findFirst();
    }

    return Optional.empty();
  }


  /**
   * Get the current {@link BusinessUnit}, that lies in the given reference date
   *
   * @param user          The User whose BusinessUnit must be found
   * @param referenceDate On this reference date the BusinessUnit must be valid
   * @return An Optional of {@link BusinessUnit}
   */
  @Nonnull public static Optional<BusinessUnit> currentBusinessUnitNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    return currentBusinessUnit(user, referenceDate);
  }


  /**
   * Returns the current {@link BusinessUnit Business Unit} of a User or throws an Exception
   *
   * @param user          The User whose BusinessUnit must be found
   * @param referenceDate On this reference date the BusinessUnit must be valid
   * @return The {@link BusinessUnit Business Unit}
   */
  @Nonnull public static BusinessUnit currentBusinessUnitFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {

    final long userId = user.getId();
    final int year = referenceDate.getYear();
    final int month = referenceDate.getMonthValue();

    final Optional<BusinessUnit> businessUnitCandidate = currentBusinessUnitNotFailing(user, referenceDate);

    if (businessUnitCandidate.isEmpty()) {

      // no business unit was found -> throw a custom Exception
      throw NoBusinessUnitForUserException.of(
              String.format(
                      "NO Business Unit for User Id: %s, Year: %s, Month: %s",
                      userId, year, month
              ),
              NoBusinessUnitForUserException.message(user, YearMonth.from(referenceDate))
      );
    }

    return businessUnitCandidate.get();
  }

  /**
   * Returns the current Cost Center of a User at the given reference {@link LocalDate} or throws
   * an Exception.
   *
   * @param user          The User whose Cost Center must be found
   * @param referenceDate On this reference date the cost center must be valid
   * @return The current CostCenter of the given User
   */
  @Nonnull public static String currentCostCenterFailing(@NonNull final User user, @NonNull final LocalDate referenceDate) {
    return currentCostCenterFailing(user, referenceDate, false);
  }


  /**
   * Returns the current Cost Center of a User at the given reference {@link YearMonth} or throws
   * an Exception.
   *
   * @param user      The User whose Cost Center must be found
   * @param yearMonth On this reference month+year the cost center must be valid
   * @return The current CostCenter of the given User
   */
  @Nonnull public static String currentCostCenterFailing(@NonNull final User user, @NonNull final YearMonth yearMonth) {
    // Month lookups use the 1st of the month and truncate the cost center's begin date to the
    // month.
    return currentCostCenterFailing(user, yearMonth.atDay(1), true);
  }


  /**
   * @param user          The User whose Cost Center must be found
   * @param referenceDate On this reference date or month+year the cost center must be valid
   * @param truncateBegin True, if the Validity of a {@link UserCostCenter} should be truncated
   *                      to Month and Year
   * @return The current CostCenter of the given User
   */
  @SuppressWarnings({ "DuplicateThrows", "Duplicates" })
  @Nonnull private static String currentCostCenterFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate,
          final boolean truncateBegin
  ) {

    final long userId = user.getId();
    final int year = referenceDate.getYear();
    final int month = referenceDate.getMonthValue();

    final Optional<String> costCenterCandidate = currentCostCenterNotFailing(user, referenceDate, truncateBegin);

    if (costCenterCandidate.isEmpty()) {

      // no cost center was found -> throw a custom Exception
      throw NoBusinessUnitForUserException.of(
              String.format(
                      "NO Cost Center for User Id: %s, Year: %s, Month: %s",
                      userId, year, month
              ),
              NoBusinessUnitForUserException.message(user, YearMonth.from(referenceDate))
      );
    }

    return costCenterCandidate.get();
  }


  /**
   * @param user          The User whose {@link BusinessUnit} must be found
   * @param referenceDate The reference Date on which the BusinessUnit must be valid
   * @return An Optional of{@link BusinessUnit}
   */
  @Nonnull private static Optional<BusinessUnit> currentBusinessUnit(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    // An empty result is returned when no user business unit is valid on the date; mapping does
    // not check whether the business unit it holds is set.
    return currentUserBusinessUnitNotFailing(user, referenceDate).map(UserBusinessUnit::getBusinessUnit);
  }

  /**
   * Returns the current {@link UserBusinessUnit} of a User
   *
   * @param user          The User whose BusinessUnit must be returned
   * @param referenceDate The Reference Date on which the returned BusinessUnit hast to be valid
   * @return The current UserBusinessUnit of a User
   */
  @Nonnull private static Optional<UserBusinessUnit> currentUserBusinessUnitNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {

    // A null business unit collection is treated as empty.
    final Iterable<UserBusinessUnit> userBusinessUnits = firstNonNull(
            user.getUserBusinessUnits(),
            ImmutableSet.of()
    );

    // making sure that the referenceDate lies between a Business Unit's begin and end and get it
    final List<UserBusinessUnit> validUserBusinessUnits = stream(userBusinessUnits)
            .filter(
                    item -> referenceDateWithinRange(
                            referenceDate,
                            item.getValidBegin(),
                            item.getValidEnd()
                    )
            ).collect(toImmutableList());

    // When several business units overlap the date, the one returned depends on the iteration
    // order of the user's collection.
    if (!validUserBusinessUnits.isEmpty()) {

      // there *should* be one or No. So its safe to just get the first one
      final UserBusinessUnit userBusinessUnit = validUserBusinessUnits.get(0);

      return Optional.of(userBusinessUnit);
    }

    return Optional.empty();
  }


  /**
   * Returns the current cost center, if it could be found.
   *
   * @param user          The User whose Cost Center must be found
   * @param referenceDate On this reference date the cost center must be valid
   * @return An Optional Cost Center
   */
  @Nonnull public static Optional<String> currentCostCenterNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {
    return currentCostCenterNotFailing(user, referenceDate, false);
  }

  /**
   * Returns the current cost center, if it could be found.
   *
   * @param user          The User whose Cost Center must be found
   * @param referenceDate On this reference date or month+year the cost center must be valid
   * @param truncateBegin True, if the Validity of a {@link UserCostCenter} should be truncated
   *                      to Month and Year
   * @return An Optional Cost Center
   */
  @Nonnull public static Optional<String> currentCostCenterNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate,
          final boolean truncateBegin
  ) {
    return currentUserCostCenterNotFailing(user, referenceDate, truncateBegin)
            .map(UserCostCenter::getCostCenter);
  }


  /**
   * Returns the current {@link UserCostCenter} of a User, if it could be found.
   *
   * @param user          The User whose {@link UserCostCenter} must be found
   * @param referenceDate On this reference date the cost center must be valid
   * @return An Optional {@link UserCostCenter}
   */
  @Nonnull public static Optional<UserCostCenter> currentUserCostCenterNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate
  ) {

    return currentUserCostCenterNotFailing(user, referenceDate, false);
  }


  /**
   * Returns the current {@link UserCostCenter} of a User, if it could be found.
   *
   * @param user          The User whose {@link UserCostCenter} must be found
   * @param referenceDate On this reference date or month+year the cost center must be valid
   * @param truncateBegin True, if the Validity of a {@link UserCostCenter} should be truncated
   *                      to Month and Year
   * @return An Optional {@link UserCostCenter}
   */
  @Nonnull public static Optional<UserCostCenter> currentUserCostCenterNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate,
          final boolean truncateBegin
  ) {

    // A null cost center collection is treated as empty.
    final Iterable<UserCostCenter> userCostCenters = firstNonNull(
            user.getUserCostCenters(),
            ImmutableSet.of()
    );

    // making sure that the referenceDate lies between a Cost Center's begin and end and get it
    final List<UserCostCenter> validUserCostCenters = stream(userCostCenters)
            .filter(
                    item -> {

                      final LocalDate validBegin =
                              truncateBegin
                              ? item.getValidBegin().withDayOfMonth(1)
                              : item.getValidBegin();

                      return referenceDateWithinRange(referenceDate, validBegin, item.getValidEnd());
                    }
            ).collect(toImmutableList());

    // When several cost centers overlap the date, the choice depends on the iteration order of the
    // user's collection.
    if (!validUserCostCenters.isEmpty()) {

      // there *should* be one or No. So its safe to just get the first one
      final UserCostCenter userCostCenter = validUserCostCenters.get(0);

      return Optional.of(userCostCenter);
    }

    return Optional.empty();
  }


  /**
   * Returns the Labor Union Contract Config for a specific Labor Union Contract and a Month or
   * throws an Exception
   *
   * @param referenceMonth       The Month of the Config requested
   * @param laborUnionContract   The Contract, whose config is to be returned
   * @return The Contract's Config for the month
   */
  @SuppressWarnings("rawtypes")
  @Nonnull public static LaborUnionContractConfig currentContractConfigFailing(@NonNull final YearMonth referenceMonth, @NonNull final LaborUnionContract laborUnionContract) {

    // Contract Config
    final int year = referenceMonth.getYear();
    final int month = referenceMonth.getMonthValue();

    final long laborUnionContractId = laborUnionContract.getId();
    final String laborUnionContractName = laborUnionContract.getName();

    final Optional<LaborUnionContractConfig> laborUnionContractConfigCandidate = currentContractConfigNotFailing(referenceMonth, laborUnionContract);

    if (laborUnionContractConfigCandidate.isEmpty()) {

      // Month appears before year in this message, while the other lookups put year first.
      throw NoContractConfigForContractException.of(
              String.format(
                      "No Contract Config for Month: %s, Year: %s, Contract: %s (Id: %s)",
                      month, year, laborUnionContractName, laborUnionContractId
              ),
              NoContractConfigForContractException.message(laborUnionContract, referenceMonth)
      );
    }

    return laborUnionContractConfigCandidate.get();
  }


  /**
   * Returns the Labor Union Contract Config for a specific Labor Union Contract and a Month
   *
   * @param referenceMonth       The Month of the Config requested
   * @param laborUnionContract   The Contract, whose config is to be returned
   * @return The Contract's Config for the month as an Optional
   */
  @SuppressWarnings("rawtypes")
  @Nonnull public static Optional<LaborUnionContractConfig> currentContractConfigNotFailing(@NonNull final YearMonth referenceMonth, @NonNull final LaborUnionContract laborUnionContract) {

    final EMonth month = EMonth.from(referenceMonth.getMonth());
    final LocalDate firstOfMonth = referenceMonth.atDay(1);

    // The configs are used without a null fallback, unlike the user collections.
    final Set<LaborUnionContractConfig> laborUnionContractConfigs = laborUnionContract.getConfigs();

    // A config must match the calendar month and also be valid on the 1st of that month; a config
    // that begins later in the month is not found.
    final List<LaborUnionContractConfig> validContractsWithMonth = stream(laborUnionContractConfigs)
            .filter(item -> month == item.getMonth())
            .collect(toImmutableList());

    final List<LaborUnionContractConfig> validContractsWithDateAndMonth = stream(validContractsWithMonth)
            .filter(
                    item -> referenceDateWithinRange(
                            firstOfMonth,
                            item.getValidBegin(),
                            item.getValidEnd()
                    )
            ).collect(toImmutableList());

    // Ascending by begin date, so the earliest-beginning valid config wins; a config with a null
    // begin date makes this comparator throw a NullPointerException.
    final List<LaborUnionContractConfig> validContractsConfigsSorted = stream(validContractsWithDateAndMonth)
            .sorted(Comparator.comparing(LaborUnionContractConfig::getValidBegin))
            .collect(toImmutableList());

    if (!validContractsConfigsSorted.isEmpty()) {

      return validContractsConfigsSorted
              .stream()
              .findFirst();
    }

    return Optional.empty();
  }


  /**
   * @param user      The User whose Contract name must be found
   * @param yearMonth On this reference month+year the contract must be valid
   * @return The Contract the User currently works for as an Optional
   */
  @SuppressWarnings("Duplicates")
  @Nonnull public static Optional<String> currentContractName(@NonNull final User user, @NonNull final YearMonth yearMonth) {
    // The 1st of the month is used with truncated contract begins, so a contract starting
    // mid-month names the whole month.
    return currentContractName(user, yearMonth.atDay(1), true);
  }

  /**
   * @param user          The User whose Contract name must be found
   * @param referenceDate On this reference date or month+year the contract must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return The Contract the User currently works for as an Optional
   */
  @SuppressWarnings("Duplicates")
  public static Optional<String> currentContractName(@NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin) {

    final Optional<EmployeeContract> employeeContractCandidate =
            currentEmployeeContractNotFailing(user, referenceDate, truncateBegin);

    if (employeeContractCandidate.isPresent()) {
      final EmployeeContract employeeContract = employeeContractCandidate.get();

      final LaborUnionContract contract = employeeContract.getLaborUnionContract();

      if (null != contract) {
        // The name is trimmed, and a null name becomes an empty string, so a present contract
        // always yields a present, possibly empty, name.
        return Optional.of(StringUtils.trimToEmpty(contract.getName()));
      }
    }

    return Optional.empty();
  }


  /**
   * @param user          The User whose Wage Group must be found
   * @param referenceDate On this reference date the wage group must be valid
   * @return The current Labor Union Contract's Wage Group as an Optional
   */
  @Nonnull public static Optional<LaborUnionWageGroup> currentWageGroup(@NonNull final User user, @NonNull final LocalDate referenceDate) {
    return currentWageGroup(user, referenceDate, false);
  }

  /**
   * @param user          The User whose Wage Group must be found
   * @param referenceDate On this reference date or month+year the contract must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return The current Labor Union Contract's Wage Group as an Optional
   */
  @SuppressWarnings("Duplicates")
  @Nonnull public static Optional<LaborUnionWageGroup> currentWageGroup(@NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin) {

    final Optional<EmployeeContract> employeeContractCandidate =
            currentEmployeeContractNotFailing(user, referenceDate, truncateBegin);

    if (employeeContractCandidate.isPresent()) {
      final EmployeeContract employeeContract = employeeContractCandidate.get();

      // A matching contract without a wage group returns empty rather than throwing.
      final LaborUnionWageGroup wageGroup = employeeContract.getLaborUnionWageGroup();
      return Optional.ofNullable(wageGroup);
    }

    return Optional.empty();
  }


  /**
   * Returns the current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate} at the given
   * reference date, if it could be found
   *
   * @param user          The User whose Wage Group Rate must be found
   * @param referenceDate On this reference date the wage group rate must be valid
   * @return An Optional current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate}
   */
  @Nonnull public static Optional<LaborUnionWageGroupRate> currentWageGroupRateNotFailing(@NonNull final User user, @NonNull final LocalDate referenceDate) {
    return currentWageGroupRateNotFailing(user, referenceDate, false);
  }

  /**
   * Returns the current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate} at the given
   * reference {@link YearMonth}, if it could be found
   *
   * @param user      The User whose Wage Group Rate must be found
   * @param yearMonth On this reference month+year the wage group rate must be valid
   * @return An Optional current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate}
   */
  @Nonnull public static Optional<LaborUnionWageGroupRate> currentWageGroupRateNotFailing(@NonNull final User user, @NonNull final YearMonth yearMonth) {
    // Only the contract's begin date is truncated; rates are matched against the 1st of the month
    // exactly.
    return currentWageGroupRateNotFailing(user, yearMonth.atDay(1), true);
  }


  /**
   * Returns the current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate} at the given
   * reference date or month+year
   *
   * @param user          The User whose Wage Group Rate must be found
   * @param referenceDate On this reference date or month+year the wage group rate must be valid
   * @param truncateBegin True, if the Validity of a {@link EmployeeContract} should be truncated
   *                      to Month and Year
   * @return An Optional current {@link LaborUnionWageGroupRate Labor Union Wage Group Rate}
   */
  @SuppressWarnings({ "Duplicates", "DuplicateThrows" })
  @Nonnull private static Optional<LaborUnionWageGroupRate> currentWageGroupRateNotFailing(
          @NonNull final User user, @NonNull final LocalDate referenceDate, final boolean truncateBegin
  ) {

    final Optional<LaborUnionWageGroup> laborUnionWageGroupCandidate = currentWageGroup(user, referenceDate, truncateBegin);

    if (laborUnionWageGroupCandidate.isPresent()) {
      final LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupCandidate.get();

      // A wage group with a null rate set is treated as having no rates, so the result is empty.
      final Set<LaborUnionWageGroupRate> wageGroupRates = firstNonNull(
              laborUnionWageGroup.getWageGroupRates(),
              ImmutableSet.of()
      );

      // The truncation flag is not passed on, so the rates themselves are matched against the
      // exact reference date, which is the 1st of the month for month lookups.
      return currentWageGroupRateNotFailing(wageGroupRates, referenceDate);
    }

    return Optional.empty();
  }


  /**
   * Returns the current {@link LaborUnionWageGroupRate Wage Group Rate} at the given reference
   * date
   *
   * @param wageGroupRates The collection of Wage Group Rates
   * @param referenceDate  The reference date
   * @return An Optional {@link LaborUnionWageGroupRate Wage Group Rate}
   */
  @Nonnull public static Optional<LaborUnionWageGroupRate> currentWageGroupRateNotFailing(
          @NonNull final Iterable<LaborUnionWageGroupRate> wageGroupRates, @NonNull final LocalDate referenceDate
  ) {
    return currentWageGroupRateNotFailing(wageGroupRates, referenceDate, false);
  }
  /**
   * Returns the current {@link LaborUnionWageGroupRate Wage Group Rate} at the given reference
   * date
   *
   * @param wageGroupRates The collection of Wage Group Rates
   * @param referenceDate  The reference date
   * @param truncateBegin  True, if the Validity of a {@link LaborUnionWageGroupRate} should be
   *                       truncated to Month and Year
   * @return An Optional {@link LaborUnionWageGroupRate Wage Group Rate}
   */
  @Nonnull public static Optional<LaborUnionWageGroupRate> currentWageGroupRateNotFailing(
          @NonNull final Iterable<LaborUnionWageGroupRate> wageGroupRates, @NonNull final LocalDate referenceDate,
          final boolean truncateBegin
  ) {

    // making sure that the referenceDate lies between a Rate's begin and end and get it
    final List<LaborUnionWageGroupRate> validSorted = stream(wageGroupRates)
            .filter(
                    item -> {

                      final LocalDate validBegin =
                              truncateBegin
                              ? item.getValidBegin().withDayOfMonth(1)
                              : item.getValidBegin();

                      return referenceDateWithinRange(referenceDate, validBegin, item.getValidEnd());
                    }
            ).collect(toImmutableList());

    // Unlike lastWageGroupRateNotFailing, the matches are not ordered by begin date, so
    // overlapping rates resolve by iteration order.
    if (!validSorted.isEmpty()) {

      return validSorted
              .stream()
              .findFirst();
    }

    return Optional.empty();
  }


  /**
   * Returns the most recent {@link LaborUnionWageGroupRate Wage Group Rate} of a given Wage Group
   * in a certain reference date range.
   *
   * @param laborUnionWageGroup The wage Group
   * @param referenceDateRange  The reference date range, in which a Wage Group Rate must be found
   * @return The most recent Wage Group Rate or absent, if it could not be found
   */
  @Nonnull public static Optional<LaborUnionWageGroupRate> lastWageGroupRateNotFailing(
          @NonNull final LaborUnionWageGroup laborUnionWageGroup, @NonNull final Range<LocalDate> referenceDateRange
  ) {

    // A null rate set yields empty rather than throwing.
    final Set<LaborUnionWageGroupRate> wageGroupRates = firstNonNull(
            laborUnionWageGroup.getWageGroupRates(),
            ImmutableSet.of()
    );

    return lastWageGroupRateNotFailing(wageGroupRates, referenceDateRange);
  }


  /**
   * Returns the most recent {@link LaborUnionWageGroupRate Wage Group Rate} of the given Wage
   * Group Rates in a certain reference date range.
   *
   * @param wageGroupRates     The collection of Wage Group Rates
   * @param referenceDateRange The reference date range, in which a Wage Group Rate must be found
   * @return The most recent Wage Group Rate or absent, if it could not be found
   */
  @SuppressWarnings("rawtypes")
  @Nonnull public static Optional<LaborUnionWageGroupRate> lastWageGroupRateNotFailing(
          @NonNull final Iterable<LaborUnionWageGroupRate> wageGroupRates, @NonNull final Range<LocalDate> referenceDateRange
  ) {

    // keep the Rates whose validity is connected to the reference date range, latest first
    final List<LaborUnionWageGroupRate> matchingRates = stream(wageGroupRates)
            .filter(
                    item -> referenceDateWithinRange(
                            referenceDateRange,
                            item.getValidBegin(),
                            item.getValidEnd()
                    )
            )
            .sorted(LUC_COMP__LATEST_FIRST)
            .collect(toImmutableList());

    if (!matchingRates.isEmpty()) {
      return matchingRates.stream()
              .findFirst();
    }

    return Optional.empty();
  }


  /**
   * @param referenceDate The Reference Date on which the {@link UserCostCenter} must be valid
   * @return A Predicate, that returns TRUE if a {@link UserCostCenter} lies in a given Reference
   * date
   */
  @Nonnull public static Predicate<UserCostCenter> userCostCenterAt(@NonNull final LocalDate referenceDate) {
    return input -> {
      // Null elements are rejected, so the predicate can be applied to collections that may
      // contain nulls.
      if (null == input) {
        return false;
      }

      // This compares exact dates with no month truncation.
      return referenceDateWithinRange(
              referenceDate,
              input.getValidBegin(),
              input.getValidEnd()
      );
    };
  }


  /**
   * Returns true, if the given {@code referenceDate} lies within the {@code begin} and{@code end}
   * reference dates.
   *
   * @param referenceDate The Reference Date that must be in between the other two Dates
   * @param begin         The beginning of a range, in which the {@code referenceDate} should lie in
   * @param end           The end of a range, in which the {@code referenceDate} should lie in
   * @return TRUE, if the {@code referenceDate} is within the range of{@code begin} and{@code end};
   * otherwise FALSE
   */
  private static boolean referenceDateWithinRange(
          @NonNull final LocalDate referenceDate, @Nullable final LocalDate begin,
          @Nullable final LocalDate end
  ) {
    // A missing begin or end is read as unbounded on that side, so a record without either date is
    // valid on every reference date.
    final LocalDate safeBegin = firstNonNull(begin, LocalDate.MIN);
    final LocalDate safeEnd = firstNonNull(end, LocalDate.MAX);

    // Both bounds are inclusive: a record valid from the 1st to the 31st matches a reference date
    // on the 31st, and a record ending on the 31st still overlaps one beginning on that same day.
    final Range<LocalDate> dbRange = Range.closed(safeBegin, safeEnd);
    return dbRange.contains(referenceDate);
  }


  /**
   * Returns true, if the given {@code referenceDateRange} is connected to the range of
   * {@code begin} and {@code end}.
   *
   * @param referenceDateRange The Reference Date Range
   * @param begin              The beginning of a range, to which the {@code referenceDateRange}
   *                           should be connected
   * @param end                The end of a range, to which the {@code referenceDateRange} should
   *                           be connected
   * @return TRUE, if the {@code referenceDateRange} is connected to the range of {@code begin} and
   * {@code end}; otherwise FALSE
   */
  private static boolean referenceDateWithinRange(
          @NonNull final Range<LocalDate> referenceDateRange, @Nullable final LocalDate begin,
          @Nullable final LocalDate end
  ) {
    // A missing begin or end makes the rate's validity open on that side, so a rate with neither
    // connects to every reference range.
    final LocalDate safeBegin = firstNonNull(begin, LocalDate.MIN);
    final LocalDate safeEnd = firstNonNull(end, LocalDate.MAX);

    final Range<LocalDate> dbRange = Range.closed(safeBegin, safeEnd);
    // Guava isConnected is true for merely touching closed ranges, so a rate ending on the first
    // day of the reference range still counts; for example, a validity ending on 2023-03-01
    // connects to a reference range of 2023-03-01 to 2023-03-31.
    return dbRange.isConnected(referenceDateRange);
  }

}

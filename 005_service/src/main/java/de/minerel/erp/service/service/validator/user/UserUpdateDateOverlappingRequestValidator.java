/*
 * Rejects a user update in which two cost center entries, or two employee contract entries, have
 * the same valid-begin date. For each list, validate collects the begin dates, finds repeats with
 * findDuplicates and formats them with duplicatesAsString. It then throws DuplicationException
 * with that list's field and message key. Cost centers are checked first, so a request that fails
 * both reports only the cost center dates. Only equal begin dates are compared; end dates and
 * ranges are never read.
 */
package de.minerel.erp.service.service.validator.user;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.user.EmployeeContractModificationItem;
import de.minerel.erp.common.request.user.EmployeeContractUpdateItem;
import de.minerel.erp.common.request.user.UserCostCenterModificationItem;
import de.minerel.erp.common.request.user.UserCostCenterUpdateItem;
import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.service.model.exception.request.DuplicationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class UserUpdateDateOverlappingRequestValidator extends UserUpdateRequestValidator {

  /**
   * Comma with no space between dates; skipNulls drops null entries, though duplicatesAsString
   * already filters them out.
   */
  private final static Joiner J = Joiner.on(",")
                                        .skipNulls();

  @Override
  public boolean validate(
    @NonNull final User user,
    @NonNull final UserUpdateRequest userUpdateRequest
                         ) {

    // --- Cost Center

    final List<UserCostCenterUpdateItem> userCostCenters;

    // A missing list counts as empty and can't produce duplicates.
    userCostCenters = MoreObjects.firstNonNull(
      userUpdateRequest.getUserCostCenters(),
      ImmutableList.of()
                                              ); // NOSONAR

    final List<LocalDate> userCostCenterValidFromDates;
    // Dates stay in request order, one per entry, so findDuplicates sees every occurrence.
    userCostCenterValidFromDates = userCostCenters.stream()
                                                  .map(
                                                    UserCostCenterModificationItem::getValidBegin
                                                  )
                                                  .collect(
                                                    Collectors.toList()
                                                          );

    final Iterable<LocalDate> duplicateCostCenterDates;
    duplicateCostCenterDates = findDuplicates(userCostCenterValidFromDates);
    if (!Iterables.isEmpty(duplicateCostCenterDates)) {

      final String duplicateDatesAsString;
      // The same string serves as the exception text argument, the detail's value and the message
      // parameter.
      duplicateDatesAsString = duplicatesAsString(
        duplicateCostCenterDates
                                                 );

      final String msg = String.format("Cost Center Duplicate Date(s): %s",
                                       duplicateDatesAsString
                                      );
      throw new DuplicationException(
        msg,
        List.of(
          RequestValidationException.Detail.of(
            FieldNamesFactory.simpleFieldName(EField.USER__COST_CENTER__VALID_BEGIN),
            duplicateDatesAsString,
            msg,
            Message.of(
              EMessageKey.DUPLICATE_USER_COST_CENTER__VALID_BEGIN,
              duplicateDatesAsString
            ),
            List.of()
          )
        )
      );
    }

    // --- Contract

    final List<EmployeeContractUpdateItem> employeeContracts;

    // Reached only when no cost center date repeats; contracts are handled the same way with their
    // own field and message key.
    employeeContracts = MoreObjects.firstNonNull(
      userUpdateRequest.getEmployeeContracts(),
      ImmutableList.of()
                                                ); // NOSONAR

    final List<LocalDate> userContractsValidBeginDates;
    userContractsValidBeginDates = employeeContracts.stream()
                                                    .map(
                                                      EmployeeContractModificationItem::getValidBegin
                                                    )
                                                    .collect(
                                                      Collectors.toList()
                                                            );

    final Iterable<LocalDate> duplicateContractDates;
    duplicateContractDates = findDuplicates(userContractsValidBeginDates);
    if (!Iterables.isEmpty(duplicateContractDates)) {

      final String duplicateDatesAsString;
      duplicateDatesAsString = duplicatesAsString(
        duplicateContractDates
                                                 );

      final String msg = String.format("Contract Duplicate Date(s): %s",
                                       duplicateDatesAsString
                                      );

      throw new DuplicationException(
        msg,
        List.of(
          RequestValidationException.Detail.of(
            FieldNamesFactory.simpleFieldName(EField.USER__EMPLOYEE_CONTRACTS__VALID_BEGIN),
            duplicateDatesAsString,
            msg,
            Message.of(
              EMessageKey.DUPLICATE_EMPLOYEE_CONTRACT__VALID_BEGIN,
              duplicateDatesAsString
            ),
            List.of()
          )
        )
      );
    }

    // True means neither list has a repeated begin date; any failure leaves by exception.
    return true;
  }

  /**
   * Turns the dates into ISO strings via DateTimeHelper.toIsoDate and collects them into an
   * ImmutableSet, which keeps first-seen order and drops repeats. It then joins them with J. It is
   * used for both cost center and contract dates, despite the parameter name.
   */
  @NonNull
  private String duplicatesAsString(
    @NonNull final Iterable<LocalDate> duplicateCostCenterDates
                                   ) {
    return J.join(
      Streams.stream(
               duplicateCostCenterDates
             )
             .filter(Objects::nonNull)
             .map(DateTimeHelper::toIsoDate)
             .collect(
               ImmutableSet.toImmutableSet()
                     )
    );
  }

  /**
   * Returns each value that occurs more than once, listed once, in the order its second occurrence
   * appears. Example: A, B, A, C, B, A gives [A, B]; an empty input gives an empty set.
   */
  @NonNull
  public Iterable<LocalDate> findDuplicates(
    @NonNull final Iterable<LocalDate> candidates
                                           ) {

    final ImmutableSet.Builder<LocalDate> duplicatesBuilder;
    duplicatesBuilder = ImmutableSet.builder();

    final Set<LocalDate> temp;
    temp = new HashSet<>();

    for (final LocalDate candidate : candidates) {
      // HashSet.add returns false when the value is already present, which marks the second and
      // later occurrences.
      if (!temp.add(candidate)) {
        duplicatesBuilder.add(candidate);
      }
    }

    return duplicatesBuilder.build();
  }

}

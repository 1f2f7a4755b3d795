package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.user.UserDisableRequest;
import de.minerel.erp.common.request.user.UserPasswordUpdateRequest;
import de.minerel.erp.common.request.user.UserUniqueAttributeCheckRequest;
import de.minerel.erp.common.request.user.UserUniqueNameGenerateRequest;
import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.common.response.user.EmployeeContractListCommon;
import de.minerel.erp.common.response.user.UserBusinessUnitListCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.response.user.UserPageCommon;
import de.minerel.erp.common.response.user.UserUniqueAttributeCheckResponse;
import de.minerel.erp.common.response.user.UserUniqueNameResponse;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for users: lookup, paging, creation, updates, uniqueness checks, external push
 * and disabling.
 */
public interface UserRoute {

  /**
   * retrieve a user by id
   *
   * @param id of the user to return
   *
   * @return user if it was found
   */
  @Nonnull UserCommon byId(
      final long id);

  /**
   * retrieve a user by their reference id
   *
   * @param oAuthReferenceId of the user to return, e.g. a keycloak id or another oauth reference
   *
   * @return user if it was found
   */
  @Nonnull UserCommon byReferenceId(
      @NonNull final String oAuthReferenceId);

  /**
   * user page
   *
   * @param filter     search filter as string TODO: Clean up to filter object
   * @param pageNumber to retrieve
   * @param pageSize   of the requested page
   *
   * @return paged response object
   */
  @Nonnull UserPageCommon page(
      @NonNull final String filter, final int pageNumber,
      final int pageSize);

  /**
   * create user
   *
   * @param request object holding the user data
   *
   * @return created user
   */
  @Nonnull UserCommon create(
      @NonNull final UserUpdateRequest request);

  /**
   * update user
   */
  @Nonnull UserCommon update(
      final long id, @NonNull final UserUpdateRequest request);

  /**
   * business unit information for the user, complex analytics, cost, budget, contract
   *
   * @param id user id
   *
   * @return business unit analytics data
   */
  @Nonnull UserBusinessUnitListCommon userBusinessUnits(
      final long id);

  /**
   * update password - all previous tokens will be invalidated
   */
  @Nonnull UserCommon update(
      long id, @NonNull final UserPasswordUpdateRequest request);

  /**
   * employee contracts
   *
   * @param id user id
   *
   * @return employee contracts data
   */
  @Nonnull EmployeeContractListCommon employeeContracts(
      final long id);

  /**
   * check if a user attribute value is unique
   *
   * @param userUniqueAttributeCheckRequest request object containing attribute to check
   *
   * @return object holding information if the value is already in use
   */
  @Nonnull UserUniqueAttributeCheckResponse uniqueAttributeCheck(
      @NonNull final UserUniqueAttributeCheckRequest userUniqueAttributeCheckRequest);

  /**
   * generate username for firstname lastname
   *
   * @param request firstname and lastname object
   */
  @Nonnull UserUniqueNameResponse generateUserName(
      @NonNull final UserUniqueNameGenerateRequest request);

  /**
   * push a user to Q1
   *
   * @param id id of an existing user to push to Q1
   *
   * @return object indicating the success or failure of the operation
   */
  boolean pushToQ1(
      @NonNull final Long id);

  /**
   * Batch run that disables users; the boolean reports the outcome, unlike the single-user disable
   * methods, which return the user.
   */
  boolean disableUsers();

  /**
   * disable user
   *
   * @param user     to be disabled
   * @param disabled the date to disable the user as of
   *
   * @return {@link UserCommon} updated user data if call was successful
   */
  @Nonnull UserCommon disable(
      @NonNull final User user, @NonNull final LocalDate disabled);

  /**
   * disable user
   *
   * @param id      of user to be disabled
   * @param request request object
   *
   * @return {@link UserCommon} updated user data if call was successful
   */
  @Nonnull UserCommon disable(
      final long id, @NonNull final UserDisableRequest request);

}

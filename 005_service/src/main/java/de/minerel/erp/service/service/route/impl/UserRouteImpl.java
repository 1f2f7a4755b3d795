/*
 * Serves user reads and writes. Reads load a User through UserHandler, expand it into a
 * UserGetBucket and map it to a common response. Writes first check privileges. Create and update
 * validate the request, then go through mergeAndPersist: it resolves roles, privileges, squad
 * leader and wage account, and builds chained validity periods for cost centers and employee
 * contracts. The mapper merges all of that into the entity, which is persisted with a
 * UserChangeMessage published. Disabling either runs at once through internalDisable, or stores a
 * future disable date that disableUsers later picks up and disables in the same way.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.minerel.erp.common.request.user.EmployeeContractModificationItem;
import de.minerel.erp.common.request.user.EmployeeContractUpdateItem;
import de.minerel.erp.common.request.user.UserCostCenterUpdateItem;
import de.minerel.erp.common.request.user.UserDisableRequest;
import de.minerel.erp.common.request.user.UserPasswordUpdateRequest;
import de.minerel.erp.common.request.user.UserPrivilegeUpdateItem;
import de.minerel.erp.common.request.user.UserRoleUpdateItem;
import de.minerel.erp.common.request.user.UserUniqueAttributeCheckRequest;
import de.minerel.erp.common.request.user.UserUniqueNameGenerateRequest;
import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.common.response.user.EmployeeContractListCommon;
import de.minerel.erp.common.response.user.UserBusinessUnitListCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.response.user.UserPageCommon;
import de.minerel.erp.common.response.user.UserUniqueAttributeCheckResponse;
import de.minerel.erp.common.response.user.UserUniqueNameResponse;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.MissingPrivilegeException;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.UserGetBucket;
import de.minerel.erp.service.model.internal.UserUpdateBucket;
import de.minerel.erp.service.model.internal.eventbus.UserChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.user.EUniqueUserAttribute;
import de.minerel.erp.service.model.internal.user.EmployeeContractUpdateBucket;
import de.minerel.erp.service.model.internal.user.EmployeeContractsUpdateBucket;
import de.minerel.erp.service.model.internal.user.UserCostCenterUpdateBucket;
import de.minerel.erp.service.model.internal.user.UserCostCentersUpdateBucket;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserRole;
import de.minerel.erp.service.service.calculator.user.UserNameGenerator;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.LaborUnionContractHandler;
import de.minerel.erp.service.service.handler.LaborUnionWageGroupHandler;
import de.minerel.erp.service.service.handler.RoleHandler;
import de.minerel.erp.service.service.handler.SyncLogService;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.UserMapper;
import de.minerel.erp.service.service.route.UserRoute;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.Q1Service;
import de.minerel.erp.service.service.validator.Validators;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.Streams.stream;
import static de.lanneria.common.helper.DateTimeHelper.today;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static org.springframework.http.HttpStatus.OK;

/**
 * The only state is final collaborators injected through the Lombok-generated constructor, so one
 * bean instance serves all callers without per-request fields.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class UserRouteImpl implements UserRoute {

    /**
     * Builds the id list in ResourceNotFoundException messages, e.g. missing ids {7, 9} become "7,
     * 9"; null entries are dropped rather than printed.
     */
    private static final Joiner ID_JOINER = Joiner.on(", ").skipNulls();
    /**
     * Supplies the default end date given to the newest cost center and employee contract, and the
     * limit for a newly created wage account.
     */
    private final ApplicationConfig                 applicationConfig;
    private final AuthenticationHelper              authenticationHelper;
    private final PasswordEncoder                   passwordEncoder;
    private final EntityFactory                     entityFactory;
    private final ApplicationEventPublisher         applicationEventPublisher;
    private final LaborUnionContractHandler         laborUnionContractHandler;
    private final LaborUnionWageGroupHandler        laborUnionWageGroupHandler;
    private final Q1Service                         q1Service;
    private final SyncLogService                    syncLogService;
    private final RoleHandler                       roleHandler;
    private final UserMapper                        mapper;
    private final UserHandler                       handler;
    private final UserService                       userService;
    private final UserNameGenerator                 userNameGenerator;
    private final Validators                        validators;

    /**
     * Read-only lookup by primary key: the handler loads the user and gathers its related data
     * into a UserGetBucket, which the mapper turns into the response.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserCommon byId(final long userId) {
        final User user = this.handler.byIdFailing(userId);
        final UserGetBucket userGetBucket = this.handler.userGetBucket(user);
        return this.mapper.mapUser(userGetBucket);
    }

    /**
     * Same flow as byId, but the user is found by its reference id string instead of the numeric
     * key.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserCommon byReferenceId(@NonNull final String referenceId) {
        final User user = this.handler.byReferenceIdFailing(referenceId);
        final UserGetBucket userGetBucket = this.handler.userGetBucket(user);
        return this.mapper.mapUser(userGetBucket);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserPageCommon page(@NonNull final String filterText, final int page, final int size) {
        // The handler takes page and size before the filter text, the reverse of this method's
        // parameter order.
        final Page<User> userPage = this.handler.page(page, size, filterText);

        // Each user on the page is expanded separately through userGetBucket, so the work grows
        // with the page size.
        final ImmutableList<UserGetBucket> userGetBuckets
                = userPage.stream()
                          .map(this.handler::userGetBucket)
                          .collect(
                                  ImmutableList.toImmutableList());

        // Rewraps the converted content with the original pageable and total count, so the paging
        // metadata in the response still describes the whole result set.
        final Page<UserGetBucket> userGetBucketPage
                = new PageImpl<>(userGetBuckets, userPage.getPageable(),
                                 userPage.getTotalElements());

        return this.mapper.mapUser(userGetBucketPage);
    }

    /**
     * Creation requires SECURITY_USER_WRITE; the check runs before any entity is built, so a
     * caller without it causes no side effects.
     */
    @Nonnull
    @Override
    @Transactional
    public UserCommon create(@NonNull final UserUpdateRequest userUpdateRequest) {
        this.userService.checkPrivilege(EPrivilege.SECURITY_USER_WRITE);

        // A fresh entity from the factory is validated against the request, then filled by the
        // same merge path that update uses.
        final User user = entityFactory.user();

        // validate user
        this.validators
                .beforeUserUpdate(user, userUpdateRequest)
                .valid()
                .validate();

        return mergeAndPersist(userUpdateRequest, user);
    }

    /**
     * Like create, but the request is validated against and merged into the stored user with the
     * given id.
     */
    @Nonnull
    @Override
    @Transactional
    public UserCommon update(final long id, @NonNull final UserUpdateRequest userUpdateRequest) {
        this.userService.checkPrivilege(EPrivilege.SECURITY_USER_WRITE);

        final User user = handler.byIdFailing(id);

        // validate user
        this.validators
                .beforeUserUpdate(user, userUpdateRequest)
                .valid()
                .validate();

        return mergeAndPersist(userUpdateRequest, user);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserBusinessUnitListCommon userBusinessUnits(final long id) {
        final User user = this.handler.byIdFailing(id);
        // A null business-unit collection is replaced by an empty list, so the mapper always
        // receives something it can iterate.
        final Iterable<UserBusinessUnit> userBusinessUnits = firstNonNull(user.getUserBusinessUnits(), ImmutableList.of());

        return this.mapper.mapUserBusinessUnits(userBusinessUnits);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public EmployeeContractListCommon employeeContracts(final long id) {
        final User user = this.handler.byIdFailing(id);
        // Same null guard as for business units: a user without contracts yields an empty contract
        // list.
        final Iterable<EmployeeContract> employeeContracts = firstNonNull(user.getEmployeeContracts(), ImmutableList.of());
        return this.mapper.mapEmployeeContracts(employeeContracts);
    }

    /**
     * Changes a password after three gates in order: the confirmation must match, then the caller
     * needs the own-password or foreign-password privilege depending on whose account it is.
     */
    @Nonnull
    @Override
    @Transactional
    public UserCommon update(final long id, @NonNull final UserPasswordUpdateRequest updateRequest) {

        final String password = updateRequest.getPassword();
        // Objects.equals is used, so the check is null-tolerant: two null values count as matching
        // and pass this gate.
        final boolean passwordsMatch = Objects.equals(password, updateRequest.getPasswordConfirmation());

        if (!passwordsMatch) {
            // Rejects before any database access, so a mismatched confirmation never loads the
            // target user.
            throw new UpdateRejectException(simpleFieldName(EField.PASSWORD),
                                            "Password Validation",
                                            "The passwords in request do not match",
                                            Message.of(EMessageKey.SECURITY__USER_PASSWORD_CHANGE__DO_NOT_MATCH));
        }

        final User userToChangePWD = this.handler.byIdFailing(id);
        final User user = this.userService.authenticatedUser();
        // Compares ids rather than entity instances, because the target and the authenticated user
        // come from different lookups.
        final boolean userIsMe = Objects.equals(userToChangePWD.getId(), user.getId());

        // Exactly one of this block and the next runs, since they test userIsMe and its negation.
        if (userIsMe) {
            final boolean userHasPermissionOwn = this.userService.hasPrivilege(EPrivilege.SECURITY_CHANGE_OWN_PASSWORD);

            if (!userHasPermissionOwn) {
                throw new MissingPrivilegeException(String.format("Missing Privilege: %s to change password for User: %s",
                                                                  EPrivilege.SECURITY_CHANGE_OWN_PASSWORD,
                                                                  userToChangePWD),
                                                    Message.of(EMessageKey.SECURITY__USER_PASSWORD_CHANGE__NOT_ALLOWED),
                                                    EPrivilege.SECURITY_CHANGE_OWN_PASSWORD);
            }
        }
        // Changing someone else's password needs SECURITY_CHANGE_FOREIGN_PASSWORD, whatever the
        // caller's other privileges are.
        if (!userIsMe) {
            final boolean userHasPermissionForeign = this.userService.hasPrivilege(EPrivilege.SECURITY_CHANGE_FOREIGN_PASSWORD);

            if (!userHasPermissionForeign) {
                throw new MissingPrivilegeException(String.format("Missing Privilege: %s to change password for User: %s",
                                                                  EPrivilege.SECURITY_CHANGE_FOREIGN_PASSWORD,
                                                                  userToChangePWD),
                                                    Message.of(EMessageKey.SECURITY__USER_PASSWORD_CHANGE__NOT_ALLOWED),
                                                    EPrivilege.SECURITY_CHANGE_FOREIGN_PASSWORD);
            }
        }

        // The request value passes through decodePassword first; only the PasswordEncoder hash is
        // stored on the entity.
        final String decodePassword = this.authenticationHelper.decodePassword(password);
        final String encryptedPassword = this.passwordEncoder.encode(decodePassword);
        userToChangePWD.setPassword(encryptedPassword);

        // Persists with a refresh and publishes a UserChangeMessage, then reloads the bucket from
        // the updated entity.
        final User userPasswordUpdated = this.updateAndEmitMessage(userToChangePWD);
        final UserGetBucket userGetBucket = this.handler.userGetBucket(userPasswordUpdated);

        return this.mapper.mapUser(userGetBucket);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserUniqueAttributeCheckResponse uniqueAttributeCheck(@NonNull final UserUniqueAttributeCheckRequest request) {
        // The attribute name is trimmed before lookupFailing resolves it to an
        // EUniqueUserAttribute; null becomes the empty string.
        final String uniqueUserAttributeString = StringUtils.trimToEmpty(request.getAttribute());
        final Long id = request.getId();
        final String value = request.getValue();
        final EUniqueUserAttribute uniqueUserAttribute = EUniqueUserAttribute.lookupFailing(uniqueUserAttributeString);

        switch (uniqueUserAttribute) {
            case PERSONAL_NUMBER:
                // The value is parsed without trimming, so a non-numeric or null value raises
                // NumberFormatException instead of a check result.
                final Integer personalNumber = Integer.parseInt(value);
                final Optional<User> userWithSamePNr = this.handler.userWithSamePersonalNumber(id, personalNumber);
                // A match yields unique=false plus the clashing user's id and full name; no match
                // yields unique=true with both left null.
                return userWithSamePNr.map(
                                              user -> UserUniqueAttributeCheckResponse
                                                      .of(id,
                                                          uniqueUserAttributeString,
                                                          value,
                                                          false,
                                                          user.getId(), user.getFullName()))
                                      .orElse(UserUniqueAttributeCheckResponse
                                                      .of(id,
                                                          uniqueUserAttributeString,
                                                          value,
                                                          true,
                                                          null, null));
            case USER_NAME:
                // Only the lookup uses the trimmed name; the response echoes the value exactly as
                // sent.
                final String userName = StringUtils.trimToEmpty(value);
                final Optional<User> userWithSameUsername = this.handler.userWithSameUsername(id, userName);
                return userWithSameUsername.map(
                                                   user -> UserUniqueAttributeCheckResponse
                                                           .of(id,
                                                               uniqueUserAttributeString,
                                                               value,
                                                               false,
                                                               user.getId(), user.getFullName()))
                                           .orElse(UserUniqueAttributeCheckResponse
                                                           .of(id,
                                                               uniqueUserAttributeString,
                                                               value,
                                                               true,
                                                               null, null));
            // Any other attribute is reported as unique without a lookup.
            default:
                return UserUniqueAttributeCheckResponse.of(id, uniqueUserAttributeString, value, true, null, null);

        }
    }

    /**
     * Trims both names, turning null into "", before generating, and the response echoes the
     * trimmed names with the generated one.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public UserUniqueNameResponse generateUserName(@NonNull final UserUniqueNameGenerateRequest request) {
        final Long userId = request.getId();
        final String firstName = StringUtils.trimToEmpty(request.getFirstName());
        final String lastName = StringUtils.trimToEmpty(request.getLastName());

        final String generatedUserName = this.userNameGenerator.generate(userId, firstName, lastName);

        return UserUniqueNameResponse.of(userId, firstName, lastName, generatedUserName);
    }

    /**
     * The parameter is resolved with byIdFailing, so it is treated as the user's primary key.
     */
    @Override
    @Transactional
    public boolean pushToQ1(@NonNull final Long referenceId) {
        final User user = this.handler.byIdFailing(referenceId);

        return pushToQ1(user);
    }

    /**
     * Needs SECURITY_USER_DISABLE and then disables at once with refreshUpdated true; the
     * request-based disable reaches this method for dates up to today.
     */
    @Nonnull
    @Override
    @Transactional
    public UserCommon disable(@NonNull final User user, @NonNull final LocalDate referenceDate) {
        final boolean userHasPermissionOwn = this.userService.hasPrivilege(EPrivilege.SECURITY_USER_DISABLE);

        if (!userHasPermissionOwn) {
            final String userName = user.getFullName();
            throw new MissingPrivilegeException(String.format("Missing Privilege: %s to disable User: %s",
                                                              EPrivilege.SECURITY_USER_DISABLE,
                                                              userName),
                                                Message.of(EMessageKey.SECURITY__USER_PASSWORD_CHANGE__NOT_ALLOWED,
                                                           ImmutableList.of(EPrivilege.SECURITY_USER_DISABLE,
                                                                            userName)),
                                                EPrivilege.SECURITY_USER_DISABLE);
        }

        // internalDisable persists the user and publishes the change event, so this method only
        // maps the result.
        final User userDisabled = this.internalDisable(user, referenceDate, true);
        final UserGetBucket userGetBucket = this.handler.userGetBucket(userDisabled);

        return this.mapper.mapUser(userGetBucket);
    }

    /**
     * Strips roles, blocks login and clips every contract and cost-center period so nothing lasts
     * past referenceDate. It then records the disable date and persists through
     * updateAndEmitMessage.
     */
    @Nonnull
    private User internalDisable(final User user, final LocalDate referenceDate, final boolean refreshUpdated) {
        // The fallback set is immutable, so the isEmpty guard below is what keeps clear() from
        // running on it when the user has no roles.
        final Set<UserRole> userRoles = firstNonNull(user.getUserRoles(), ImmutableSet.of());

        if (!userRoles.isEmpty()) {
            for (final UserRole userRole : userRoles) {
                // Clears each role's back-reference to the user before emptying the set, so
                // neither side of the association still points to the other.
                userRole.setUser(null);
            }

            userRoles.clear();
        }

        user.setAllowedToLogin(false);
        final Set<EmployeeContract> employeeContracts = firstNonNull(user.getEmployeeContracts(), ImmutableSet.of());

        if (!employeeContracts.isEmpty()) {
            for (final EmployeeContract employeeContract : employeeContracts) {
                final LocalDate validBegin = employeeContract.getValidBegin();
                // Periods are only shortened, never lengthened. With reference day 10, a contract
                // from day 20 to day 40 becomes day 10 to day 10. One from day 1 to day 5 stays as
                // it is.
                if (validBegin.isAfter(referenceDate)) {
                    employeeContract.setValidBegin(referenceDate);
                }
                final LocalDate validEnd = employeeContract.getValidEnd();
                if (validEnd.isAfter(referenceDate)) {
                    employeeContract.setValidEnd(referenceDate);
                }
            }
        }

        // Cost centers get the same clipping to the reference date as employee contracts.
        final Set<UserCostCenter> userCostCenters = firstNonNull(user.getUserCostCenters(), ImmutableSet.of());

        if (!userCostCenters.isEmpty()) {
            for (final UserCostCenter userCostCenter : userCostCenters) {
                final LocalDate validBegin = userCostCenter.getValidBegin();
                if (validBegin.isAfter(referenceDate)) {
                    userCostCenter.setValidBegin(referenceDate);
                }
                final LocalDate validEnd = userCostCenter.getValidEnd();
                if (validEnd.isAfter(referenceDate)) {
                    userCostCenter.setValidEnd(referenceDate);
                }
            }
        }

        // Clears the scheduled date that the request-based disable sets and disableUsers reads,
        // and records the date the disable took effect.
        user.setDisableDate(null);
        user.setDisableAtDate(referenceDate);

        return this.updateAndEmitMessage(user, refreshUpdated);
    }

    /**
     * Needs SECURITY_USER_WRITE here; the immediate path also needs SECURITY_USER_DISABLE in
     * disable(User, LocalDate).
     */
    @Nonnull
    @Override
    @Transactional
    public UserCommon disable(final long id, @NonNull final UserDisableRequest userDisableRequest) {

        this.userService.checkPrivilege(EPrivilege.SECURITY_USER_WRITE);

        // A request without a date means today.
        final LocalDate disableDate = firstNonNull(userDisableRequest.getDisableDate(), today());
        // Today or earlier counts as immediate. With today as day 10, day 10 or day 9 disable now,
        // and day 11 is only stored.
        final boolean runImmediate = disableDate.isBefore(today()) || disableDate.isEqual(today());

        final User user = this.handler.byIdFailing(id);

        if (runImmediate) {
            return this.disable(user, disableDate);
        } else {
            // Future disables only store the date and save through handler.update without
            // publishing a UserChangeMessage; disableUsers applies them later.
            user.setDisableDate(disableDate);
            final User userUpdated = this.handler.update(user);
            final UserGetBucket userGetBucket = this.handler.userGetBucket(userUpdated);
            return this.mapper.mapUser(userGetBucket);
        }
    }

    /**
     * Disables every user whose stored disable date is today or earlier, returning true whatever
     * the number of users processed.
     */
    @Override
    @Transactional
    public boolean disableUsers() {
        final LocalDate referenceDate = today();
        final Iterable<User> usersToBeDisabled = this.handler.usersWithDisableDateLTE(referenceDate);

        for (final User user : usersToBeDisabled) {
            log.info("Disabling User: {}", user);
            // getDisableDate() is evaluated as an argument before internalDisable nulls it. The
            // stored date becomes the reference for clipping periods, not today. refreshUpdated is
            // false here, unlike the interactive path.
            this.internalDisable(user, user.getDisableDate(), false);
        }

        return true;
    }

    /**
     * Pushes one user through q1Service and writes a sync-log entry on every outcome. Success
     * writes the trimmed response body; one of the listed exceptions writes its message instead.
     */
    private boolean pushToQ1(@NonNull final User user) {
        final Long id = user.getId();

        try {
            final HttpResponse<String> httpResponse = this.q1Service.push(user);
            final String message = StringUtils.trimToEmpty(httpResponse.body());

            this.syncLogService.log(EMeasurementOrigin.QUANTE_V2, EReferenceType.USER, id, message);

            // Only HTTP 200 counts as success; any other status returns false even though the body
            // was logged.
            return OK.value() == httpResponse.statusCode();
        } catch (final InterruptedException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            final String message = StringUtils.trimToEmpty(e.getMessage());
            this.syncLogService.log(EMeasurementOrigin.QUANTE_V2, EReferenceType.USER, id, message);
        }

        // Reached only when one of the caught exceptions occurred.
        return false;
    }

    /**
     * Resolves every reference in the request, merges cost centers and contracts, then merges the
     * rest into the user through a UserUpdateBucket, persists it and returns the mapped result.
     */
    @Nonnull
    private UserCommon mergeAndPersist(@NonNull final UserUpdateRequest userUpdateRequest, @NonNull final User user) {
        // A missing or blank password leaves changePassword false. Encoding still runs on the
        // empty string, and the bucket gets both the flag and the hash.
        final String safePassword = StringUtils.trimToEmpty(userUpdateRequest.getPassword());
        final boolean changePassword = StringUtils.isNotBlank(safePassword);

        final String decodePassword = this.authenticationHelper.decodePassword(safePassword);
        final String encryptedPassword = this.passwordEncoder.encode(decodePassword);

        // user already holding the requested username, if any
        final User existing = handler.byNameNotFailing(userUpdateRequest.getUsername()).orElse(null);

        final Long roleId = userUpdateRequest.getRoleId();
        // The role is optional; without a roleId the bucket receives null.
        final Role role = null != roleId ? this.roleHandler.byIdFailing(roleId) : null;

        // Roles
        final Set<UserRoleUpdateItem> userRoleUpdateItems
                = firstNonNull(userUpdateRequest.getRoles(), ImmutableSet.of());

        // Null ids are dropped and duplicates collapse, so two items naming role 3 produce one
        // lookup id.
        final ImmutableSet<Long> userRoleIds
                = userRoleUpdateItems
                .stream()
                .map(UserRoleUpdateItem::getId)
                .filter(Objects::nonNull)
                .collect(
                        ImmutableSet.toImmutableSet());

        // All requested roles are resolved in a single byIdsFailing call.
        final Iterable<Role> userRolesInUpdate = this.roleHandler.byIdsFailing(userRoleIds);

        // Privileges
        final ImmutableSet.Builder<EPrivilege> userPrivilegesBuilder = ImmutableSet.builder();

        final Set<UserPrivilegeUpdateItem> userPrivilegeUpdateItems
                = firstNonNull(userUpdateRequest.getUserPrivileges(), ImmutableSet.of());

        // Each privilege string is resolved with lookupFailing; repeated privileges appear once in
        // the resulting set.
        for (final UserPrivilegeUpdateItem userPrivilegeUpdateItem : userPrivilegeUpdateItems) {
            final String userPrivilegeString = userPrivilegeUpdateItem.getPrivilege();
            final EPrivilege privilege = EPrivilege.lookupFailing(userPrivilegeString);
            userPrivilegesBuilder.add(privilege);
        }
        final Iterable<EPrivilege> userPrivileges = userPrivilegesBuilder.build();

        // User Cost Centers
        final List<UserCostCenterUpdateItem> safeUserCostCentersUpdateItems
                = firstNonNull(userUpdateRequest.getUserCostCenters(), ImmutableList.of());

        // Cost-center periods are computed and merged into the user before the main merge at the
        // end of this method.
        final UserCostCentersUpdateBucket userCostCentersUpdateBucket
                = this.userUserCostCentersUpdateBucket(user, safeUserCostCentersUpdateItems);

        this.mapper.mergeUserCostCenters(userCostCentersUpdateBucket);

        // Employee Contracts
        final Iterable<EmployeeContractUpdateItem> safeEmployeeContractUpdateItems
                = firstNonNull(userUpdateRequest.getEmployeeContracts(), ImmutableList.of());

        // Contract buckets are built after their union contracts and wage groups have been loaded
        // and checked.
        final EmployeeContractsUpdateBucket employeeContractsUpdateBucket
                = this.employeeContractUpdateBucket(user, safeEmployeeContractUpdateItems);

        this.mapper.mergeEmployeeContracts(employeeContractsUpdateBucket);

        // Measurement Squad LeaderId
        final Long squadLeaderUserId = userUpdateRequest.getSquadLeaderUserId();
        // An absent squad leader id leaves the squad leader null.
        final User squadLeader = null != squadLeaderUserId ? this.handler.byIdFailing(squadLeaderUserId) : null;

        // Java evaluates both arguments, so entityFactory.wageAccount is called every time. The
        // new account with the configured default limit is only used when the user has none yet.
        final WageAccount wageAccount = firstNonNull(user.getWageAccount(),
                                                     entityFactory.wageAccount(user,
                                                                               applicationConfig.getUserWageAccountDefaultLimit()));

        // configure user update bucket
        final UserUpdateBucket userUpdateBucket
                = UserUpdateBucket.of(userUpdateRequest,
                                      user,
                                      existing,
                                      changePassword,
                                      encryptedPassword,
                                      squadLeader,
                                      role,
                                      wageAccount,
                                      userRolesInUpdate,
                                      userPrivileges);

        // The merge happens after the cost-center and contract merges above, and the entity is
        // persisted once with a single change event.
        final User userMerged = this.mapper.merge(userUpdateBucket);
        final User userUpdated = this.updateAndEmitMessage(userMerged);
        final UserGetBucket userGetBucket = this.handler.userGetBucket(userUpdated);

        return this.mapper.mapUser(userGetBucket);
    }

    /**
     * Default path: persist with refresh and publish.
     */
    @Nonnull
    private User updateAndEmitMessage(@NonNull final User user) {
        return updateAndEmitMessage(user, true);
    }

    /**
     * Publishes only after handler.update returns, so listeners get the persisted entity with this
     * route as the event source. disableUsers passes false to skip the refresh.
     */
    @Nonnull
    private User updateAndEmitMessage(@NonNull final User user, final boolean refreshUpdated) {
        final User userUpdated = this.handler.update(user, refreshUpdated);
        this.applicationEventPublisher.publishEvent(UserChangeMessage.of(this, userUpdated));
        return userUpdated;
    }

    @Nonnull
    private UserCostCentersUpdateBucket userUserCostCentersUpdateBucket(
            @NonNull final User user,
            @NonNull final Iterable<UserCostCenterUpdateItem> userCostCenterUpdateItems) {
        final Iterable<UserCostCenterUpdateItem> safeUpdateItems
                = firstNonNull(userCostCenterUpdateItems, ImmutableList.of());

        // Sorts newest validBegin first, so each period can end the day before the next-newer one
        // starts.
        final ImmutableList<UserCostCenterUpdateItem> sortedCostCenters
                = ImmutableList.sortedCopyOf((l, r) -> Comparator.<LocalDate>reverseOrder().compare(l.getValidBegin(),
                                                                                                    r.getValidBegin()),
                                             safeUpdateItems);

        final ImmutableList.Builder<UserCostCenterUpdateBucket> userCostCenterUpdateBucketBuilder = ImmutableList.builder();

        // The newest item ends on the configured default end date; any end date in the request
        // items is never read.
        LocalDate currentEnd = this.applicationConfig.getDefaultEndDate();

        for (final UserCostCenterUpdateItem userCostCenterUpdateItem : sortedCostCenters) {
            final LocalDate validBegin = userCostCenterUpdateItem.getValidBegin();
            userCostCenterUpdateBucketBuilder.add(UserCostCenterUpdateBucket.of(userCostCenterUpdateItem.getId(),
                                                                                userCostCenterUpdateItem,
                                                                                validBegin,
                                                                                currentEnd));

            // Chains the periods. Items beginning on days 1, 20 and 50 become day 50 to the
            // default end, day 20 to day 49, and day 1 to day 19.
            currentEnd = validBegin.minusDays(1);
        }

        final ImmutableList<UserCostCenterUpdateBucket> userCostCenterUpdateBuckets = userCostCenterUpdateBucketBuilder.build();
        return UserCostCentersUpdateBucket.of(user, userCostCenterUpdateBuckets);
    }

    /**
     * Loads the union contracts and wage groups the items reference, failing with
     * ResourceNotFoundException listing every unknown id. It then builds contract buckets with
     * periods chained newest first, just as cost centers are.
     */
    @Nonnull
    private EmployeeContractsUpdateBucket employeeContractUpdateBucket(@NonNull final User user,
                                                                       @NonNull final Iterable<EmployeeContractUpdateItem> employeeContractUpdateItems) {

        // apply labor union contract data
        final ImmutableSet<Long> requiredLabourUnionContractIds = stream(employeeContractUpdateItems)
                .map(EmployeeContractModificationItem::getLaborUnionContractId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // A single allByIds call fetches every referenced union contract; the map below gives each
        // loop step a constant-time lookup.
        final Iterable<LaborUnionContract> laborUnionContractsForIds = this.laborUnionContractHandler.allByIds(requiredLabourUnionContractIds);

        final Map<Long, LaborUnionContract> laborUnionContractsExistingById = stream(laborUnionContractsForIds)
                .collect(Collectors.toMap(LaborUnionContract::getId, l -> l));

        final Set<Long> laborUnionContractIdsExisting = laborUnionContractsExistingById.keySet();
        // Sets.difference leaves exactly the requested ids the handler did not return, e.g.
        // requested {1, 2, 5} with found {1, 5} gives {2}.
        final Set<Long> laborUnionContractIdsMissing = Sets.difference(requiredLabourUnionContractIds,
                                                                       laborUnionContractIdsExisting);

        if (!laborUnionContractIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(laborUnionContractIdsMissing);

            throw ResourceNotFoundException.of(LaborUnionContract.class.getSimpleName(),
                                               simpleFieldName(EField.ID),
                                               idsMissingMsg);
        }

        // apply labor union wage group data
        final ImmutableSet<Long> requiredLaborUnionWageGroupIds = stream(employeeContractUpdateItems)
                .map(EmployeeContractModificationItem::getLaborUnionWageGroupId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        final Iterable<LaborUnionWageGroup> laborUnionWageGroupsForIds = this.laborUnionWageGroupHandler.allByIds(requiredLaborUnionWageGroupIds);

        final Map<Long, LaborUnionWageGroup> laborUnionWageGroupsExistingById = stream(laborUnionWageGroupsForIds)
                .collect(Collectors.toMap(LaborUnionWageGroup::getId, l -> l));

        final Set<Long> laborUnionWageGroupIdsExisting = laborUnionWageGroupsExistingById.keySet();
        final Set<Long> laborUnionWageGroupIdsMissing = Sets.difference(requiredLaborUnionWageGroupIds,
                                                                        laborUnionWageGroupIdsExisting);

        if (!laborUnionWageGroupIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(laborUnionWageGroupIdsMissing);

            throw ResourceNotFoundException.of(LaborUnionWageGroup.class.getSimpleName(),
                                               simpleFieldName(EField.ID),
                                               idsMissingMsg);
        }

        // Contracts are sorted and chained exactly like cost centers: newest first, ending on the
        // default end date, each older one ending the day before the next begins.
        final ImmutableList<EmployeeContractUpdateItem> sortedCostCenters
                = ImmutableList.sortedCopyOf((l, r) -> Comparator.<LocalDate>reverseOrder().compare(l.getValidBegin(),
                                                                                                    r.getValidBegin()),
                                             employeeContractUpdateItems);

        final ImmutableList.Builder<EmployeeContractUpdateBucket> employeeContractUpdateBucketBuilder = ImmutableList.builder();

        LocalDate currentEnd = this.applicationConfig.getDefaultEndDate();

        for (final EmployeeContractUpdateItem employeeContractUpdateItem : sortedCostCenters) {

            final Long id = employeeContractUpdateItem.getId();

            final Long laborUnionContractId = employeeContractUpdateItem.getLaborUnionContractId();
            // Unknown ids were already rejected above, so a null here means the item has no union
            // contract id at all; every contract must name one.
            final LaborUnionContract laborUnionContract = laborUnionContractsExistingById.get(laborUnionContractId);

            if (null == laborUnionContract) {
                throw new UpdateRejectException(simpleFieldName(EField.USER__LABOR_UNION_CONTRACT),
                                                employeeContractUpdateItem,
                                                String.format("User Update does not have Labor Union Contract for: %s",
                                                              employeeContractUpdateItem),
                                                Message.of(EMessageKey.USER_UPDATE__MISSING_LABOR_UNION_CONTRACT,
                                                           ImmutableList.of()));
            }

            final Long laborUnionWageGroupId = employeeContractUpdateItem.getLaborUnionWageGroupId();
            final LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupsExistingById.get(laborUnionWageGroupId);

            // Same rule for wage groups: an item without a wage group id is rejected with its own
            // message key.
            if (null == laborUnionWageGroup) {
                throw new UpdateRejectException(simpleFieldName(EField.USER__LABOR_UNION_WAGE_GROUP),
                                                employeeContractUpdateItem,
                                                String.format("User Update does not have Labor Union Wage Group for: %s",
                                                              employeeContractUpdateItem),
                                                Message.of(EMessageKey.USER_UPDATE__MISSING_LABOR_UNION_WAGE_GROUP,
                                                           ImmutableList.of()));
            }

            final LocalDate validBegin = employeeContractUpdateItem.getValidBegin();
            // The period end comes only from the chain, never from the item.
            final LocalDate validEnd = currentEnd;

            employeeContractUpdateBucketBuilder.add(EmployeeContractUpdateBucket.of(id,
                                                                                    laborUnionContract,
                                                                                    laborUnionWageGroup,
                                                                                    validBegin,
                                                                                    validEnd,
                                                                                    employeeContractUpdateItem));

            currentEnd = validBegin.minusDays(1);
        }

        final ImmutableList<EmployeeContractUpdateBucket> employeeContractUpdateBuckets = employeeContractUpdateBucketBuilder.build();
        // The loaded union contracts and wage groups travel with the buckets for the mapper's
        // merge.
        return EmployeeContractsUpdateBucket.of(user, laborUnionContractsForIds, laborUnionWageGroupsForIds, employeeContractUpdateBuckets);
    }
}

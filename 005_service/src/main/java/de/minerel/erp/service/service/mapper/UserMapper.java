/*
 * Maps user entities and their cost centers, business units, employee contracts and search hits to
 * response objects, and merges update buckets back into user entities. The read path starts at
 * mapUser with a UserGetBucket, which delegates to the cost-center and contract list mappers;
 * lists sort by validEnd with the latest first and show the configured default end date as null.
 * The write path starts at merge, which calls mergeUserRoles and mergeUserPrivileges only when the
 * current user holds SECURITY_USER_LOGIN_EDIT. Cost centers and contracts merge through
 * BaseMapper.merge, with mergeUserCostCenter and mergeEmployeeContract copying fields per item.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.helper.IterableHelper;
import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.user.EmployeeContractModificationItem;
import de.minerel.erp.common.request.user.UserCostCenterUpdateItem;
import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.common.request.user.WageAccountModificationItem;
import de.minerel.erp.common.response.role.PrivilegeCommon;
import de.minerel.erp.common.response.role.RoleCommon;
import de.minerel.erp.common.response.search.EmployeeSearchItem;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.user.EmployeeContractCommon;
import de.minerel.erp.common.response.user.EmployeeContractListCommon;
import de.minerel.erp.common.response.user.UserBusinessUnitCommon;
import de.minerel.erp.common.response.user.UserBusinessUnitListCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.response.user.UserCostCenterCommon;
import de.minerel.erp.common.response.user.UserCostCenterListCommon;
import de.minerel.erp.common.response.user.UserPageCommon;
import de.minerel.erp.common.response.user.WageAccountCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.UserGetBucket;
import de.minerel.erp.service.model.internal.UserUpdateBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.UserSearchItemBucket;
import de.minerel.erp.service.model.internal.user.EmployeeContractUpdateBucket;
import de.minerel.erp.service.model.internal.user.EmployeeContractsUpdateBucket;
import de.minerel.erp.service.model.internal.user.UserCostCenterUpdateBucket;
import de.minerel.erp.service.model.internal.user.UserCostCentersUpdateBucket;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.ERole;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserPrivilege;
import de.minerel.erp.service.model.jpa.user.UserRole;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.UserIndexEntry;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.PrivilegeService;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Mapper for mapping user entities to
 * output dtos and merging updates into entities.
 *
 */
@Log4j2
@Service
public class UserMapper {

  /**
   * Reverse natural order for sorting by validEnd, so the latest end date comes first; natural
   * ordering throws on null, so every sorted item needs a validEnd.
   */
  public static final Ordering<Comparable> DATE_DESCENDING = Ordering.natural().reverse();
  /**
   * Joins name parts as "last, first" and drops null parts; fullName also drops blank parts before
   * joining.
   */
  public static final Joiner FULL_NAME_JOINER = Joiner.on(", ").skipNulls();

  /**
   * Collaborators set once by the constructor near the end of the class; the mapper holds no other
   * state.
   */
  private final ApplicationConfig applicationConfig;
  private final AuthenticationHelper authenticationHelper;
  private final ConfigService configService;
  private final MessageService messageService;
  private final EntityFactory entityFactory;
  private final HighlightMapper highlightMapper;
  private final PrivilegeService privilegeService;
  private final PrivilegeMapper privilegeMapper;
  private final RoleMapper roleMapper;
  private final WageAccountMapper wageAccountMapper;
  private final UserService userService;
  private final CompanyConfig companyConfig;

  /**
   * Full mapping that includes privileges and the wage account; use the three-argument form to
   * leave out either part.
   */
  @Nonnull
  public UserCommon mapUser(@NonNull final UserGetBucket userGetBucket) {
    return mapUser(userGetBucket, true, true);
  }

  /**
   * Builds a UserCommon from the entity and from the manager, cost center and effective wage the
   * bucket already resolved; the flags let list views skip the privilege lookups and the wage
   * account mapping.
   */
  @Nonnull
  public UserCommon mapUser(
          @NonNull final UserGetBucket userGetBucket,
          final boolean mapPrivileges,
          final boolean mapWageAccount) {

    final User user = userGetBucket.getEntity();
    final User manager = userGetBucket.getCurrentManager();
    final String currentCostCenter = userGetBucket.getCurrentCostCenter();

    UserCommon userCommon = new UserCommon();
    BaseMapper.map(user, userCommon);
    userCommon.setId(user.getId());
    userCommon.setReferenceId(user.getReferenceId());
    userCommon.setSequenceNumber(user.getSequenceNumber());
    userCommon.setPersonalNumber(user.getPersonalNumber());
    userCommon.setSocialSecurityNumber(user.getSocialSecurityNumber());
    userCommon.setSalutation(user.getSalutation());
    userCommon.setFirstName(user.getFirstName());
    userCommon.setLastName(user.getLastName());
    userCommon.setFullName(user.getFullName());
    userCommon.setName(user.getFullName());
    userCommon.setPhone(user.getPhone());
    userCommon.setFax(user.getFax());
    userCommon.setEmail(user.getEmail());
    userCommon.setLocation(user.getLocation());
    userCommon.setCellular(user.getCellular());
    userCommon.setAuthorityToSign(user.getAuthorityToSign());

    // Shows the actual disable date if set, otherwise the scheduled one; for example disableDate
    // null and disableAtDate 2 June gives 2 June, and both null leaves the field null.
    LocalDate disableDate = user.getDisableDate();
    LocalDate disableAtDate = user.getDisableAtDate();
    LocalDate disableReferenceDate = null != disableDate ? disableDate : disableAtDate;

    userCommon.setDisableDate(disableReferenceDate);
    // A missing login flag counts as not allowed, so the response never carries null here.
    userCommon.setAllowedToLogin(MoreObjects.firstNonNull(user.getAllowedToLogin(), false));
    userCommon.setUsername(user.getUsername());

    // The deprecated enum role falls back to ROLE_NONE so that getAuthority can always be called.
    ERole eRole = MoreObjects.firstNonNull(user.getRoleDeprecated(), ERole.ROLE_NONE);
    String roleAuthority = eRole.getAuthority();
    userCommon.setRole(roleAuthority);

    // With no role entity the id stays null but the name becomes an empty string, so clients get a
    // string either way.
    Role roleNew = user.getRole();
    Long roleId = null != roleNew ? roleNew.getId() : null;
    String roleName = null != roleNew ? roleNew.getName() : "";
    userCommon.setRoleId(roleId);
    userCommon.setRoleName(roleName);

    // UserHelper.allRoles gathers the roles to list, and each goes through RoleMapper with the
    // flag set to false; the result is an immutable set.
    Iterable<Role> allRoles = UserHelper.allRoles(user);
    Set<RoleCommon> roleCommons = IterableHelper.stream(allRoles)
            .map(item -> roleMapper.map(item, false))
            .collect(ImmutableSet.toImmutableSet());
    userCommon.setRoles(roleCommons);

    // The effective set, the role-derived set and the directly assigned set come from three
    // separate PrivilegeService calls; only the directly assigned ones are mapped to
    // PrivilegeCommon objects, the others to enum names.
    if (mapPrivileges) {

      Iterable<EPrivilege> allPrivileges = privilegeService.privileges(user);
      Set<String> privilegeNames = IterableHelper.stream(allPrivileges).map(Enum::name).collect(ImmutableSet.toImmutableSet());
      userCommon.setPrivileges(privilegeNames);

      Iterable<EPrivilege> rolePrivileges = privilegeService.rolePrivileges(user);
      Set<String> rolePrivilegeNames = IterableHelper.stream(rolePrivileges).map(Enum::name).collect(ImmutableSet.toImmutableSet());

      Iterable<EPrivilege> userPrivileges = privilegeService.userPrivileges(user);
      Set<PrivilegeCommon> userPrivilegeCommon = IterableHelper.stream(userPrivileges)
              .map(privilegeMapper::map)
              .collect(ImmutableSet.toImmutableSet());
      userCommon.setUserPrivileges(userPrivilegeCommon);
      userCommon.setRolePrivileges(rolePrivilegeNames);

    } else {

      // When privileges are skipped, empty sets are set rather than null so consumers can iterate
      // without checks.
      userCommon.setPrivileges(ImmutableSet.of());
      userCommon.setUserPrivileges(ImmutableSet.of());
      userCommon.setRolePrivileges(ImmutableSet.of());
    }

    userCommon.setSquadName(user.getSquadName());
    userCommon.setSquadNumber(user.getSquadNumber());
    userCommon.setSquadReferenceId(user.getSquadReferenceId());

    // Squad leader and manager fields stay unset when the reference is null.
    User squadLeader = user.getSquadLeader();
    if (null != squadLeader) {
      userCommon.setSquadLeaderUserId(squadLeader.getId());
      userCommon.setSquadLeaderFullName(squadLeader.getFullName());
      userCommon.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
    }

    if (null != manager) {
      userCommon.setManagerUserId(manager.getId());
      userCommon.setManagerPersonalNumber(manager.getPersonalNumber());
      userCommon.setManagerFullName(manager.getFullName());
    }

    userCommon.setCurrentCostCenter(currentCostCenter);

    // A null collection counts as empty; mapUserCostCenters returns the entries sorted latest end
    // first.
    Set<UserCostCenter> safeUserCostCenters = MoreObjects.firstNonNull(user.getUserCostCenters(), ImmutableSet.of());
    userCommon.setUserCostCenters(this.mapUserCostCenters(safeUserCostCenters).getItems());

    // Wage fields are filled only when a contract is current for today; if none is found, all
    // three hourly wage fields and the labor union fields stay unset.
    Optional<EmployeeContract> employeeContractCandidate = EmployeeHelper.currentEmployeeContractNotFailing(user, DateTimeHelper.today());
    if(employeeContractCandidate.isPresent()){
      final EmployeeContract employeeContract = employeeContractCandidate.get();

      LaborUnionContract laborUnionContract = employeeContract.getLaborUnionContract();
      if(null != laborUnionContract){
        userCommon.setLaborUnionContractId(laborUnionContract.getId());
        userCommon.setLaborUnionContractName(laborUnionContract.getName());
      }

      LaborUnionWageGroup laborUnionWageGroup = employeeContract.getLaborUnionWageGroup();
      if(null != laborUnionWageGroup){
        userCommon.setLaborUnionWageGroupId(laborUnionWageGroup.getId());
        userCommon.setLaborUnionWageGroupName(laborUnionWageGroup.getName());
      }

      Optional<LaborUnionWageGroupRate> laborUnionWageGroupRate = EmployeeHelper.currentWageGroupRateNotFailing(user, DateTimeHelper.today());
      // The tariff rate is today's wage group rate, or zero if there is none or its value is null.
      // The current wage is the larger of tariff and non-tariff, e.g. tariff 14.50 and non-tariff
      // 16.00 gives 16.00, and tariff 14.50 with no non-tariff wage gives 14.50.
      BigDecimal valueOrDefaultFromRate = laborUnionWageGroupRate.map(item -> MoreObjects.firstNonNull(item.getWageRatePerHour(), BigDecimal.ZERO)).orElse(BigDecimal.ZERO);
      BigDecimal nonTariffHourlyWage = MoreObjects.firstNonNull(employeeContract.getNonTariffHourlyWage(), BigDecimal.ZERO);
      BigDecimal currentHourlyWage = valueOrDefaultFromRate.max(nonTariffHourlyWage);

      userCommon.setCurrentHourlyWage(currentHourlyWage);
      userCommon.setCurrentTariffHourlyWage(valueOrDefaultFromRate);
      userCommon.setCurrentNonTariffHourlyWage(nonTariffHourlyWage);
    }

    Set<EmployeeContract> employeeContracts = MoreObjects.firstNonNull(user.getEmployeeContracts(), ImmutableSet.of());
    userCommon.setEmployeeContracts(this.mapEmployeeContracts(employeeContracts).getItems());

    // The effective hourly wage is copied from the bucket, not derived here.
    userCommon.setCurrentEffectiveHourlyWage(userGetBucket.getCurrentEffectiveWage());

    // The wage account is mapped only on request; page mapping turns it off.
    if(mapWageAccount){

      WageAccountCommon wageAccountCommon = wageAccountMapper.map(user.getWageAccount());
      userCommon.setWageAccount(wageAccountCommon);
    }

    return userCommon;
  }

  /**
   * Maps one page of buckets into a UserPageCommon, carrying over the page number, size and totals
   * from the Spring page.
   */
  @Nonnull
  public UserPageCommon mapUser(@NonNull final Page<UserGetBucket> page) {

    long totalElements = page.getTotalElements();
    int totalPages = page.getTotalPages();
    Pageable pageable = page.getPageable();
    int pageSize = pageable.getPageSize();
    int pageNumber = pageable.getPageNumber();
    List<UserGetBucket> content = page.getContent();

    // List items skip privileges and the wage account, so each user costs no PrivilegeService
    // calls here.
    List<UserCommon> itemsCommon = content.stream()
            .map(item -> mapUser(item, false, false))
            .collect(ImmutableList.toImmutableList());
    return new UserPageCommon(
            pageNumber,
            pageSize,
            totalPages,
            totalElements,
            itemsCommon);
  }

  /**
   * Copies request fields onto the entity in the bucket and returns the same instance; password
   * hashing, role lookup, squad leader and wage account resolution already happened when the
   * bucket was built.
   */
  @Nonnull
  public User merge(@NonNull final UserUpdateBucket userUpdateBucket) {

    UserUpdateRequest updateRequest = userUpdateBucket.getRequest();
    User user = userUpdateBucket.getEntity();
    boolean changePassword = userUpdateBucket.isChangePassword();
    User squadLeader = userUpdateBucket.getSquadLeader();

    // A null id marks an entity that has not been saved yet; this decides whether roles are set
    // for users without login-edit rights.
    boolean newUser = user.getId() == null;

    user.setReferenceId(updateRequest.getReferenceId());

    userService.hasPrivilege(EPrivilege.SECURITY_USER_DISABLE);
    // Username, password, role, roles, privileges and the login flag change only with
    // SECURITY_USER_LOGIN_EDIT; without it those stay as they are.
    boolean editUserDetails = userService.hasPrivilege(EPrivilege.SECURITY_USER_LOGIN_EDIT);

    if (editUserDetails) {
      user.setUsername(updateRequest.getUsername());
      // The password is replaced only when the bucket asks for it, so an update that carries no
      // password keeps the stored hash.
      if (changePassword) {
        user.setPassword(userUpdateBucket.getEncryptedPassword());
      }

      Role role = userUpdateBucket.getRole();
      user.setRole(role);

      Iterable<Role> userRoles = userUpdateBucket.getUserRoles();
      // The bucket's roles become the full set: missing ones are added and extra ones removed.
      this.mergeUserRoles(user, userRoles);

      Iterable<EPrivilege> userPrivileges = userUpdateBucket.getUserPrivileges();
      this.mergeUserPrivileges(user, userPrivileges);

      boolean allowedToLogin = MoreObjects.firstNonNull(updateRequest.getAllowedToLogin(), false);
      user.setAllowedToLogin(allowedToLogin);
    } else {
      // Without edit rights, a new user still gets the bucket's roles, with null treated as none;
      // an existing user's roles stay unchanged.
      if (newUser) {
        Iterable<Role> userRoles = MoreObjects.firstNonNull(userUpdateBucket.getUserRoles(), ImmutableList.of());
        this.mergeUserRoles(user, userRoles);
      }
    }

    user.setSalutation(updateRequest.getSalutation());

    String firstName = updateRequest.getFirstName();
    user.setFirstName(firstName);

    String lastName = updateRequest.getLastName();
    user.setLastName(lastName);

    // The stored full name is always derived from first and last name; any full name in the
    // request is not used.
    String fullName = fullName(firstName, lastName);
    user.setFullName(fullName);

    user.setShortName(updateRequest.getShortName());

    user.setPersonalNumber(updateRequest.getPersonalNumber());
    user.setSocialSecurityNumber(updateRequest.getSocialSecurityNumber());
    user.setSequenceNumber(updateRequest.getSequenceNumber());

    user.setPhone(updateRequest.getPhone());
    user.setFax(updateRequest.getFax());
    user.setEmail(updateRequest.getEmail());
    user.setLocation(updateRequest.getLocation());
    user.setCellular(updateRequest.getCellular());

    user.setAuthorityToSign(updateRequest.getAuthorityToSign());


    Integer personalNumber = updateRequest.getPersonalNumber();
    // The squad reference mirrors the personal number as text, e.g. 4711 becomes "4711"; with no
    // personal number it becomes an empty string.
    String squadReferenceId = null != personalNumber ? Integer.toString(personalNumber) : "";
    user.setSquadReferenceId(squadReferenceId);

    // Every merged user is marked visible in measurement, whatever its previous value.
    user.setVisibleInMeasurement(true);

    user.setSquadLeader(squadLeader);


    // The wage account comes from the bucket; when the request carries a wage account item, this
    // instance must be non-null because its limit is set right after.
    WageAccount wageAccount = userUpdateBucket.getWageAccount();
    user.setWageAccount(wageAccount);

    // update limit
    WageAccountModificationItem wageAccountModificationItem = updateRequest.getWageAccount();
    if(null != wageAccountModificationItem){
      wageAccount.setLimit(wageAccountModificationItem.getLimit());
    }

    return user;
  }

  /**
   * Builds "last, first" from the non-blank parts and cuts the result to 50 characters. For
   * example ("John", "Doe") gives "Doe, John", (" ", "Doe") gives "Doe", and two blank parts give
   * an empty string.
   */
  @Nonnull
  static String fullName(@NonNull final String firstName, @NonNull final String lastName) {

    List<String> nameParts = Lists.newArrayList();
    if (StringUtils.isNotBlank(lastName)) {
      nameParts.add(lastName);
    }

    if (StringUtils.isNotBlank(firstName)) {
      nameParts.add(firstName);
    }

    return StringUtils.left(FULL_NAME_JOINER.join(nameParts), 50);
  }

  /**
   * Turns the user's UserRole links into exactly the given roles and returns the same user. For
   * example, existing role ids {1, 2} and requested {2, 3} add a link for 3, remove the one for 1
   * and keep 2 untouched.
   */
  @Nonnull
  public User mergeUserRoles(@NonNull final User user, @NonNull final Iterable<Role> rolesToPersistCandidates) {

    Set<UserRole> safeUserRolesExisting = MoreObjects.firstNonNull(user.getUserRoles(), ImmutableSet.of());

    // Maps.uniqueIndex throws on duplicate keys, so the requested roles must have distinct ids,
    // and no two existing links may point to the same role.
    final ImmutableMap<Long, Role> rolesToAddByRoleId = Maps.uniqueIndex(rolesToPersistCandidates, Role::getId);
    final Map<Long, UserRole> userRoleExistingByRoleId = Maps.uniqueIndex(safeUserRolesExisting, userRole -> userRole.getRole().getId());

    // The id sets are immutable copies, so the difference views computed from them do not change
    // while the loops below modify the user's own collection.
    Set<Long> roleIdsToPersist = ImmutableSet.copyOf(IterableHelper.stream(rolesToPersistCandidates)
            .map(Role::getId)
            .collect(ImmutableSet.toImmutableSet()));
    Set<Long> roleIdsExisting = ImmutableSet.copyOf(userRoleExistingByRoleId.keySet());

    Set<Long> toAdd = Sets.difference(roleIdsToPersist, roleIdsExisting);
    Set<Long> toDoNothing = Sets.intersection(roleIdsToPersist, roleIdsExisting);
    Set<Long> toRemove = Sets.difference(roleIdsExisting, roleIdsToPersist);

    // A null collection is replaced by a mutable set before adding; in that case there were no
    // existing links, so nothing is removed.
    if (null == user.getUserRoles()) {
      user.setUserRoles(Sets.newHashSet());
    }

    // New links come from EntityFactory, and both sides of the link are set so the user and the
    // link agree.
    toAdd.forEach(roleId -> {
      Role role = rolesToAddByRoleId.get(roleId);
      UserRole userRole = entityFactory.userRole(role);
      userRole.setUser(user);
      user.getUserRoles().add(userRole);
    });

    // Removed links have their user cleared as well as being taken out of the set, so neither side
    // still refers to the other.
    toRemove.forEach(roleIdToRemove -> {
      UserRole userRoleToRemove = userRoleExistingByRoleId.get(roleIdToRemove);
      userRoleToRemove.setUser(null);
      user.getUserRoles().remove(userRoleToRemove);
    });

    return user;
  }

  /**
   * Works like mergeUserRoles, but the keys are privilege enum values, so duplicates in the
   * requested list simply collapse in the copied set.
   */
  @Nonnull
  public User mergeUserPrivileges(@NonNull final User user, @NonNull final Iterable<EPrivilege> privilegesToPersistCandidates) {

    Set<UserPrivilege> safeUserPrivilegesExisting = MoreObjects.firstNonNull(user.getUserPrivileges(), ImmutableSet.of());

    // Existing UserPrivilege links are indexed by their privilege through MapsHelper.mapFirst.
    final Map<EPrivilege, UserPrivilege> userPrivilegesExistingByPrivilege = MapsHelper.mapFirst(safeUserPrivilegesExisting, UserPrivilege::getPrivilege);

    Set<EPrivilege> privilegesToPersist = ImmutableSet.copyOf(privilegesToPersistCandidates);
    Set<EPrivilege> privilegesExisting = ImmutableSet.copyOf(userPrivilegesExistingByPrivilege.keySet());

    Set<EPrivilege> toAdd = Sets.difference(privilegesToPersist, privilegesExisting);
    Set<EPrivilege> toDoNothing = Sets.intersection(privilegesToPersist, privilegesExisting);
    Set<EPrivilege> toRemove = Sets.difference(privilegesExisting, privilegesToPersist);

    if (null == user.getUserPrivileges()) {
      user.setUserPrivileges(Sets.newHashSet());
    }

    // Each missing privilege gets a new link from EntityFactory, and the link points back to the
    // user.
    toAdd.forEach(privilege -> {
      UserPrivilege userPrivilege = entityFactory.userPrivilege(privilege);
      userPrivilege.setUser(user);
      user.getUserPrivileges().add(userPrivilege);
    });

    // Each privilege no longer requested has its link detached from the user and removed from the
    // set.
    toRemove.forEach(userIdToRemove -> {
      UserPrivilege userPrivilegeToRemove = userPrivilegesExistingByPrivilege.get(userIdToRemove);
      userPrivilegeToRemove.setUser(null);
      user.getUserPrivileges().remove(userPrivilegeToRemove);
    });

    return user;
  }

  /**
   * Maps each assignment in iteration order; the count in the result is the list size.
   */
  @Nonnull
  public UserBusinessUnitListCommon mapUserBusinessUnits(@NonNull final Iterable<UserBusinessUnit> userBusinessUnits) {

    List<UserBusinessUnitCommon> commons = IterableHelper.stream(userBusinessUnits)
            .map(this::mapUserBusinessUnit)
            .collect(ImmutableList.toImmutableList());
    return new UserBusinessUnitListCommon(commons.size(), commons);
  }

  /**
   * Copies the assignment fields; user and business unit fields stay unset when those references
   * are null.
   */
  @Nonnull
  public UserBusinessUnitCommon mapUserBusinessUnit(@NonNull final UserBusinessUnit userBusinessUnit) {

    UserBusinessUnitCommon common = BaseMapper.map(userBusinessUnit, new UserBusinessUnitCommon());

    common.setId(userBusinessUnit.getId());
    common.setValidBegin(userBusinessUnit.getValidBegin());
    common.setValidEnd(userBusinessUnit.getValidEnd());
    common.setFlagLead(userBusinessUnit.getFlagLead());
    common.setRemarks(userBusinessUnit.getRemarks());
    common.setPercent(userBusinessUnit.getPercent());

    User user = userBusinessUnit.getUser();
    if (null != user) {
      common.setUserId(user.getId());
      common.setUserFullName(user.getFullName());
    }

    BusinessUnit businessUnit = userBusinessUnit.getBusinessUnit();
    if (null != businessUnit) {
      common.setBusinessUnitId(businessUnit.getId());
      common.setBusinessUnitShortName(businessUnit.getShortName());
      common.setBusinessUnitCostCenter(businessUnit.getCostCenter());
    }

    return common;
  }

  /**
   * Sorts by validEnd with the latest first before mapping, so the current or open-ended entry,
   * which carries the default end date, usually leads the list.
   */
  @Nonnull
  public UserCostCenterListCommon mapUserCostCenters(@NonNull final Iterable<UserCostCenter> userCostCenters) {

    ImmutableList<UserCostCenter> userCostCentersSorted = IterableHelper.stream(userCostCenters)
            .sorted((l, r) -> DATE_DESCENDING.compare(l.getValidEnd(), r.getValidEnd()))
            .collect(ImmutableList.toImmutableList());


    List<UserCostCenterCommon> commons = IterableHelper.stream(userCostCentersSorted)
            .map(this::mapUserCostCenter)
            .collect(ImmutableList.toImmutableList());
    return new UserCostCenterListCommon(commons.size(), commons);
  }

  @Nonnull
  public UserCostCenterCommon mapUserCostCenter(@NonNull final UserCostCenter userCostCenter) {

    UserCostCenterCommon common = BaseMapper.map(userCostCenter, new UserCostCenterCommon());

    common.setId(userCostCenter.getId());
    LocalDate validBegin = userCostCenter.getValidBegin();
    common.setValidBegin(validBegin);
    LocalDate validEnd = userCostCenter.getValidEnd();

    // The configured default end date marks an open-ended entry and is returned as null; any other
    // end date is passed through unchanged.
    if (!Objects.equals(applicationConfig.getDefaultEndDate(), validEnd)) {
      common.setValidEnd(validEnd);
    } else {
      common.setValidEnd(null);
    }

    common.setRemarks(userCostCenter.getRemarks());

    User user = userCostCenter.getUser();
    if (null != user) {

      common.setUserId(user.getId());
      common.setUserFullName(user.getFullName());
    }

    // A null cost center is returned as an empty string, and surrounding spaces are trimmed.
    common.setCostCenter(StringUtils.trimToEmpty(userCostCenter.getCostCenter()));

    // A missing lead flag is returned as false.
    Boolean flagLead = MoreObjects.firstNonNull(userCostCenter.getFlagLead(), false);
    common.setFlagLead(flagLead);
    return common;
  }

  /**
   * Maps a contract and, when a wage group is set, the tariff rate that EmployeeHelper picks for
   * the contract's date range.
   */
  @Nonnull
  public EmployeeContractCommon mapEmployeeContract(@NonNull final EmployeeContract employeeContract) {

    EmployeeContractCommon common = BaseMapper.map(employeeContract, new EmployeeContractCommon());

    common.setId(employeeContract.getId());
    LocalDate validBegin = employeeContract.getValidBegin();
    common.setValidBegin(validBegin);
    LocalDate validEnd = employeeContract.getValidEnd();

    // As with cost centers, the default end date comes out as null to mark an open-ended contract.
    if (!Objects.equals(applicationConfig.getDefaultEndDate(), validEnd)) {
      common.setValidEnd(validEnd);
    } else {
      common.setValidEnd(null);
    }

    BigDecimal nonTariffHourlyWage = employeeContract.getNonTariffHourlyWage();
    common.setNonTariffHourlyWage(nonTariffHourlyWage);

    User user = employeeContract.getUser();
    if (null != user) {
      common.setUserId(user.getId());
      common.setUserFullName(user.getFullName());
    }

    LaborUnionContract laborUnionContract = employeeContract.getLaborUnionContract();
    if(null != laborUnionContract){
      common.setLaborUnionContractId(laborUnionContract.getId());
      common.setLaborUnionContractName(laborUnionContract.getName());
    }

    LaborUnionWageGroup laborUnionWageGroup = employeeContract.getLaborUnionWageGroup();
    if(null != laborUnionWageGroup){

      common.setLaborUnionWageGroupId(laborUnionWageGroup.getId());
      common.setLaborUnionWageGroupName(laborUnionWageGroup.getName());


      // Range.closed needs both dates set and validBegin not after validEnd, otherwise Guava
      // throws; if no rate is found, the tariff wage stays unset.
      Optional<LaborUnionWageGroupRate> laborUnionWageGroupRateCandidate = EmployeeHelper.lastWageGroupRateNotFailing(laborUnionWageGroup, Range.closed(validBegin, validEnd));
      laborUnionWageGroupRateCandidate.ifPresent(value -> {

        BigDecimal wageRatePerHour = value.getWageRatePerHour();
        common.setTariffHourlyWage(wageRatePerHour);
      });
    }
    return common;
  }

  /**
   * Sorts contracts by validEnd with the latest first, then maps each one with
   * mapEmployeeContract.
   */
  @Nonnull
  public EmployeeContractListCommon mapEmployeeContracts(@NonNull final Iterable<EmployeeContract> employeeContracts) {

    ImmutableList<EmployeeContract> employeeContractsSorted = IterableHelper.stream(employeeContracts)
            .sorted((l, r) -> DATE_DESCENDING.compare(l.getValidEnd(), r.getValidEnd()))
            .collect(ImmutableList.toImmutableList());


    List<EmployeeContractCommon> commons = IterableHelper.stream(employeeContractsSorted)
            .map(this::mapEmployeeContract)
            .collect(ImmutableList.toImmutableList());
    return new EmployeeContractListCommon(commons.size(), commons);
  }


  /**
   * No-op callbacks passed as the last argument of BaseMapper.merge, so nothing extra runs for
   * each merged item.
   */
  private static final BiConsumer<UserCostCenter, UserCostCenterUpdateBucket> NO_USER_CC_CALLBACK = (x, y) -> {
  };
  private static final BiConsumer<EmployeeContract, EmployeeContractUpdateBucket> NO_EC_CALLBACK = (x, y) -> {
  };

  /**
   * Overwrites every field from the bucket: cost center and remarks are trimmed with null stored
   * as an empty string, the lead flag defaults to false, and the dates come from the bucket rather
   * than from the request item.
   */
  @Nonnull
  private UserCostCenter mergeUserCostCenter(
          @NonNull final UserCostCenter userCostCenter,
          @NonNull final UserCostCenterUpdateBucket userCostCenterUpdateBucket) {

    UserCostCenterUpdateItem userCostCenterUpdateItem = userCostCenterUpdateBucket.getUserCostCenterUpdateItem();
    LocalDate validBegin = userCostCenterUpdateBucket.getValidBegin();
    LocalDate validEnd = userCostCenterUpdateBucket.getValidEnd();
    String costCenter = StringUtils.trimToEmpty(userCostCenterUpdateItem.getCostCenter());
    String remarks = StringUtils.trimToEmpty(userCostCenterUpdateItem.getRemarks());
    Boolean flagLead = MoreObjects.firstNonNull(userCostCenterUpdateItem.getFlagLead(), false);

    userCostCenter.setCostCenter(costCenter);
    userCostCenter.setRemarks(remarks);
    userCostCenter.setFlagLead(flagLead);
    userCostCenter.setValidBegin(validBegin);
    userCostCenter.setValidEnd(validEnd);

    return userCostCenter;
  }

  /**
   * Hands BaseMapper.merge the user's cost-center collection accessors, the id extractors for
   * bucket and entity, the factory for new entries, the per-item field merge, the back-reference
   * setter and the current user name supplier, then logs and returns the merge result.
   */
  @Nonnull
  public MergedBucket<UserCostCenter> mergeUserCostCenters(@NonNull final UserCostCentersUpdateBucket userCostCentersUpdateBucket) {

    User user = userCostCentersUpdateBucket.getUser();
    Iterable<UserCostCenterUpdateBucket> userCostCenterUpdateItemsToPersist = userCostCentersUpdateBucket.getUserCostCenterUpdateBuckets();

    MergedBucket<UserCostCenter> mergedBucket = BaseMapper.merge(
            user,
            User::getUserCostCenters,
            user::setUserCostCenters,
            userCostCenterUpdateItemsToPersist,
            UserCostCenterUpdateBucket::getId,
            UserCostCenter::getId,
            entityFactory::userCostCenter,
            this::mergeUserCostCenter,
            UserCostCenter::setUser,
            authenticationHelper::currentUserName,
            NO_USER_CC_CALLBACK);

    MergedBucket.printMergeBucket(user, UserCostCenter.class, mergedBucket);

    return mergedBucket;
  }


  /**
   * Same BaseMapper.merge call as for cost centers, with the contract collection, factory and
   * mergeEmployeeContract as the per-item merge.
   */
  @Nonnull
  public MergedBucket<EmployeeContract> mergeEmployeeContracts(@NonNull final EmployeeContractsUpdateBucket employeeContractsUpdateBucket) {

    User user = employeeContractsUpdateBucket.getUser();
    Iterable<EmployeeContractUpdateBucket> employeeContractsToPersist = employeeContractsUpdateBucket.getEmployeeContractUpdateBuckets();

    MergedBucket<EmployeeContract> mergedBucket = BaseMapper.merge(
            user,
            User::getEmployeeContracts,
            user::setEmployeeContracts,
            employeeContractsToPersist,
            EmployeeContractUpdateBucket::getId,
            EmployeeContract::getId,
            entityFactory::employeeContract,
            this::mergeEmployeeContract,
            EmployeeContract::setUser,
            authenticationHelper::currentUserName,
            NO_EC_CALLBACK);

    MergedBucket.printMergeBucket(user, EmployeeContract.class, mergedBucket);

    return mergedBucket;
  }

  /**
   * Replaces the labor union references, dates and non-tariff wage with the bucket's values, so a
   * null in the bucket clears the stored value.
   */
  @Nonnull
  public EmployeeContract mergeEmployeeContract(
          @NonNull final EmployeeContract employeeContract,
          @NonNull final EmployeeContractUpdateBucket employeeContractUpdateBucket) {

    LaborUnionContract laborUnionContract = employeeContractUpdateBucket.getLaborUnionContract();
    LaborUnionWageGroup laborUnionWageGroup = employeeContractUpdateBucket.getLaborUnionWageGroup();

    EmployeeContractModificationItem employeeContractModificationItem = employeeContractUpdateBucket.getEmployeeContractModificationItem();
    LocalDate validBegin = employeeContractUpdateBucket.getValidBegin();
    LocalDate validEnd = employeeContractUpdateBucket.getValidEnd();

    employeeContract.setLaborUnionContract(laborUnionContract);
    employeeContract.setLaborUnionWageGroup(laborUnionWageGroup);

    employeeContract.setValidBegin(validBegin);
    employeeContract.setValidEnd(validEnd);
    employeeContract.setNonTariffHourlyWage(employeeContractModificationItem.getNonTariffHourlyWage());

    return employeeContract;
  }


  /**
   * Maps each user with the short mapUser(User) form below.
   */
  @Nonnull
  public List<UserCommon> mapUser(@NonNull final Iterable<User> entities) {

    return IterableHelper.stream(entities)
            .map(this::mapUser)
            .collect(ImmutableList.toImmutableList());
  }

  /**
   * Short form that fills only the base fields, id, personal number and name parts; roles,
   * privileges, contracts and wages stay unset.
   */
  @Nonnull
  public UserCommon mapUser(@NonNull final User entity) {
    UserCommon userCommon = new UserCommon();
    BaseMapper.map(entity, userCommon);

    userCommon.setId(entity.getId());
    userCommon.setPersonalNumber(entity.getPersonalNumber());

    userCommon.setSalutation(entity.getSalutation());
    userCommon.setFirstName(entity.getFirstName());
    userCommon.setLastName(entity.getLastName());
    userCommon.setFullName(entity.getFullName());

    return userCommon;
  }


  /**
   * Constructor injection of every collaborator; nothing else happens on construction.
   */
  public UserMapper(final ApplicationConfig applicationConfig, final AuthenticationHelper authenticationHelper, final ConfigService configService, final MessageService messageService, final EntityFactory entityFactory, final HighlightMapper highlightMapper, final PrivilegeService privilegeService, final PrivilegeMapper privilegeMapper, final RoleMapper roleMapper, final WageAccountMapper wageAccountMapper, final UserService userService, final CompanyConfig companyConfig) {
    this.applicationConfig = applicationConfig;
    this.authenticationHelper = authenticationHelper;
    this.configService = configService;
    this.messageService = messageService;
    this.entityFactory = entityFactory;
    this.highlightMapper = highlightMapper;
    this.privilegeService = privilegeService;
    this.privilegeMapper = privilegeMapper;
    this.roleMapper = roleMapper;
    this.wageAccountMapper = wageAccountMapper;
    this.userService = userService;
    this.companyConfig = companyConfig;
  }

  /**
   * BaseMapper.map hands the totals to the lambda as elements then pages, while PageCommon takes
   * pages then elements, so the lambda swaps them; keep this order if either signature changes.
   */
  @Nonnull
  public PageCommon<EmployeeSearchItem> mapToSearchItem(@NonNull final Page<UserSearchItemBucket> buckets) {

    return BaseMapper.map(
            buckets,
            this::mapToSearchItem,
            (pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon<>(pageNumber, pageSize, totalPages, totalElements, items));
  }

  /**
   * Builds one search hit from the index entry, the detail text and two highlights; the detail
   * highlight must be non-null because its field is read.
   */
  @Nonnull
  public EmployeeSearchItem mapToSearchItem(@NonNull final UserSearchItemBucket bucket) {

    UserIndexEntry userIndexEntry = bucket.getUserIndexEntry();
    String details = bucket.getDetails();
    Highlight rootHighlight = bucket.getRootHighlight();
    Highlight detailHighlight = bucket.getDetailHighlight();

    String companyName = companyConfig.getCompanyName();
    String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
    IndexField field = detailHighlight.getField();
    // The field label is localized through MessageService, with the company name and the stage or
    // entity number prefix as arguments.
    String fieldName = messageService.get(field, companyName, stageOrEntityNumberPrefix);

    Iterable<HighlightCommon> rootHighlightCommon = highlightMapper.map(rootHighlight);
    Iterable<HighlightCommon> detailHighlightCommon = highlightMapper.map(detailHighlight);


    /*
      rootHighlight: which fields of the matched user match the request
      and how they match.

      field: the field of the detail highlight; its technical name is
      passed on together with a client friendly, localized fieldName.

      detailHighlight: highlights for the detailed information.
    */


    return EmployeeSearchItem.of(
            userIndexEntry.getId(),
            userIndexEntry.getFullName(),
            rootHighlightCommon,
            details,
            field.fieldName(),
            fieldName,
            detailHighlightCommon
            );
  }
}

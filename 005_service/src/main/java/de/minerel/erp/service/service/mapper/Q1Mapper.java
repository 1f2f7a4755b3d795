/*
 * Builds an employee synchronisation request for the Q1 system from a local `User`, copying
 * contact, identity and personal data and converting each of the user's cost centers into a
 * modification item. The group name comes from the role of at most one user role. The manager
 * fields are always blanked, and two numeric flags are always given fixed values. The returned
 * request is a new mutable object each call, and the mapper keeps no state.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserRole;
import de.minerel.q1.common.request.Q1EmployeeCostCenterModificationItem;
import de.minerel.q1.common.request.Q1EmployeeSyncRequest;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class Q1Mapper {

  @Nonnull
  public Q1EmployeeSyncRequest mapUser(@NonNull final User user) {

    final Q1EmployeeSyncRequest syncRequest = new Q1EmployeeSyncRequest();

    syncRequest.setUsername(user.getUsername());
    // The stored password value is passed through as is; nothing here encodes or checks it.
    syncRequest.setPasswort(user.getPassword());

    // A null role collection is treated as empty, so a user without roles simply leaves the group
    // name unset.
    final Iterable<UserRole> userRoles = MoreObjects.firstNonNull(user.getUserRoles(), ImmutableSet.of());
    if (!Iterables.isEmpty(userRoles)) {
      // Only the first role in the collection's iteration order is used. With several roles, which
      // one wins depends on the order that collection yields.
      final UserRole userRole = Iterables.get(userRoles, 0);
      final Role role = userRole.getRole();
      if (null != role) {
        // A role with a null name yields an empty group name rather than null, and surrounding
        // whitespace is removed.
        syncRequest.setGrpname(StringUtils.trimToEmpty(role.getName()));
      }
    }

    // Both flags are fixed constants and do not depend on the user.
    syncRequest.setAnzpos(0L);
    syncRequest.setKzBenutzerInfoAnzeige(1L);
    syncRequest.setPhone(user.getPhone());
    syncRequest.setCellular(user.getCellular());
    syncRequest.setFax(user.getFax());
    syncRequest.setSocialSecurityNumber(user.getSocialSecurityNumber());

    syncRequest.setEmail(user.getEmail());
    syncRequest.setAnrede(user.getSalutation());
    syncRequest.setSitz(user.getLocation());
    syncRequest.setLastName(user.getLastName());
    syncRequest.setFirstName(user.getFirstName());
    syncRequest.setPersonalNumber(user.getPersonalNumber());

    // The squad leader's personal number is set only when a squad leader exists; otherwise the
    // field keeps the request object's default.
    final User squadLeader = user.getSquadLeader();
    if (null != squadLeader) {
      syncRequest.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
    }

    // The manager fields are always cleared, with the number set to null but both names set to
    // empty strings.
    syncRequest.setManagerPersonalNumber(null);
    syncRequest.setManagerFirstName("");
    syncRequest.setManagerLastName("");

    // As with roles, a null cost-center collection becomes empty, giving an empty cost-center list
    // instead of a null one.
    final Iterable<UserCostCenter> userCostCenters = MoreObjects.firstNonNull(user.getUserCostCenters(), ImmutableSet.of());

    final ImmutableList<Q1EmployeeCostCenterModificationItem> q1EmployeeCostCenterModItems = Streams.stream(userCostCenters)
      .map(this::mapCostCenter)
      .collect(ImmutableList.toImmutableList());

    syncRequest.setCostCenters(q1EmployeeCostCenterModItems);

    return syncRequest;
  }

  @Nonnull
  private Q1EmployeeCostCenterModificationItem mapCostCenter(@NonNull final UserCostCenter userCostCenter) {
    final Q1EmployeeCostCenterModificationItem modificationItem = new Q1EmployeeCostCenterModificationItem();
    // Each cost center keeps its own id, so the receiving side can tell which existing entry is
    // being changed.
    modificationItem.setId(userCostCenter.getId());
    modificationItem.setCostCenter(userCostCenter.getCostCenter());
    modificationItem.setValidFromDate(userCostCenter.getValidBegin());
    modificationItem.setValidToDate(userCostCenter.getValidEnd());
    return modificationItem;
  }
}

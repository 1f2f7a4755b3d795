/*
 * Converts role entities, single or paged, into client-facing RoleCommon objects, and applies a
 * RoleUpdateBucket to a role entity. Updating overwrites name and remarks, then reconciles the
 * role's RolePrivilege children against the requested privilege set. New children are created
 * through the injected EntityFactory, and stale ones are detached. The changes are returned as a
 * MergedBucket and logged.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.common.response.role.RoleCommon;
import de.minerel.erp.common.response.role.RolePageCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.role.RoleUpdateBucket;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.service.handler.EntityFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class RoleMapper {

	private static final Logger log = LogManager.getLogger(RoleMapper.class);

	@Nonnull
	public RoleCommon map(@NonNull final Role role) {

		// Includes privileges by default, so callers that only need name and remarks must use the
		// two-argument overload.
		return this.map(role, true);
	}

	@Nonnull
	public RoleCommon map(@NonNull final Role role,
						  final boolean mapPrivileges) {

		var roleCommon = new RoleCommon();
		BaseMapper.map(role, roleCommon);

		roleCommon.setId(role.getId());
		// Null name or remarks become empty strings, so clients never receive null for these
		// fields.
		roleCommon.setName(StringUtils.trimToEmpty(role.getName()));
		roleCommon.setRemarks(StringUtils.trimToEmpty(role.getRemarks()));
		if (mapPrivileges) {
			// A role whose privilege list is still null maps to an empty privilege set instead of
			// failing.
			final var privs = MoreObjects.firstNonNull(role.getRolePrivileges(), ImmutableList.<RolePrivilege>of());

			// hidden privileges are never exposed to clients
			final ImmutableSet<String> privileges = ImmutableSet.copyOf(privs.stream()
																			 .map(RolePrivilege::getPrivilege)
																			 .filter(item -> !EPrivilege.PRIVILEGES_HIDDEN.contains(item))
																			 .filter(Objects::nonNull)
																			 .map(Enum::name)
																			 .iterator()
			);

			// The set is immutable and deduplicated, so a privilege stored twice appears once.
			roleCommon.setPrivileges(privileges);
		}
		return roleCommon;
	}

	@Nonnull
	public RolePageCommon map(@NonNull final Page<Role> page) {

		final var totalElements = page.getTotalElements();
		final var totalPages = page.getTotalPages();
		final var pageable = page.getPageable();
		final var size = pageable.getPageSize();
		// Page number and size come from the request's Pageable, not from the returned content, so
		// a short last page still reports the requested size.
		final var number = pageable.getPageNumber();
		final var roles = page.getContent();


		// Each role goes through map(Role), so privileges are always included in page results.
		final ImmutableList<RoleCommon> rolesCommon = roles.stream()
														   .map(this::map)
														   .collect(ImmutableList.toImmutableList());

		return new RolePageCommon(number, size, totalPages, totalElements, rolesCommon);
	}

	@Nonnull
	public Role merge(@NonNull final RoleUpdateBucket roleUpdateBucket) {

		final RoleUpdateRequest updateRequest = roleUpdateBucket.getRequest();
		final var role = roleUpdateBucket.getEntity();
		final Iterable<EPrivilege> privileges = roleUpdateBucket.getPrivileges();


		role.setName(StringUtils.trimToEmpty(updateRequest.getName()));
		role.setRemarks(StringUtils.trimToEmpty(updateRequest.getRemarks()));
		// Name and remarks are already set before the child merge runs, so the logged result
		// reflects the updated role.
		final var mergeBucket = this.mergeChildren(role, privileges);
		MergedBucket.printMergeBucket(mergeBucket, RolePrivilege.class, mergeBucket);

		return role;
	}

	@Nonnull
	public MergedBucket<RolePrivilege> mergeChildren(@NonNull final Role role,
													 @NonNull final Iterable<EPrivilege> privileges) {

		final Iterable<RolePrivilege> rolePrivilegesExisting = MoreObjects.firstNonNull(role.getRolePrivileges(), ImmutableList.of());
		// Collectors.toMap throws IllegalStateException if the role already holds two
		// RolePrivilege rows with the same privilege.
		final var privilegesExistingMap = IterableHelper.stream(rolePrivilegesExisting)
														.collect(Collectors.toMap(RolePrivilege::getPrivilege, p -> p));

		final var privilegesExisting = ImmutableSet.copyOf(privilegesExistingMap.keySet());

		// Copying collapses duplicate requested privileges, and Guava rejects null elements here
		// with a NullPointerException.
		final var privilegesToPersist = ImmutableSet.copyOf(privileges);

		// Both differences are taken over the immutable copies. For example, existing {A,B} and
		// requested {B,C} gives add {C} and remove {A}, while B's row stays untouched.
		final var difference = Sets.difference(privilegesToPersist, privilegesExisting);
		final var toRemove = Sets.difference(privilegesExisting, privilegesToPersist);

		var builderToAdd = ImmutableList.<RolePrivilege>builder();
		for (var privilegeToAdd : difference) {
			builderToAdd.add(entityFactory.rolePrivilege(privilegeToAdd));
		}

		final var toAdd = builderToAdd.build();

		var builderToRemove = ImmutableList.<RolePrivilege>builder();
		for (var privilegeToRemove : toRemove) {
			// The lookup always hits, because toRemove is drawn from this map's own key set.
			var rolePrivilege = privilegesExistingMap.get(privilegeToRemove);
			builderToRemove.add(rolePrivilege);
		}

		final var toRemoveFinal = builderToRemove.build();

		// The null list is replaced before the additions below, which call add on it.
		if(null == role.getRolePrivileges()){
			role.setRolePrivileges(Lists.newArrayList());
		}

		toAdd.forEach(item -> {
			role.getRolePrivileges().add(item);
			// Setting the back-reference keeps both sides of the relation consistent for the new
			// child.
			item.setRole(role);
		});
		toRemoveFinal.forEach(item -> {
			// The back-reference is cleared before removal so the detached child no longer points
			// at this role.
			item.setRole(null);
			role.getRolePrivileges().remove(item);
		});

		// The middle list is always empty, because existing privilege rows carry no fields to
		// update.
		return MergedBucket.of(toAdd, ImmutableList.of(), toRemoveFinal);
	}

	/**
	 * Used only to create new RolePrivilege children in mergeChildren.
	 */
	private final EntityFactory entityFactory;

	public RoleMapper(final EntityFactory entityFactory) {
		this.entityFactory = entityFactory;
	}
}

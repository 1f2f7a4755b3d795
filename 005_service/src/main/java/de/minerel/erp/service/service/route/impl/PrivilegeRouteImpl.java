/*
 * Builds the list of privileges offered to clients once, when the bean starts, and serves it
 * unchanged afterwards. initPrivilegeMap walks every EPrivilege constant, drops those in
 * PRIVILEGES_HIDDEN, maps the rest through PrivilegeMapper and stores the result in a static field
 * that list returns.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.response.role.PrivilegeCommon;
import de.minerel.erp.common.response.role.PrivilegeListCommon;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.mapper.PrivilegeMapper;
import de.minerel.erp.service.service.route.PrivilegeRoute;

import jakarta.annotation.PostConstruct;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service class for all common privilege related operations
 */
@Service
@RequiredArgsConstructor
public class PrivilegeRouteImpl implements PrivilegeRoute {

    /**
     * Holds EMPTY until initPrivilegeMap has run; because it is static, every instance reads and
     * replaces the same value.
     */
    private static PrivilegeListCommon PRIVILEGE_COMMON = PrivilegeListCommon.EMPTY;

    private final PrivilegeMapper privilegeMapper;

    @PostConstruct
    public void initPrivilegeMap() {
        final ImmutableList.Builder<PrivilegeCommon> privilegeCommonListBuilder = ImmutableList.builder();
        final EPrivilege[] privileges = EPrivilege.values();

        for (final EPrivilege privilege : privileges) {

            // Hidden privileges never reach the list, so its count can be lower than the number of
            // enum constants.
            if (EPrivilege.PRIVILEGES_HIDDEN.contains(privilege)) {
                continue;
            }
            final PrivilegeCommon privilegeCommon = privilegeMapper.map(privilege);
            privilegeCommonListBuilder.add(privilegeCommon);
        }

        final List<PrivilegeCommon> privilegeCommonList = privilegeCommonListBuilder.build();
        // The count is the list size, and entries keep enum declaration order because values()
        // returns constants in that order.
        PRIVILEGE_COMMON = new PrivilegeListCommon(privilegeCommonList.size(), privilegeCommonList);
    }

    @Nonnull
    @Override
    public PrivilegeListCommon list() {
        return PRIVILEGE_COMMON;
    }

}

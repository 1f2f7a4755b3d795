/*
 * Collects the privileges granted by a list of role names. It reads roles from a cache and falls
 * back to the role repository on a miss. Each role found in the repository is mapped to a
 * CachedRole and stored, so later calls for that name skip the database. The result is an
 * immutable set, so a privilege shared by several roles appears once. Names that match no role add
 * nothing.
 */
package de.minerel.erp.service.service.security.impl;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.role.CachedRole;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.repository.RoleRepository;
import de.minerel.erp.service.service.mapper.CacheMapper;
import de.minerel.erp.service.service.security.RoleService;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Caches Entities from Database
 */
@Service
public class CachingRoleServiceImpl implements RoleService
{

    private static final Logger log = LogManager.getLogger(CachingRoleServiceImpl.class);

    private final RoleRepository repository;

    /**
     * Keyed by the role entity's own name and filled lazily by privilegesFor.
     */
    private final Cache<String, CachedRole> rolesAssignedToCache;

    private final CacheMapper cacheMapper;

    @Autowired
    public CachingRoleServiceImpl(final RoleRepository roleRepository,
            @Qualifier("role_cache") final Cache<String, CachedRole> rolesAssignedToCache,
            final CacheMapper cacheMapper)
    {
        this.repository = roleRepository;
        this.rolesAssignedToCache = rolesAssignedToCache;
        this.cacheMapper = cacheMapper;
    }

    @Override
    @Nonnull
    public Set<EPrivilege> privilegesFor(@NonNull final Iterable<String> grantedAuthorityNames)
    {

        ImmutableSet.Builder<EPrivilege> privilegeBuilder = ImmutableSet.builder();

        for (String grantedAuthorityName : grantedAuthorityNames)
        {
            CachedRole cachedRole = rolesAssignedToCache.getIfPresent(grantedAuthorityName);
            if (null != cachedRole)
            {
                // A cached role with null privileges counts as having none instead of failing.
                Set<EPrivilege> rolePrivileges = MoreObjects.firstNonNull(cachedRole.getPrivileges(), ImmutableSet.of());
                privilegeBuilder.addAll(rolePrivileges);
            }
            else
            {
                // The lookup ignores case, but the entry below is stored under the entity's name,
                // so a request for "admin" that finds role "ADMIN" is cached under "ADMIN". Names
                // with no matching role are never cached and reach the repository on every call.
                Optional<Role> roleCandidate = repository.findOneByNameIgnoreCase(grantedAuthorityName);
                roleCandidate.ifPresent(role -> {
                    CachedRole cachedRoleNew = cacheMapper.map(role);
                    rolesAssignedToCache.put(role.getName(), cachedRoleNew);
                    privilegeBuilder.addAll(cachedRoleNew.getPrivileges());
                });
            }
        }

        return privilegeBuilder.build();
    }
}

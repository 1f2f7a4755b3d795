/*
 * Reads roles by id, by name or as a page, and writes them from update requests. Create starts
 * from a new entity made by the factory and update from a loaded one. Both run the validator on
 * that entity and the request before mergeAndPersist. mergeAndPersist turns privilege names into
 * enum values, merges everything through a bucket and saves the result through the handler. The
 * reads run in read-only transactions.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.common.response.role.RoleCommon;
import de.minerel.erp.common.response.role.RolePageCommon;
import de.minerel.erp.service.model.internal.role.RoleUpdateBucket;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.RoleHandler;
import de.minerel.erp.service.service.mapper.RoleMapper;
import de.minerel.erp.service.service.route.RoleRoute;
import de.minerel.erp.service.service.validator.user.RoleUpdateRequestValidator;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleRouteImpl implements RoleRoute
{
    private final EntityFactory                 entityFactory;
    private final RoleMapper                    mapper;
    private final RoleHandler                   handler;
    private final RoleUpdateRequestValidator    updateRequestValidator;

    @Override
    @Nonnull
    @Transactional( readOnly = true )
    public RoleCommon byId( final long id )
    {
        // Loads the role by id with the handler's failing lookup and maps it to the response type.
        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Override
    @Nonnull
    @Transactional( readOnly = true )
    public RoleCommon byName( @NonNull final String name )
    {
        return this.mapper.map( this.handler.byNameFailing( name ) );
    }

    @Override
    @Nonnull
    @Transactional( readOnly = true )
    public RolePageCommon page( final int page, final int size )
    {
        // page and size go to the handler unchanged, and the resulting page is mapped as a whole.
        return this.mapper.map( this.handler.page( page, size ) );
    }

    @Nonnull
    @Override
    @Transactional
    public RoleCommon create( @NonNull final RoleUpdateRequest updateRequest )
    {
        final Role role = this.entityFactory.role();

        // Validation runs before any merge, so a rejected request never reaches the mapper or the
        // handler; the fresh entity is passed in so the validator can compare the request with it.
        this.updateRequestValidator.validate( role, updateRequest );

        return this.mergeAndPersist( updateRequest, role );

    }

    @Override
    @Nonnull
    @SuppressWarnings( "SpellCheckingInspection" )
    public RoleCommon update( final long             id,
                              @NonNull final RoleUpdateRequest updateRequest
                            )
    {

        // load role for update
        final Role role = this.handler.byIdFailing(id);

        // The same validator as in create runs here, now against the stored role, so checks can
        // take its current state into account.
        this.updateRequestValidator.validate( role, updateRequest );

        return this.mergeAndPersist( updateRequest, role );

    }

    @Nonnull
    private RoleCommon mergeAndPersist( @NonNull final RoleUpdateRequest updateRequest, @NonNull final Role role )
    {

        // A request with null privileges is treated as an empty set, so the loop runs zero times
        // and an empty privilege set is passed on.
        final Set<String> privilegeCandidateStrings = MoreObjects.firstNonNull( updateRequest.getPrivileges(), ImmutableSet.of() );
        final ImmutableSet.Builder<EPrivilege> privilegesBuilder = ImmutableSet.builder();

        for ( final String privilegeCandidateString : privilegeCandidateStrings )
        {
            // Each name must resolve through lookupFailing before anything is merged; the set
            // builder keeps just one copy of any privilege that two names resolve to.
            privilegesBuilder.add( EPrivilege.lookupFailing( privilegeCandidateString ) );
        }

        final ImmutableSet<EPrivilege> privileges = privilegesBuilder.build();

        // create temporary update bucket to use an pre-existing mapping logic
        final RoleUpdateBucket updateBucket = RoleUpdateBucket.of( updateRequest, role, role, privileges );

        // merge update request into entity
        final Role roleMerged = this.mapper.merge( updateBucket );

        // The handler stores the merged role, and the stored result, not the merged input, is what
        // gets mapped back.
        final Role roleUpdated = this.handler.update( roleMerged );
        return this.mapper.map( roleUpdated );
    }


    /**
     * All four collaborators arrive through constructor injection.
     */
    public RoleRouteImpl( final EntityFactory entityFactory,
                          final RoleMapper mapper,
                          final RoleHandler handler,
                          final RoleUpdateRequestValidator updateRequestValidator )
    {
        this.entityFactory = entityFactory;
        this.mapper = mapper;
        this.handler = handler;
        this.updateRequestValidator = updateRequestValidator;
    }
}

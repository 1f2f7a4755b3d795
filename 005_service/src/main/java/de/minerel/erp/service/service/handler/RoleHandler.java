/*
 * Spring service for Role entities that adds three things to BaseHandler: a name-uniqueness check,
 * case-insensitive lookup by name, and bulk lookup by ids that fails when any id is missing. The
 * update and delete hooks return the role unchanged. The repository passed in is shared with the
 * base class and also kept here for the role-specific queries.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.repository.RoleRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleHandler extends BaseHandler<Role> {

    private static final Logger log = LogManager.getLogger(RoleHandler.class);
    private final RoleRepository repository;

    @Autowired
    public RoleHandler(final StandardPersistenceHelper standardPersistenceHelper, final RoleRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<Role> clazz() {
        return Role.class;
    }

    /**
     * Each of the four hooks returns the item as given.
     */
    @Override
    protected @Nonnull Role beforeUpdate(final @NonNull Role item) {
        return item;
    }

    @Override
    protected @Nonnull Role beforeDelete(final @NonNull Role item) {
        return item;
    }

    @Override
    protected @Nonnull Role afterUpdate(final @NonNull Role item) {
        return item;
    }

    @Override
    protected @Nonnull Role afterDelete(final @NonNull Role item) {
        return item;
    }

    /**
     * Returns true when a different role already uses the name, ignoring case and surrounding
     * whitespace. A role that already has an id is excluded from the search, so keeping its own
     * name is not a clash. A new role with a null id matches against every role.
     */
    public boolean anotherRoleWithSameName(
            final @NonNull Role role,
            final @NonNull String name
    ) {
        final Long id = role.getId();

        // Normalises the name before querying. For example, " Admin " becomes "admin", so stray
        // spaces cannot slip past the uniqueness check.
        final String safeUserName = StringUtils.lowerCase(StringUtils.trimToEmpty(name));
        if (null != id) {
            return this.repository.findOneByNameIgnoreCaseAndIdNot(safeUserName, id).isPresent();
        } else {
            return this.repository.findOneByNameIgnoreCase(safeUserName).isPresent();
        }
    }

    /**
     * Unlike the uniqueness check, this lookup does not trim the name. The exception carries the
     * fully qualified class name from getName.
     */
    public @Nonnull Role byNameFailing(final @NonNull String name) {
        final Optional<Role> entityByName = this.byName(name);
        if (entityByName.isPresent()) {
            return entityByName.get();
        } else {
            throw ResourceNotFoundException.of(Role.class.getName(), FieldNamesFactory.simpleFieldName(EField.ROLE__NAME), name);
        }
    }

    public @Nonnull Optional<Role> byName(final @NonNull String name) {
        return this.repository.findOneByNameIgnoreCase(name);
    }

    /**
     * Loads all roles in one findAllById call, then compares the given ids with the ids found.
     * Duplicate ids collapse into one. For example, given {1, 2, 3} with only 1 and 3 stored, the
     * difference is {2}, and the exception names "2", joined with the inherited ID_JOINER.
     */
    public @Nonnull Iterable<Role> byIdsFailing(final @NonNull Iterable<Long> givenIDs) {

        final List<Role> rolesByIds = this.repository.findAllById(givenIDs);
        final Iterable<Long> foundIDs = IterableHelper.stream(rolesByIds)
                .map(Role::getId)
                .collect(Collectors.toSet());

        // immutableCopy detaches the result from the live Guava set view before it is tested and
        // joined.
        final Set<Long> difference = Sets.difference(ImmutableSet.copyOf(givenIDs), ImmutableSet.copyOf(foundIDs)).immutableCopy();
        if (!difference.isEmpty()) {
            final String idsNotFound = ID_JOINER.join(difference);
            throw ResourceNotFoundException.of(Role.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.ID), idsNotFound);
        }

        // Reached only when every requested id was found; returns an immutable copy in the order
        // the repository gave.
        return ImmutableList.copyOf(rolesByIds);
    }

}

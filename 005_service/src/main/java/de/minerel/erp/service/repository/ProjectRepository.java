/*
 * Spring Data JPA repository for Project with a paged name search limited to given entity states
 * and two methods for PSX notification. nextNotNotified reads projects still marked NOT_NOTIFIED
 * in id order, and updatePsxNotifyState sets a new state on a batch of ids in one bulk statement.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.project.Project;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectRepository extends JpaRepository<Project, Long>, JpaSpecificationExecutor<Project>
{

    /**
     * The name is used as the LIKE pattern as given, case-insensitively; Like adds no wildcards,
     * so callers supply any %.
     */
    @Nonnull
    Page<Project> findAllByNameLikeIgnoreCaseAndEntityStateIn(@NonNull final Pageable pageable,
                                                        @NonNull final String name,
                                                        @NonNull final Iterable<EntityState> entityStates);

    /**
     * Updated rows leave the NOT_NOTIFIED set. After marking a batch, reading page 0 again yields
     * the next batch, while advancing the page number would skip rows.
     */
    @Query(value = "select p FROM Project p WHERE p.psxNotifyState = 'NOT_NOTIFIED' order by p.id")
    @Nonnull
    List<Project> nextNotNotified(@NonNull final Pageable pageable);

    /**
     * The bulk JPQL update bypasses the persistence context, so already loaded Project instances
     * keep their old state. It returns the count of updated rows and needs a surrounding
     * transaction.
     */
    @Modifying
    @Query("update Project p set p.psxNotifyState = :psxNotifyState where p.id in :projectIds")
    int updatePsxNotifyState(@Param("psxNotifyState") @NonNull final EPsxNotifyState psxNotifyState,
                             @Param("projectIds") @NonNull final Iterable<Long> projectIds);

}

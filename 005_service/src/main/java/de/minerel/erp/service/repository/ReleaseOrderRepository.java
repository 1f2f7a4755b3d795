/*
 * Spring Data repository listing release orders by stage, by the user assigned to their
 * measurement, or both, one name-sorted page at a time, plus lookups by reference id and by
 * PssReleaseOrder.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ReleaseOrderRepository extends JpaRepository<ReleaseOrder, Long> {

    /**
     * The Pageable is not counted among positional parameters, so ?1 is the quotation and ?2 the
     * user; the inner join on measurement drops release orders that have none.
     */
    @Query("select RO from ReleaseOrder as RO " +

           " join RO.measurement as M " +
           "where " +
           " RO.stage = ?1 " +
           "AND " +
           " M.assignedUser = ?2" +
           " order by " +
           " RO.name asc "
    )
    Page<ReleaseOrder> listByQuotationAndSquad(final @NonNull Pageable page, final @NonNull Quotation quotation, final @NonNull User assignedUser);

    @Query("select RO from ReleaseOrder as RO " +

           " join RO.measurement as M " +
           "where " +
           " M.assignedUser = ?1" +
           " order by " +
           " RO.name asc "
    )
    Page<ReleaseOrder> listBySquad(final @NonNull Pageable page, final @NonNull User assignedUser);

    /**
     * No join here, so release orders without a measurement are listed too.
     */
    @Query("select RO from ReleaseOrder as RO where RO.stage = ?1 order by RO.name asc ")
    Page<ReleaseOrder> listByQuotation(final @NonNull Pageable page, final @NonNull Quotation quotation);

    /**
     * Spring Data raises an error if more than one row has this reference id.
     */
    @Nonnull
    Optional<ReleaseOrder> findByReferenceId(@NonNull final String referenceId);

    @Nonnull
    Iterable<ReleaseOrder> findAllByPssReleaseOrder(@NonNull final PssReleaseOrder pssReleaseOrder);
}

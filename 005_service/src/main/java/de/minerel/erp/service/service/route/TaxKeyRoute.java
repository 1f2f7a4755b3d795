package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.taxkey.TaxKeyUpdateRequest;
import de.minerel.erp.common.response.taxkey.TaxKeyCommon;
import de.minerel.erp.common.response.taxkey.TaxKeyPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for tax keys, including a soft delete that returns the affected key.
 */
public interface TaxKeyRoute {

  /**
   * retrieves a taxKey by id
   *
   * @param id of the taxKey to return
   *
   * @return taxKey if it was found
   */
  @Nonnull TaxKeyCommon byId(
      final long id);

  /**
   * taxKey page
   *
   * @param pageNumber to retrieve
   * @param pageSize   of the requested page
   * @param filter     search filter to apply
   * @param expired    filters expired items as active but past their effective from
   * @param deleted    filters items that are marked as deleted
   *
   * @return paged response object
   */
  @Nonnull TaxKeyPageCommon page(
      final int pageNumber, final int pageSize, @NonNull final String filter, final boolean expired,
      final boolean deleted);

  /**
   * updates taxKey
   *
   * @param request holding a request with the new data
   *
   * @return taxKey
   */
  @Nonnull TaxKeyCommon update(
      @NonNull final TaxKeyUpdateRequest request);

  /**
   * update taxKey by id
   *
   * @param id      of the taxKey to update
   * @param request holding a request with the new data
   *
   * @return updated taxKey
   */
  @Nonnull TaxKeyCommon update(
      final long id, @NonNull final TaxKeyUpdateRequest request);

  /**
   * Deletes by id and returns the key, which suits a deleted-marker flag rather than physical
   * removal, since page can filter by deleted.
   */
  @Nonnull TaxKeyCommon deleteById(
      final long id);

}

/*
 * Declares dictionary item access: paged listing with a constraint string, lookup by id, pages
 * scoped to an entity type, create, update and listing of sub-types for a type.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.generic.DictionaryItemUpdateRequest;
import de.minerel.erp.common.response.generic.DictionaryItemCommon;
import de.minerel.erp.common.response.generic.DictionaryItemPageCommon;
import de.minerel.erp.common.response.generic.DictionarySubItemListCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface DictionaryItemRoute {

  @Nonnull
  DictionaryItemPageCommon page(
      final int virtualPageNumber,  //
      final int pageSize, //
      @NonNull final String constraint,  //
      final boolean unpaged);

  @Nonnull
  DictionaryItemCommon byId(
      final long id);

  /**
   * The first form scopes the page to an entity type only. The overload below adds a typeId to
   * narrow it to one entity of that type.
   */
  @Nonnull
  DictionaryItemPageCommon pageForEntity(
      @NonNull final String type, //
      final int virtualPageNumber, //
      final int pageSize, //
      @NonNull final String constraint, //
      final boolean unpaged);

  @Nonnull
  DictionaryItemPageCommon pageForEntity(
      @NonNull final String type, //
      final long typeId, //
      final int virtualPageNumber, //
      final int pageSize, //
      @NonNull final String constraint, //
      final boolean unpaged);

  @Nonnull
  DictionaryItemCommon create(
      @Nonnull final DictionaryItemUpdateRequest updateRequest);

  @Nonnull
  DictionaryItemCommon update(
      final long id, //
      @Nonnull final DictionaryItemUpdateRequest updateRequest);

  /**
   * Takes only a type string and returns its sub-items as a list, not a page.
   */
  @Nonnull
  DictionarySubItemListCommon listSubType(
      @NonNull final String type);
}

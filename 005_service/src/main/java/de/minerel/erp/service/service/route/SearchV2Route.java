/*
 * Contract for a search taking a query, an int facets value, a boolean optional flag and type
 * names.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.search.SearchResponse;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface SearchV2Route {

  @Nonnull SearchResponse search(
      @NonNull final String query, final int facets, final boolean optional, @NonNull final Iterable<String> types
  );

}

/*
 * Turns a search response from the external search service into the application's paged search
 * results, with one entry point for the construction-site bucket and one for the release-order
 * bucket. Each entry point copies the paging numbers unchanged, maps every item through the
 * matching `mapToSearchItem` overload, and wraps the result in a `PageCommon`. Each item mapper in
 * turn converts both highlight collections through the private `map` overloads. No state is held,
 * so the bean can be shared and its methods called in any order.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.response.search.ConstructionSiteSearchItem;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.search.ReleaseOrderSearchItem;
import de.minerel.erp.service.model.external.psx.ExtPsxPageCommon;
import de.minerel.erp.service.model.external.psx.search.PsxConstructionSiteSearchItem;
import de.minerel.erp.service.model.external.psx.search.PsxHighlightCommon;
import de.minerel.erp.service.model.external.psx.search.PsxReleaseOrderSearchItem;
import de.minerel.erp.service.model.external.psx.search.PsxSearchResponse;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class PsxSearchMapper {

  @Nonnull
  public PageCommon<ConstructionSiteSearchItem> mapConstructionSite(@NonNull final PsxSearchResponse buckets) {

    // Only the construction-site bucket is read here; the release-order bucket of the same
    // response is left to `mapReleaseOrder`.
    final ExtPsxPageCommon<PsxConstructionSiteSearchItem> constructionSites = buckets.getConstructionSites();
    final int page = constructionSites.getPage();
    final int size = constructionSites.getSize();
    final int totalPages = constructionSites.getTotalPages();
    final long totalElements = constructionSites.getTotalElements();

    final List<PsxConstructionSiteSearchItem> remoteSearchItems = constructionSites.getItems();

    // The method reference picks the `PsxConstructionSiteSearchItem` overload by element type. The
    // immutable list throws on a null element, so a null item in the remote list fails the whole
    // page rather than being skipped.
    final List<ConstructionSiteSearchItem> localSearchItems = remoteSearchItems.stream()
      .map(this::mapToSearchItem)
      .collect(ImmutableList.toImmutableList());

    // Page, size and totals come straight from the remote page, so they describe the remote result
    // even though the item list is rebuilt locally.
    return new PageCommon<>(page, size, totalPages, totalElements, localSearchItems);
  }

  @Nonnull
  public ConstructionSiteSearchItem mapToSearchItem(@NonNull final PsxConstructionSiteSearchItem searchItem) {
    // The numeric remote id becomes the string reference id, so an id of 4711 is stored as "4711".
    final String referenceId = Long.toString(searchItem.getId());
    final String text = searchItem.getText();
    final Iterable<PsxHighlightCommon> rootHighlight = searchItem.getTextHighlights();
    final String details = searchItem.getDetails();
    final String field = searchItem.getField();
    final String fieldName = searchItem.getFieldName();
    final Iterable<PsxHighlightCommon> detailHighlights = searchItem.getDetailHighlights();

    // Both highlight collections go through the same conversion, and the private `map` parameter
    // is declared non-null. A missing highlight collection on the remote item therefore throws
    // instead of yielding an empty list.
    final Iterable<HighlightCommon> rootHighlightCommon = this.map(rootHighlight);
    final Iterable<HighlightCommon> detailHighlightCommon = this.map(detailHighlights);

    return ConstructionSiteSearchItem.of(referenceId, text, rootHighlightCommon, details, field, fieldName, detailHighlightCommon);
  }

  @Nonnull
  public PageCommon<ReleaseOrderSearchItem> mapReleaseOrder(@NonNull final PsxSearchResponse buckets) {
    // Mirrors `mapConstructionSite` field for field, but reads the release-order bucket instead.
    final ExtPsxPageCommon<PsxReleaseOrderSearchItem> releaseOrders = buckets.getReleaseOrders();
    final int page = releaseOrders.getPage();
    final int size = releaseOrders.getSize();
    final int totalPages = releaseOrders.getTotalPages();
    final long totalElements = releaseOrders.getTotalElements();

    final List<PsxReleaseOrderSearchItem> remoteSearchItems = releaseOrders.getItems();

    final List<ReleaseOrderSearchItem> localSearchItems = remoteSearchItems.stream()
      .map(this::mapToSearchItem)
      .collect(ImmutableList.toImmutableList());

    return new PageCommon<>(page, size, totalPages, totalElements, localSearchItems);
  }

  @Nonnull
  public ReleaseOrderSearchItem mapToSearchItem(@NonNull final PsxReleaseOrderSearchItem searchItem) {
    final String referenceId = Long.toString(searchItem.getId());
    final String text = searchItem.getText();
    final Iterable<PsxHighlightCommon> rootHighlight = searchItem.getTextHighlights();
    final String details = searchItem.getDetails();
    final String field = searchItem.getField();
    final String fieldName = searchItem.getFieldName();
    final Iterable<PsxHighlightCommon> detailHighlights = searchItem.getDetailHighlights();

    final Iterable<HighlightCommon> rootHighlightCommon = this.map(rootHighlight);
    final Iterable<HighlightCommon> detailHighlightCommon = this.map(detailHighlights);

    return ReleaseOrderSearchItem.of(referenceId, text, rootHighlightCommon, details, field, fieldName, detailHighlightCommon);
  }

  @Nonnull
  private Iterable<HighlightCommon> map(@NonNull final Iterable<PsxHighlightCommon> appQHighlightCommons) {
    return Streams.stream(appQHighlightCommons)
      .map(this::map)
      .collect(ImmutableList.toImmutableList());
  }

  @Nonnull
  private HighlightCommon map(@NonNull final PsxHighlightCommon appQHighlightCommon) {
    // The original text and its from and to bounds are passed on unchanged, with no check of the
    // range.
    return HighlightCommon.of(appQHighlightCommon.getOriginal(), appQHighlightCommon.getFrom(), appQHighlightCommon.getTo());
  }
}

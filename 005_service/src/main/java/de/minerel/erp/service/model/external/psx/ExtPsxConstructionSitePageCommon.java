/*
 * Provides the page type that holds construction site records by binding the generic PSX page to
 * ExtPsxConstructionSiteCommon.
 */
package de.minerel.erp.service.model.external.psx;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
public class ExtPsxConstructionSitePageCommon extends ExtPsxPageCommon<ExtPsxConstructionSiteCommon> {

  public ExtPsxConstructionSitePageCommon() {
    super();
  }

  /**
   * Hands all five paging values to ExtPsxPageCommon unchanged, without checking them here.
   */
  public ExtPsxConstructionSitePageCommon(final int page,
      final int size,
      final int totalPages,
      final long totalElements,
      final List<ExtPsxConstructionSiteCommon> items) {
    super(page, size, totalPages, totalElements, items);
  }

}

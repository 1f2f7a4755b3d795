/*
 * Declares access to quotation entities: lookup by id and its stages, tree and list pages with
 * many filters, tree views with optional stages, updates from full or alias requests, the next
 * addendum number and auto-complete. Several overloads share one name and differ only in parameter
 * types.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.quotation.QEntityAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.QEntityUpdateRequest;
import de.minerel.erp.common.response.quotation.EntityCommon;
import de.minerel.erp.common.response.quotation.EntityDashboardListCommon;
import de.minerel.erp.common.response.quotation.QEntityAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.QEntityNextAddendumNumberResponse;
import de.minerel.erp.common.response.quotation.QEntityTreePageCommon;
import de.minerel.erp.common.response.quotation.QStagesTreeListCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface EntityRoute {

  @Nonnull
  EntityCommon byId(
      final long id);

  @Nonnull
  StageListCommon stagesById(
      final long id);

  /**
   * Besides paging and the filter, this takes an optional id and a rootsOnly flag. rootsOnly is
   * the one parameter not declared final, which does not change how callers use it.
   */
  @Nonnull
  QEntityTreePageCommon pageAsTree(
      final int virtualPage,
      final int pageSize,
      @NonNull final String filter,
      @Nullable final Long id,
      boolean rootsOnly,
      final boolean unpaged);

  /**
   * Combines a text filter, an optional changedSince timestamp, an optional date range or single
   * date, collections of customer, manager and entity ids, states and a sort key. The collections
   * and sortBy carry no nullness marker.
   */
  @Nonnull
  EntityDashboardListCommon pageAsList(
      final int i, //
      final int i1, //
      @NonNull final String filter, //
      @Nullable final LocalDateTime changedSince, //
      @Nullable final LocalDate dateFrom, //
      @Nullable final LocalDate dateTo, //
      @Nullable final LocalDate date, //
      final Iterable<Long> customerIds, //
      final Iterable<Long> managerIds, //
      final Iterable<Long> entityIds, //
      final Iterable<String> states, //
      final String sortBy);

  /**
   * includeStages chooses whether the stages are put into the returned tree.
   */
  @Nonnull
  QStagesTreeListCommon treeById(
      final long id, final boolean includeStages);

  @Nonnull
  EntityCommon update(
      @NonNull final QEntityUpdateRequest request);

  /**
   * These two update overloads by id differ only in request type: a full entity update or an alias
   * update.
   */
  @Nonnull
  EntityCommon update(
      @NonNull final Long id, //
      @NonNull final QEntityUpdateRequest qEntityUpdateRequest);

  @Nonnull
  EntityCommon update(
      @NonNull final Long id, //
      @NonNull final QEntityAliasUpdateRequest qEntityUpdateRequest);

  /**
   * root must be given and head may be null.
   */
  @Nonnull
  QEntityNextAddendumNumberResponse nextAddendumNumber(
      @NonNull final Long root, //
      @Nullable final Long head);

  @Nonnull
  QEntityAutoCompleteResponse standardAutoComplete(
      @NonNull final String type, //
      @NonNull final String term);

}

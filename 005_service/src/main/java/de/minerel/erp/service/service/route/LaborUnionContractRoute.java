/*
 * Declares labor union contract access: pages and lookup of contracts, their wage groups, and the
 * rates of each wage group. Groups and rates can also be looked up as of a reference date.
 * Contracts are created and updated from a request, and groups and rates from their own update
 * requests.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.contract.LaborUnionContractUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRatesUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupsUpdateRequest;
import de.minerel.erp.common.response.contract.LaborUnionContractCommon;
import de.minerel.erp.common.response.contract.LaborUnionContractPageCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupListCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateListCommon;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface LaborUnionContractRoute {

  @Nonnull
  LaborUnionContractPageCommon page(
      final int i, //
      final int i1);

  @Nonnull
  LaborUnionContractCommon byId(
      final long id);

  @Nonnull
  LaborUnionWageGroupListCommon wageGroupsByContractId(
      final long id);

  /**
   * The update overloads share a name and differ only in request type. This one replaces a
   * contract's wage groups and returns the resulting list.
   */
  @Nonnull
  LaborUnionWageGroupListCommon update(
      final long id, //
      @NonNull final LaborUnionWageGroupsUpdateRequest request);

  /**
   * Returns the wage groups of a contract as they stand on the given reference date, which must be
   * given.
   */
  @Nonnull
  LaborUnionWageGroupListCommon wageGroupsByContractIdAndReferenceDate(
      final long contractId, //
      @NonNull final LocalDate localDate);

  @Nonnull
  LaborUnionWageGroupRateListCommon wageGroupRatesByWageGroupId(
      final long id);

  /**
   * Updates the rates of one wage group, identified by id, and returns the rate list.
   */
  @Nonnull
  LaborUnionWageGroupRateListCommon update(
      final long id, //
      @NonNull final LaborUnionWageGroupRatesUpdateRequest request);

  /**
   * Unlike the list lookup above, this returns a single rate, the one for the wage group on the
   * reference date.
   */
  @Nonnull
  LaborUnionWageGroupRateCommon wageGroupRatesByWageGroupIdAndReferenceDate(
      final long wageGroupId, //
      @NonNull final LocalDate referenceDate);

  @Nonnull
  LaborUnionContractCommon create(
      @NonNull final LaborUnionContractUpdateRequest request);

  @Nonnull
  LaborUnionContractCommon update(
      final long id, //
      @NonNull final LaborUnionContractUpdateRequest request);

}

/*
 * Declares create, read, update and delete for banking holidays: paged listing, lookup by id,
 * create and update sharing one request type, and delete returning a DeleteResponse.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.generic.BankingHolidayUpdateRequest;
import de.minerel.erp.common.response.DeleteResponse;
import de.minerel.erp.common.response.generic.BankingHolidayCommon;
import de.minerel.erp.common.response.generic.BankingHolidayPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface BankingHolidayRoute {

  /**
   * Page and page size are plain ints, so numbering and bounds are left to the implementing class.
   */
  @Nonnull
  BankingHolidayPageCommon page(
      final int page, //
      final int pageSize);

  @Nonnull
  BankingHolidayCommon byId(
      final long id);

  @Nonnull
  BankingHolidayCommon create(
      @NonNull final BankingHolidayUpdateRequest updateRequest);

  @Nonnull
  BankingHolidayCommon update(
      final long id, //
      @NonNull final BankingHolidayUpdateRequest updateRequest);

  @Nonnull
  DeleteResponse deleteById(
      final long id);

}

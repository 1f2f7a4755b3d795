/*
 * Declares user auto-complete lookups. Each one turns a search term into a
 * UserAutoCompleteResponse, narrowed by an id and field, optional dates, or a required date.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.user.UserAutoCompleteResponse;

import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface AutoCompleteRoute {

  @Nonnull
  UserAutoCompleteResponse standardAutoCompleteV1(
      final long id, //
      @NonNull final String field, //
      @NonNull final String term, //
      @Nullable final LocalDate date);

  /**
   * V2 adds an optional from/to range and a boolean flag to V1. The suppression only silences an
   * inspection warning about boolean parameters.
   */
  @SuppressWarnings("BooleanParameter")
  @Nonnull
  UserAutoCompleteResponse standardAutoCompleteV2(
      final long id, //
      @NonNull final String field, //
      @NonNull final String term, //
      @Nullable final LocalDate date, //
      @Nullable final LocalDate from, //
      @Nullable final LocalDate to, //
      final boolean availableAsManager);

  @Nonnull
  UserAutoCompleteResponse payrollMonthAutoComplete(
      final long id, //
      @NonNull final String term);

  /**
   * Unlike the other lookups, this one takes no id and requires a date.
   */
  @Nonnull
  UserAutoCompleteResponse badWeatherAutoComplete(
      @NonNull final LocalDate date, //
      @NonNull final String term);

}

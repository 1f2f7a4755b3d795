package de.minerel.erp.service.helper;

import com.google.common.base.Joiner;

import de.minerel.erp.service.model.internal.history.HistoryField;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class HistoryHelper {

  private static final Joiner FIELD_JOINER = Joiner.on('.').skipNulls();

  /**
   * Derive the full field name, which might be a concatenation of the field prefix and the field name,
   * but may also simply be the field name. The {@link HistoryField#fieldPrefix()} is considered to be
   * optional
   *
   * @param field
   *          the history field
   * @return calculated full field name
   */
  @Nonnull
  public static String fieldName(@NonNull final HistoryField field) {
    // A blank prefix is turned into null and skipped, e.g. prefix " " and name "amount" gives
    // "amount", prefix "pos" gives "pos.amount".
    return FIELD_JOINER.join(StringUtils.trimToNull(field.fieldPrefix()),
                             field.fieldName());
  }

}

/*
 * Abstract base for quotation stage checks that run before a change: subclasses implement validate
 * for their target type and can use the shared comma-space joiner, which skips nulls.
 */
package de.minerel.erp.service.service.validator.quotation;

import com.google.common.base.Joiner;

import de.minerel.erp.service.model.internal.validation.ValidationResult;

import lombok.NonNull;

public abstract class QStageBeforeChangeValidator<T> {

  protected static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();

  protected QStageBeforeChangeValidator() {
  }

  public abstract Iterable<ValidationResult> validate(
    @NonNull final T target
                                                     );

}

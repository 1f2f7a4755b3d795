/*
 * Abstract base that carries an update request, the entity it targets and an optional existing
 * entity of the same type, for subclasses to extend with their own fields.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.common.request.UpdateRequest;
import de.minerel.erp.service.model.jpa.EntityBase;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class UpdateBucket<T extends UpdateRequest, V extends EntityBase> {

  @NonNull
  private final T request;
  @NonNull
  private final V entity;
  /**
   * Only this field may be null; Lombok's checks in the constructor reject a null request or
   * entity.
   */
  @Nullable
  private final V existing;

  protected UpdateBucket(@NonNull final T request,
                         @NonNull final V entity,
                         @Nullable final V existing) {

    this.request = request;
    this.entity = entity;
    this.existing = existing;
  }
}

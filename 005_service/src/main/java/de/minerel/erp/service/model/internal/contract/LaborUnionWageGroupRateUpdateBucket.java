/*
 * Carries one wage group rate change: an optional id, the wage group it belongs to, a validity
 * period from validBegin to validEnd and the request item holding the new values. Instances come
 * either from the static factory, which null-checks every argument but id, or from the public
 * no-argument constructor followed by setters.
 */
package de.minerel.erp.service.model.internal.contract;

import de.minerel.erp.common.request.contract.LaborUnionWageGroupRateUpdateItem;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class LaborUnionWageGroupRateUpdateBucket {
  /**
   * Only this field may be null, both in the factory and in its setter.
   */
  @Nullable
  private Long                             id;
  @NonNull
  private LaborUnionWageGroup              laborUnionWageGroup;
  @NonNull
  private LocalDate                        validBegin;
  @NonNull
  private LocalDate                        validEnd;
  @NonNull
  private LaborUnionWageGroupRateUpdateItem laborUnionWageGroupRateUpdateItem;

  private LaborUnionWageGroupRateUpdateBucket(
    @Nullable Long id,
    @NonNull LaborUnionWageGroup laborUnionWageGroup,
    @NonNull LocalDate validBegin,
    @NonNull LocalDate validEnd,
    @NonNull LaborUnionWageGroupRateUpdateItem laborUnionWageGroupRateUpdateItem
  ) {
    this.id = id;
    this.laborUnionWageGroup = laborUnionWageGroup;
    this.validBegin = validBegin;
    this.validEnd = validEnd;
    this.laborUnionWageGroupRateUpdateItem = laborUnionWageGroupRateUpdateItem;
  }

  public static LaborUnionWageGroupRateUpdateBucket of(
    @Nullable Long id,
    @NonNull LaborUnionWageGroup laborUnionWageGroup,
    @NonNull LocalDate validBegin,
    @NonNull LocalDate validEnd,
    @NonNull LaborUnionWageGroupRateUpdateItem laborUnionWageGroupRateUpdateItem
  ) {
    return new LaborUnionWageGroupRateUpdateBucket(
      id,
      laborUnionWageGroup,
      validBegin,
      validEnd,
      laborUnionWageGroupRateUpdateItem
    );
  }

}

/*
 * Groups rate update buckets under one wage group. It can be built by the static factory, which
 * rejects a null argument, or by the no-argument constructor and setters.
 */
package de.minerel.erp.service.model.internal.contract;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class LaborUnionWageGroupRatesUpdateBucket {

  @NonNull
  private LaborUnionWageGroup laborUnionWageGroup;
  /**
   * An Iterable lets callers only loop over the buckets, with no size or index access. The
   * reference is stored as passed.
   */
  @NonNull
  private Iterable<LaborUnionWageGroupRateUpdateBucket> laborUnionWageGroupRateUpdateBuckets;

  private LaborUnionWageGroupRatesUpdateBucket(
    @NonNull LaborUnionWageGroup laborUnionWageGroup,
    @NonNull Iterable<LaborUnionWageGroupRateUpdateBucket> laborUnionWageGroupRateUpdateBuckets
  ) {
    this.laborUnionWageGroup = laborUnionWageGroup;
    this.laborUnionWageGroupRateUpdateBuckets = laborUnionWageGroupRateUpdateBuckets;
  }

  public static LaborUnionWageGroupRatesUpdateBucket of(
    @NonNull LaborUnionWageGroup laborUnionWageGroup,
    @NonNull Iterable<LaborUnionWageGroupRateUpdateBucket> laborUnionWageGroupRateUpdateBuckets
  ) {
    return new LaborUnionWageGroupRatesUpdateBucket(
      laborUnionWageGroup,
      laborUnionWageGroupRateUpdateBuckets
    );
  }

}

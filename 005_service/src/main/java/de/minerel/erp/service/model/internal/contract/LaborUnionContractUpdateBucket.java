/*
 * Bundles an incoming contract update request with the contract entity it targets, a federal state
 * and a bucket for the wage group updates, so they travel as one value. Only getters are
 * generated. The request and entity fields are final, and the other two fields have no setter in
 * this class.
 */
package de.minerel.erp.service.model.internal.contract;

import de.minerel.erp.common.request.contract.LaborUnionContractUpdateRequest;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.generic.EFederalState;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class LaborUnionContractUpdateBucket {
  @NonNull
  private final LaborUnionContractUpdateRequest request;
  @NonNull
  private final LaborUnionContract entity;
  @NonNull
  private EFederalState federalState;
  @NonNull
  private LaborUnionWageGroupsUpdateBucket wageGroupsUpdateBucket;

  private LaborUnionContractUpdateBucket(
    @NonNull LaborUnionContractUpdateRequest request,
    @NonNull LaborUnionContract entity,
    @NonNull EFederalState federalState,
    @NonNull LaborUnionWageGroupsUpdateBucket wageGroupsUpdateBucket
  ) {
    this.request = request;
    this.entity = entity;
    this.federalState = federalState;
    this.wageGroupsUpdateBucket = wageGroupsUpdateBucket;
  }

  /**
   * Since the constructor is private, this factory is the only way to create an instance outside
   * the class.
   */
  public static LaborUnionContractUpdateBucket of(
    @NonNull LaborUnionContractUpdateRequest request,
    @NonNull LaborUnionContract entity,
    @NonNull EFederalState federalState,
    @NonNull LaborUnionWageGroupsUpdateBucket wageGroupsUpdateBucket
  ) {
    return new LaborUnionContractUpdateBucket(
      request,
      entity,
      federalState,
      wageGroupsUpdateBucket
    );
  }

}

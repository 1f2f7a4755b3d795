/*
 * Immutable carrier for one user's contract update: the user, the labour union contracts and wage
 * groups, and one EmployeeContractUpdateBucket per contract period. Lombok rejects a null for any
 * of the four with a NullPointerException when of is called.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.user.User;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Collects all required data to update the employee contracts of a user
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(staticName = "of")
public class EmployeeContractsUpdateBucket {

  @NonNull
  private final User user;

  @NonNull
  private final Iterable<LaborUnionContract> laborUnionContracts;

  @NonNull
  private final Iterable<LaborUnionWageGroup> laborUnionWageGroups;

  @NonNull
  private final Iterable<EmployeeContractUpdateBucket> employeeContractUpdateBuckets;
}

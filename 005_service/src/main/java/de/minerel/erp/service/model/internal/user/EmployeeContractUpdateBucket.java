package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.common.request.user.EmployeeContractModificationItem;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * One employee contract period of a user to create or update, with its contract and wage group
 * resolved and its end derived from the next period.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(staticName = "of")
public class EmployeeContractUpdateBucket {

  /**
   * id is null for a period to be created; every other field is required.
   */
  @Nullable
  private final Long id;

  @NonNull
  private final LaborUnionContract laborUnionContract;

  @NonNull
  private final LaborUnionWageGroup laborUnionWageGroup;

  @NonNull
  private final LocalDate validBegin;

  @NonNull
  private final LocalDate validEnd;

  @NonNull
  private final EmployeeContractModificationItem employeeContractModificationItem;
}

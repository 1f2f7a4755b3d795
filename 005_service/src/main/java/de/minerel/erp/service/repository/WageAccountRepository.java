/*
 * Spring Data repository for WageAccount entities with Long ids, offering only the inherited CRUD,
 * paging and Specification queries.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

@SuppressWarnings({"unused"})
public interface WageAccountRepository
  extends
    JpaRepository<WageAccount, Long>,
    JpaSpecificationExecutor<WageAccount> {}

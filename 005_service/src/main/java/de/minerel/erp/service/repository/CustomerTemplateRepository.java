/*
 * Spring Data repository for CustomerTemplate entities, with Criteria specification support and a
 * lookup of a template by its owning customer.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.CustomerTemplate;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CustomerTemplateRepository
        extends
        JpaRepository<CustomerTemplate, Long>,
        JpaSpecificationExecutor<CustomerTemplate> {

    /**
     * Derived query on the customer association; it returns an empty Optional when that customer
     * has no template.
     */
    @Nonnull
    Optional<CustomerTemplate> findFirstByCustomer(
            @NonNull final Customer customer);
}

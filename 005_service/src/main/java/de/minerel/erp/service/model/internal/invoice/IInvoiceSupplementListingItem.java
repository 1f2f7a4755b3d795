/*
 * Mutable bean for one supplement in an invoice listing, with Lombok getters, setters, equality
 * over all fields and a no-argument constructor.
 */
package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.service.model.jpa.EntityState;

import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Supplement row of an invoice listing item.
 */
@Data
public class IInvoiceSupplementListingItem {

    private Long id;
    private EntityState entityState;
    private LocalDateTime createdOn;
    private String createdBy;
    private LocalDateTime updatedOn;
    private String updatedBy;
    private String name;
    /**
     * Nothing here derives value from percent or percent from value.
     */
    private BigDecimal percent;
    private BigDecimal value;
}

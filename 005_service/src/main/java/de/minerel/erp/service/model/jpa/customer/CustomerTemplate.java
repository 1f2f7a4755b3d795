/*
 * Links one customer to a stored template file in the CUSTOMER_TEMPLATE table, recording which
 * ECustomerTemplateAlgorithm applies to it and a file name pattern.
 */
package de.minerel.erp.service.model.jpa.customer;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.service.service.xls.ECustomerTemplateAlgorithm;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds association between customer and template file.
 */
@Entity
@Table(name = "CUSTOMER_TEMPLATE")
@Getter
@Setter
public class CustomerTemplate extends EntityBase
{

    /**
     * allocationSize 1 draws each new id directly from CUSTOMER_TEMPLATE_SEQ.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CUSTOMER_TEMPLATE_SEQ")
    @SequenceGenerator(sequenceName = "CUSTOMER_TEMPLATE_SEQ", allocationSize = 1, name = "CUSTOMER_TEMPLATE_SEQ")
    private Long id;

    @Column(name = "algorithm")
    @Enumerated(EnumType.STRING)
    private ECustomerTemplateAlgorithm algorithm;

    @Column(name = "file_name_pattern")
    private String fileNamePattern;

    /**
     * This side owns the customer_id foreign key, so several templates can point at one customer.
     */
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * Without cascade, the referenced FileStore must already be persisted, or be saved in the same
     * unit of work, before this row is flushed.
     */
    @OneToOne
    @JoinColumn(name = "file_store_id")
    private FileStore fileStore;

}

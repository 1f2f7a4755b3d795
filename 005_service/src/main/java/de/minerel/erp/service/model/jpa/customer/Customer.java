/*
 * Maps one row of the CUSTOMER table to a JPA entity, with Lombok generating the getters, the
 * setters and a toString that also prints the EntityBase fields. Scalar columns hold names,
 * account data, enum states stored by constant name and the ids of a Sharepoint location.
 * Addresses, contact persons and quotations are lazily loaded one-to-many collections whose
 * foreign key is owned by the customer field on each child entity. Equality rests on the
 * sequence-generated id, while hashCode stays constant for the class, so a customer put into a
 * hash set before it is persisted can still be found after its id is assigned.
 */
package de.minerel.erp.service.model.jpa.customer;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * The entity name Customer is the name JPQL queries use, and the table name maps it to CUSTOMER.
 */
@Entity(name = "Customer")
@Table(name = "CUSTOMER")
@Getter
@Setter
@ToString(callSuper = true)
public class Customer extends EntityBase
{

    /**
     * With allocationSize 1, every insert fetches its own value from CUSTOMER_SEQ instead of
     * reserving a block, so ids follow the database sequence one for one; the id stays null until
     * the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CUSTOMER_SEQ")
    @SequenceGenerator(sequenceName = "CUSTOMER_SEQ", allocationSize = 1, name = "CUSTOMER_SEQ")
    private Long id;

    /**
     * notification state of the customer towards PSX
     */
    @Column(name = "psx_notify_state", length = 50)
    @Enumerated(EnumType.STRING)
    private EPsxNotifyState psxNotifyState;

    /**
     * short name of customer
     */
    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "short_name", length = 5)
    private String shortName;

    /**
     * An optional reference ID
     */
    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_name_1", length = 30)
    private String customerName1;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_name_2", length = 30)
    private String customerName2;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_street", length = 30)
    private String customerStreet;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_street_no", length = 10)
    private String customerStreetNo;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_city", length = 30)
    private String customerCity;

    /**
     * This column holds at most 5 characters, while the engineering office zip code column allows
     * 10.
     */
    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_zip_code", length = 5)
    private String customerZipCode;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_email", length = 250)
    private String customerEmail;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_name_1", length = 30)
    private String invoiceName1;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_name_2", length = 30)
    private String invoiceName2;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_street", length = 30)
    private String invoiceStreet;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_street_no", length = 10)
    private String invoiceStreetNo;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_city", length = 30)
    private String invoiceCity;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_zip_code", length = 5)
    private String invoiceZipCode;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_email", length = 250)
    private String invoiceEmail;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "engineering_office_name", length = 30)
    private String engineeringOfficeName;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "engineering_office_street", length = 30)
    private String engineeringOfficeStreet;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "engineering_office_street_no", length = 10)
    private String engineeringOfficeStreetNo;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "engineering_office_zip_code", length = 10)
    private String engineeringOfficeZipCode;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "engineering_office_city", length = 30)
    private String engineeringOfficeCity;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "phone_1", length = 30)
    private String phone1;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "phone_2", length = 30)
    private String phone2;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "fax", length = 30)
    private String fax;

    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "supplier_number_qfm", length = 250)
    private String supplierNumberQFM;

    /**
     * Length 250 limits the stored name; longer values are rejected by the database column on
     * write.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "name", length = 250)
    private String name;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "debtor_account_number", length = 250)
    private String debtorAccountNumber;

    /**
     * Remarks can hold up to 4000 characters.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 4000)
    private String remarks;

    /**
     * Stored as the enum constant's name, so renaming a constant of ECustomerState leaves existing
     * rows unreadable, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "customer_state")
    private ECustomerState customerState;

    @Enumerated(EnumType.STRING)
    @Column(name = "customer_type")
    private ECustomerType customerType;

    @Column(name = "search_index_state", length = 50)
    @Enumerated(EnumType.STRING)
    private ESearchIndexState searchIndexState;

    /**
     * The Boolean wrapper lets the column be null, so readers must treat null as a third value
     * distinct from false.
     */
    @Deprecated
    @Column(name = "flag_security_retention")
    private Boolean flagSecurityRetention;

    @Column(name = "flag_subcontractor_ext_service")
    private Boolean flagSubContractorAsExternalServiceAccounting;

    @Column(name = "flag_company_group")
    private Boolean flagCompanyGroup;

    /**
     * Like the other enums here, the Sharepoint state is stored by name and limited to 50
     * characters.
     */
    @Column(name = "sharepoint_state", length = 50)
    @Enumerated(EnumType.STRING)
    private ESharepointState sharepointState;
    /**
     * URL of the sharepoint location
     */
    @Column(name = "sharepoint_url", length = 500)
    private String sharepointUrl;
    /**
     * sharepoint site id
     */
    @Column(name = "sharepoint_site_id", length = 250)
    private String sharepointSiteId;
    /**
     * sharepoint drive id
     */
    @Column(name = "sharepoint_drive_id", length = 250)
    private String sharepointDriveId;
    /**
     * sharepoint drive item id
     */
    @Column(name = "sharepoint_drive_item_id", length = 250)
    private String sharepointDriveItemId;
    /**
     * Cascade ALL passes persist, merge and remove on to the addresses. Because mappedBy makes
     * Address.customer the owner, adding to this set alone does not write the foreign key; the
     * address's customer must be set too.
     */
    @ToString.Exclude
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<Address> addresses;
    @ToString.Exclude
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<ContactPerson> contactPersons;
    /**
     * Quotations get no cascade, so they are saved on their own and are not removed with the
     * customer.
     */
    @ToString.Exclude
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY)
    private Set<Quotation> quotations;

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) return true;
        // Hibernate.getClass resolves a lazy proxy to its real entity class, so a proxy and a
        // loaded instance of the same customer can compare equal, while any other class never
        // does.
        if ( o == null || Hibernate.getClass( this ) != Hibernate.getClass( o ) ) return false;
        final Customer customer = (Customer) o;
        // The other side is read through getId() because it may be an uninitialised proxy. A null
        // id yields false, so two unsaved customers are equal only when they are the same
        // instance, as checked first.
        return id != null &&
                Objects.equals( id, customer.getId() );
    }

    @Override
    public int hashCode()
    {
        // A hash that is constant for the class does not change when persisting assigns the id,
        // which keeps hash-based collections consistent, at the cost of all customers falling into
        // one bucket.
        return getClass().hashCode();
    }

}

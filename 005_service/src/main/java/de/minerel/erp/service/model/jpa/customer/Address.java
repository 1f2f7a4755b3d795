/*
 * Maps one row of ADDRESS to a customer address entity with ids drawn one at a time from
 * ADDRESS_SEQ. Every text column passes through NullStringConverter on read and write. An address
 * can point lazily to its owning Customer and to another Address as its reference, and both links
 * are left out of toString. Equality follows the persisted id, and the hash code is fixed per
 * class.
 */
package de.minerel.erp.service.model.jpa.customer;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "Address")
@Table(name = "ADDRESS")
@Getter
@Setter
@ToString(callSuper = true)
public class Address extends EntityBase {

    /**
     * With allocationSize 1, each new address takes the next ADDRESS_SEQ value directly, so stored
     * ids match the sequence values.
     */
    @Id
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "ADDRESS_SEQ")
    @SequenceGenerator(
            sequenceName = "ADDRESS_SEQ",
            allocationSize = 1,
            name = "ADDRESS_SEQ")
    private Long id;

    /**
     * The enum constant's name is stored, not its ordinal, so reordering EAddressType leaves
     * stored rows valid but renaming a constant does not; names must fit in 50 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "address_type", length = 50)
    private EAddressType addressType;

    /**
     * The converter applies to every string column in this entity, and the length values bound
     * what the database column will accept.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "name", length = 250)
    private String name;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "address_suffix", length = 250)
    private String addressSuffix;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "po_box", length = 250)
    private String poBox;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "street", length = 250)
    private String street;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "street_no", length = 50)
    private String streetNo;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "city", length = 250)
    private String city;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "zip_code", length = 10)
    private String zipCode;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "email", length = 250)
    private String email;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "portal", length = 1000)
    private String portal;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 250)
    private String remarks;

    /**
     * Together, validBegin and validEnd hold an address's validity period; either may be null, and
     * this class applies no ordering check between them.
     */
    @Column(name = "valid_begin")
    private LocalDate validBegin;

    @Column(name = "valid_end")
    private LocalDate validEnd;

    /**
     * Self-reference to another Address row via reference_address_id; it is loaded lazily and
     * excluded from toString, so printing neither triggers a load nor follows a chain of
     * references.
     */
    @ToString.Exclude
    @JoinColumn(name = "reference_address_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Address referenceAddress;

    /**
     * Owning customer via customer_id, excluded from toString so logging an address does not
     * initialize the lazy Customer.
     */
    @ToString.Exclude
    @JoinColumn(name = "customer_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Customer customer;

    @Override
    public boolean equals(final Object o) {
        if ( this == o )
        {
            return true;
        }
        // Hibernate.getClass unwraps proxies, so a lazy proxy and a loaded Address for the same
        // row are compared by entity class, not proxy class.
        if ( o == null || Hibernate.getClass( this ) != Hibernate.getClass( o ) )
        {
            return false;
        }
        final Address address = (Address) o;
        // The other side is read through getId because on a lazy proxy the getter returns the id
        // while the field itself may not be populated; a null id here means the address is equal
        // only to itself.
        return this.id != null && Objects.equals( this.id, address.getId() );
    }

    @Override
    public int hashCode() {
        // A constant per-class hash keeps the value stable when the id is assigned on persist.
        return this.getClass().hashCode();
    }
}

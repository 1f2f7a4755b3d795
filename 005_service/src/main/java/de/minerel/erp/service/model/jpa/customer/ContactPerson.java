/*
 * Maps one row of CONTACT_PERSON to a customer contact entity with ids taken singly from
 * CONTACT_PERSON_SEQ. Its text columns all go through NullStringConverter. Each contact can link
 * lazily to its Customer and to another ContactPerson as a reference, and both links are kept out
 * of toString. Equality uses the persisted id, while the hash code stays constant per class so
 * that it survives id assignment.
 */
package de.minerel.erp.service.model.jpa.customer;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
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

@Entity(name = "ContactPerson")
@Table(name = "CONTACT_PERSON")
@Getter
@Setter
@ToString(callSuper = true)
public class ContactPerson extends EntityBase {

    /**
     * allocationSize 1 means every insert consumes one CONTACT_PERSON_SEQ value and no id block is
     * held in memory.
     */
    @Id
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "CONTACT_PERSON_SEQ")
    @SequenceGenerator(
            sequenceName = "CONTACT_PERSON_SEQ",
            allocationSize = 1,
            name = "CONTACT_PERSON_SEQ")
    private Long id;

    /**
     * The converter runs on every string column of this entity, and the lengths, for example 50
     * for title and 100 for phone, cap what the columns accept.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "title", length = 50)
    private String title;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "salutation", length = 50)
    private String salutation;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "first_name", length = 250)
    private String firstName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "last_name", length = 250)
    private String lastName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "department", length = 250)
    private String department;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "position", length = 250)
    private String position;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "phone", length = 100)
    private String phone;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "cellular", length = 100)
    private String cellular;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "email", length = 250)
    private String email;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 250)
    private String remarks;

    /**
     * Stored as a date only, with no time or zone; the field name differs from the column name
     * birthday_date, so queries written in JPQL must use birthDayDate.
     */
    @Column(name = "birthday_date")
    private LocalDate birthDayDate;

    /**
     * Together, validBegin and validEnd hold the contact's validity period; both may be null, and
     * no ordering between them is checked here.
     */
    @Column(name = "valid_begin")
    private LocalDate validBegin;

    @Column(name = "valid_end")
    private LocalDate validEnd;

    /**
     * Lazy self-reference through reference_contact_person_id, excluded from toString so printing
     * does not load it or walk a chain of contacts.
     */
    @ToString.Exclude
    @JoinColumn(name = "reference_contact_person_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ContactPerson referenceContactPerson;

    /**
     * Owning customer via customer_id, left out of toString to avoid initializing the lazy
     * association while logging.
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
        // Comparing Hibernate.getClass results lets a proxy and an initialized ContactPerson for
        // the same row reach the id comparison.
        if ( o == null || Hibernate.getClass( this ) != Hibernate.getClass( o ) )
        {
            return false;
        }
        final ContactPerson contactPerson = (ContactPerson) o;
        // The other object's id comes from getId because a proxy answers through its getter; while
        // this.id is null, only the identical instance is equal.
        return this.id != null && Objects.equals( this.id, contactPerson.getId() );
    }

    @Override
    public int hashCode() {
        // Every ContactPerson shares one hash, so the hash stays the same before and after
        // persisting sets the id.
        return this.getClass().hashCode();
    }
}

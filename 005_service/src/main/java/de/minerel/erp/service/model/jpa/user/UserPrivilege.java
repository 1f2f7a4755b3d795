/*
 * Maps one row of USER_PRIVILEGE, pairing a lazily loaded user with one EPrivilege. Equality goes
 * by id after unproxying, and the hash depends on no field.
 */
package de.minerel.erp.service.model.jpa.user;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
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

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * A privilege given to one user directly, besides those of the user's roles; stored by constant name.
 */
@Entity(name = "UserPrivilege")
@Table(name = "USER_PRIVILEGE")
@Getter
@Setter
@ToString(callSuper = true)
public class UserPrivilege extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "USER_PRIVILEGE_SEQ")
    @SequenceGenerator(name = "USER_PRIVILEGE_SEQ", sequenceName = "USER_PRIVILEGE_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Left out of toString so that printing the row does not load the user.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Stored by constant name within 100 characters, so a renamed EPrivilege constant no longer
     * matches rows written before the rename.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "privilege", length = 100)
    private EPrivilege privilege;

    /**
     * Both sides are unproxied before their classes are compared; an instance with a null id is
     * equal only to itself.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final UserPrivilege that = (UserPrivilege) o;
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    /**
     * Class-based hash, unchanged when the id is set on persist.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

/*
 * Maps one row of USER_ROLE linking one user to one role. Both are loaded lazily and both are left
 * out of toString, so printing does not load them.
 */
package de.minerel.erp.service.model.jpa.user;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Entity;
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
 * Joins one user to one role.
 */
@Entity(name = "UserRole")
@Table(name = "USER_ROLE")
@Getter
@Setter
@ToString(callSuper = true)
public class UserRole extends EntityBase {

    /**
     * Ids are taken one at a time from USER_ROLE_SEQ.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "USER_ROLE_SEQ")
    @SequenceGenerator(name = "USER_ROLE_SEQ", sequenceName = "USER_ROLE_SEQ", allocationSize = 1)
    private Long id;

    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private Role role;

    /**
     * Equal only when it is the very same object, or when the unproxied classes match and both
     * carry the same non-null id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final UserRole that = (UserRole) o;
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    /**
     * The hash uses only the class, so it stays fixed when persisting gives the row its id.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

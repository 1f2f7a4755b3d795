/*
 * Maps one row of ROLE: a required name of up to 50 characters with optional remarks, owning a
 * list of RolePrivilege rows. Equality goes by id after unproxying.
 */
package de.minerel.erp.service.model.jpa.user;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * A named set of privileges that users are given through UserRole.
 */
@Entity(name = "Role")
@Table(name = "ROLE")
@Getter
@Setter
@ToString(callSuper = true)
public class Role extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ROLE_SEQ")
    @SequenceGenerator(name = "ROLE_SEQ", sequenceName = "ROLE_SEQ", allocationSize = 1)
    private Long id;

    @Column(name = "name", length = 50, nullable = false)
    private String name;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 250)
    private String remarks;

    /**
     * Cascade all with orphan removal, so saving or removing the role does the same to its
     * privileges, and an entry taken out of the list is deleted. Left out of toString so that
     * printing does not load it.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "role", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<RolePrivilege> rolePrivileges;

    /**
     * An instance without an id equals only itself. A Hibernate proxy equals the loaded role with
     * the same id, because classes are compared through Hibernate.getClass.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final Role that = (Role) o;
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    /**
     * Constant per class, so the hash survives the id being assigned on persist.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

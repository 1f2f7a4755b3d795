/*
 * JPA entity for one privilege granted to a role, stored as a row of ROLE_PRIVILEGE with the
 * privilege kept as its enum name. Equality follows the database id, and the hash is fixed per
 * class, so it does not change when persisting assigns that id.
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

import org.hibernate.Hibernate;

@Entity(name = "RolePrivilege")
@Table(name = "ROLE_PRIVILEGE")
public class RolePrivilege
        extends EntityBase {

    @Id
    @Getter
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ROLE_PRIVILEGE_SEQ")
    @SequenceGenerator(
            name = "ROLE_PRIVILEGE_SEQ",
            sequenceName = "ROLE_PRIVILEGE_SEQ",
            allocationSize = 1)
    private Long id;

    @Getter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private Role role;

    @Getter
    @Enumerated(EnumType.STRING)
    @Column(name = "privilege")
    private EPrivilege privilege;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps lazy proxies, so a proxy and its loaded entity compare by the
        // real class. Two unsaved instances with null ids are never equal unless they are the same
        // object.
        if(o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        var that = (RolePrivilege) o;
        return (this.id != null && Objects.equals(this.id, that.getId()));
    }

    @Override
    public int hashCode() {
        return this.getClass()
                   .hashCode();
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setRole(final Role role) {
        this.role = role;
    }

    public void setPrivilege(final EPrivilege privilege) {
        this.privilege = privilege;
    }

    @Override
    public String toString() {
        // Leaves out role, so printing does not touch the lazy association.
        return "RolePrivilege(super=" + super.toString() + ", id=" + this.getId() + ", privilege=" + this.getPrivilege() + ")";
    }
}

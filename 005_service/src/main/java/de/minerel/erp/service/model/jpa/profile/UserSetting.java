/*
 * Maps one row of USER_SETTING: a required key of up to 250 characters and a value of up to 4000,
 * owned by a lazily loaded user. Equality goes by database id only.
 */
package de.minerel.erp.service.model.jpa.profile;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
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
 * One key/value setting of a user (for example a client view preference).
 */
@Entity(name = "UserSetting")
@Table(name = "USER_SETTING")
@Getter
@Setter
@ToString(callSuper = true)
public class UserSetting extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "USER_SETTING_SEQ")
    @SequenceGenerator(name = "USER_SETTING_SEQ", sequenceName = "USER_SETTING_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Left out of toString so that printing a setting does not load the lazy user.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "configuration_key", length = 250, nullable = false)
    private String key;

    @Column(name = "configuration_value", length = 4000)
    private String value;

    /**
     * Compares the unproxied classes through Hibernate.getClass, so a lazy proxy can equal the
     * loaded entity. Two instances without an id are equal only when they are the same object.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final UserSetting that = (UserSetting) o;
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    /**
     * The hash depends on the class alone, not on the id, so it does not change when persisting
     * assigns the id, and a setting held in a hash set can still be found.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

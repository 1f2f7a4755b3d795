/*
 * Entity linking a user to a business unit through user_id and business_unit_id, the owning side
 * of BusinessUnit.userBusinessUnits, with validity dates, lead flag, remarks and percent. Equality
 * follows the same id-based, proxy-aware pattern as BusinessUnit.
 */
package de.minerel.erp.service.model.jpa.businessunit;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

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

/**
 * Membership of a user in a business unit for a date range; flagLead marks the unit's manager.
 */
@Entity(name = "UserBusinessUnit")
@Table(name = "USER_BUSINESS_UNIT")
@Getter
@Setter
@ToString(callSuper = true)
public class UserBusinessUnit extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "USER_BUSINESS_UNIT_SEQ")
    @SequenceGenerator(name = "USER_BUSINESS_UNIT_SEQ", sequenceName = "USER_BUSINESS_UNIT_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Both validity columns are nullable, and this class itself enforces no order between begin
     * and end.
     */
    @Column(name = "valid_begin")
    private LocalDate validBegin;

    @Column(name = "valid_end")
    private LocalDate validEnd;

    /**
     * Lazy, so loading a membership does not fetch the user until it is accessed; excluded from
     * toString so printing never triggers that load.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Setting this field is what writes business_unit_id; the unit's own collection is only the
     * mapped inverse.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "business_unit_id")
    private BusinessUnit businessUnit;

    @Column(name = "flag_lead")
    private Boolean flagLead;

    /**
     * Remarks pass through NullStringConverter when read and written.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 250)
    private String remarks;

    @Column(name = "percent")
    private Integer percent;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final UserBusinessUnit that = (UserBusinessUnit) o;
        // Two unsaved memberships are never equal, even with identical dates and links.
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

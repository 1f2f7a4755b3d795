/*
 * Maps a row of STAGE_NOTIFY_USER linking one User to one Quotation, recording the user's
 * acceptance flag and a notification state, each paired with a timestamp. Lombok's @Data supplies
 * accessors, and toString leaves out both lazy associations. Nothing here updates a timestamp when
 * its flag or state changes, so callers must set both.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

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

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Type: Entity
 * Description: if a user will get a notification about changes that were processed in a {@link Quotation}
 */

@NoArgsConstructor
@Data
@ToString(callSuper = true)
@Entity(name = "StageNotifyUser")
@Table(name = "STAGE_NOTIFY_USER")
public class StageNotifyUser extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "STAGE_NOTIFY_USER_SEQ")
    @SequenceGenerator(
            sequenceName = "STAGE_NOTIFY_USER_SEQ",
            allocationSize = 1,
            name = "STAGE_NOTIFY_USER_SEQ"
    )
    private Long id;

    /**
     * whether the user has accepted the notification
     */
    @Column(name = "accepted",
            length = 50)
    private Boolean accepted;

    /**
     * LocalDateTime carries no zone, so the stored value is whatever local time the caller
     * supplies. The Boolean above is boxed, so it may also be null besides true or false.
     */
    @Column(name = "accepted_on")
    protected LocalDateTime acceptedOn;

    /**
     * Stored by constant name, so renaming an ENotificationState constant breaks existing rows,
     * while reordering does not.
     */
    @Column(name = "notification_state",
            length = 50)
    @Enumerated(EnumType.STRING)
    private ENotificationState notificationState;

    @Column(name = "notification_state_on")
    protected LocalDateTime notificationStateOn;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "quotation_id")
    @ToString.Exclude
    private Quotation quotation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    @ToString.Exclude
    private User user;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Same id-based equality as the other entities: proxies resolve to their real class, and
        // an unsaved instance equals only itself.
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            StageNotifyUser that = (StageNotifyUser) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Constant per class so set membership survives id assignment on persist.
        return Hibernate.getClass(this).hashCode();
    }

}

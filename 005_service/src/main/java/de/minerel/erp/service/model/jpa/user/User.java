/*
 * JPA entity that maps one row of the SYS_USER table: login identity, personal and contact data,
 * squad and manager links to other users, and the child records a user owns. Lombok generates the
 * accessors and a toString that leaves out every association, so printing a user neither loads
 * lazy proxies nor recurses through the self-references. The settings, contracts, business units,
 * cost centers, roles and privileges sets are saved, deleted and orphan-cleaned together with the
 * user, while each child row holds the foreign key. Equality and hashing combine the superclass
 * result with the database id.
 */
package de.minerel.erp.service.model.jpa.user;

import com.google.common.base.Objects;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.profile.UserSetting;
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
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.LocalDate;
import java.util.Set;

@Entity(name = "User")
@Table(name = "SYS_USER")
@Getter
@Setter
@ToString(callSuper = true)
public class User extends EntityBase {

    /**
     * Ids come from SYS_USER_SEQ with allocationSize 1, so each insert takes the next sequence
     * value from the database rather than from an in-memory block; the id stays null until the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "SYS_USER_SEQ")
    @SequenceGenerator(name = "SYS_USER_SEQ",
            sequenceName = "SYS_USER_SEQ",
            allocationSize = 1)
    private Long id;

    /**
     * The schema enforces a required, unique username of at most 50 characters, so a duplicate
     * insert fails at flush time.
     */
    @Column(name = "username",
            length = 50,
            nullable = false,
            unique = true)
    private String username;

    @Column(name = "password",
            length = 50)
    private String password;

    @Column(name = "disable_date")
    private LocalDate disableDate;

    /**
     * The field name differs from its column name disabled_at_date, and it is a separate column
     * from disable_date above, so the two must not be swapped.
     */
    @Column(name = "disabled_at_date")
    private LocalDate disableAtDate;

    /**
     * Still mapped and read through NullStringConverter like the other text fields, so removing it
     * changes the mapped columns.
     */
    @Deprecated
    @Convert(converter = NullStringConverter.class)
    @Column(name = "title",
            length = 50)
    private String title;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "salutation",
            length = 25)
    private String salutation;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "first_name",
            length = 50)
    private String firstName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "last_name",
            length = 50)
    private String lastName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "full_name",
            length = 50)
    private String fullName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "short_name",
            length = 20)
    private String shortName;

    @Column(name = "reference_id",
            length = 50)
    private String referenceId;

    @Column(name = "personal_number")
    private Integer personalNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "social_security_number",
            length = 25)
    private String socialSecurityNumber;

    @Column(name = "sequence_number")
    private Integer sequenceNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "group_name",
            length = 30)
    private String groupName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "phone",
            length = 20)
    private String phone;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "cellular",
            length = 20)
    private String cellular;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "fax",
            length = 20)
    private String fax;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "email",
            length = 100)
    private String email;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "location",
            length = 250)
    private String location;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "authority_to_sign",
            length = 25)
    private String authorityToSign;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "squad_reference_id",
            length = 50)
    private String squadReferenceId;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "squad_name",
            length = 50)
    private String squadName;

    @Column(name = "squad_number")
    private Integer squadNumber;

    /**
     * As a primitive it defaults to false on a new instance, unlike the Boolean flags below.
     */
    @Column(name = "flag_sync_default")
    private boolean flagSyncDefault;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows; the
     * ROLE_NONE default fills the non-null column when no role is set.
     */
    @Deprecated
    @Enumerated(EnumType.STRING)
    @Column(name = "role",
            length = 50,
            nullable = false)
    private ERole roleDeprecated = ERole.ROLE_NONE;

    @Column(name = "search_index_state",
            length = 50)
    @Enumerated(EnumType.STRING)
    private ESearchIndexState searchIndexState;

    @Column(name = "psx_notify_state",
            length = 50)
    @Enumerated(EnumType.STRING)
    private EPsxNotifyState psxNotifyState;

    /**
     * Nothing here initializes this wrapper, so it must be set before persisting or the not-null
     * column rejects the insert.
     */
    @Column(name = "allowed_to_login",
            nullable = false)
    private Boolean allowedToLogin;

    /**
     * Same rule as allowedToLogin: the field starts null while the column requires a value.
     */
    @Column(name = "visible_in_measurement_edit",
            nullable = false)
    private Boolean visibleInMeasurement;

    /**
     * WageAccount holds the foreign key (mappedBy), and cascade ALL persists and removes it
     * together with this user.
     */
    @ToString.Exclude
    @OneToOne(mappedBy = "user",
            cascade = CascadeType.ALL)
    private WageAccount wageAccount;

    /**
     * Self-reference loaded lazily; excluded from toString because following leader chains would
     * load proxies and could loop.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "squad_leader_id")
    private User squadLeader;

    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "manager_id")
    private User manager;

    @ToString.Exclude
    @Deprecated
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private Role role;

    /**
     * The child side owns the user foreign key; with orphanRemoval, taking a setting out of this
     * set deletes its row on flush. The field starts null on a new instance until a set is
     * assigned.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<UserSetting> settings;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<EmployeeContract> employeeContracts;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<UserBusinessUnit> userBusinessUnits;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<UserCostCenter> userCostCenters;

    /**
     * Same ownership and orphan rules as settings: removing a UserRole from the set deletes that
     * link row.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<UserRole> userRoles;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "user",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private Set<UserPrivilege> userPrivileges;

    @Override
    public boolean equals(final Object o) {
        // The pattern match rejects null and non-User objects before the superclass check runs.
        if (o instanceof final User user) {
            if (!super.equals(o)) {
                return false;
            }
            // Users with ids 5 and 5 are equal once super.equals agrees, while 5 and 6 are not;
            // two unsaved users both have null ids, which Objects.equal treats as equal.
            return Objects.equal(this.getId(), user.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash includes the id, which changes from null to the sequence value on persist, so
        // an unsaved user must not sit in a hash-based set across its first save.
        return Objects.hashCode(super.hashCode(), this.getId());
    }
}

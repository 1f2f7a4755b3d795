/*
 * Maps one row of ENTITY_USAGE, which ties a user to an entity given by class enum and numeric id,
 * along with a usage type. Lombok's @Data generates accessors, plus equals, hashCode and toString
 * over the remaining fields and the base part; the user is left out of all three.
 */
package de.minerel.erp.service.model.jpa.navigation;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One row each time a user opens or updates an entity (class plus id), used for "recently used" lists.
 */
@Entity(name = "EntityUsage")
@Table(name = "ENTITY_USAGE")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EntityUsage extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ENTITY_USAGE_SEQ")
    @SequenceGenerator(name = "ENTITY_USAGE_SEQ", sequenceName = "ENTITY_USAGE_SEQ", allocationSize = 1)
    private Long id;

    /**
     * entityClass and entityId together name the target without a foreign key, so any class in
     * EEntityClass can be referenced; both enums are stored by name in non-null columns.
     */
    @Column(name = "entity_class", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EEntityClass entityClass;

    @Column(name = "entity_id", nullable = false)
    private Long entityId;

    @Column(name = "entity_usage_type", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EEntityUsageType entityUsageType;

    /**
     * Excluded from equals, hashCode and toString, so comparing or printing a usage never loads
     * the lazy user.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private User user;
}

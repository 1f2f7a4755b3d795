package de.minerel.erp.service.model.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Audit and state columns every entity shares; the id is declared by each entity. The row version
 * is kept by the handlers, which raise it on every update and delete. Equality stays the
 * object's own (one instance per row in a persistence context), so distinct rows never collapse
 * in hash sets.
 */
@MappedSuperclass
@Getter
@Setter
@ToString
public abstract class EntityBase {

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_on")
    private LocalDateTime createdOn;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_on")
    private LocalDateTime updatedOn;

    @Column(name = "deleted_by")
    private String deletedBy;

    @Column(name = "deleted_on")
    private LocalDateTime deletedOn;

    /**
     * Stored by name, so renaming a constant changes what existing rows map to.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "entity_state", length = 50)
    private EntityState entityState;

    @Column(name = "row_version", nullable = false)
    private int rowVersion;

}

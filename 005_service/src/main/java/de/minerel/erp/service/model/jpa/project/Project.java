/*
 * JPA entity for a row of PROJECT: a named project with reference id, cost bearer and notify
 * state, plus the quotations that point back at it. Equality rests on the generated id.
 */
package de.minerel.erp.service.model.jpa.project;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Project is a dedicated collection of {@link Quotation}
 */
@ToString(callSuper = true)
@Getter
@Setter
@Entity(name = "Project")
@Table(name = "PROJECT")
public class Project extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PROJECT_SEQ")
    @SequenceGenerator(name = "PROJECT_SEQ", sequenceName = "PROJECT_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Stored as the constant's name, so renaming an EPsxNotifyState constant leaves existing rows
     * no longer matching any value.
     */
    @Column(name = "psx_notify_state", length = 50)
    @Enumerated(EnumType.STRING)
    private EPsxNotifyState psxNotifyState;

    @Column(name = "name", length = 250, nullable = false)
    @Convert(converter = NullStringConverter.class)
    private String name;

    @Column(name = "reference_id", length = 250, nullable = false)
    @Convert(converter = NullStringConverter.class)
    private String referenceId;

    @Column(name = "cost_bearer", length = 250, nullable = false)
    @Convert(converter = NullStringConverter.class)
    private String costBearer;

    /**
     * Inverse side, owned by the project field of Quotation; kept out of toString so printing a
     * project does not load the lazy collection.
     */
    @ToString.Exclude
    @OneToMany(mappedBy = "project",
            fetch = FetchType.LAZY)
    private Set<Quotation> entities;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Hibernate.getClass unwraps lazy proxies so a proxy and its loaded entity pass the class
        // check; an unsaved instance with a null id equals only itself.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        final Project that = (Project) o;
        return this.getId() != null && Objects.equals(this.getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Constant per class rather than derived from id, so the hash does not change when persist
        // assigns the id.
        return this.getClass().hashCode();
    }

}

/*
 * JPA entity for a row of SUB_PROJECT: a named sub project tied to one QEntity, with a search
 * index state and the quotations that point back at it as stages. Equality rests on the generated
 * id.
 */
package de.minerel.erp.service.model.jpa.project;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;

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
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Sub project is a dedicated collection of {@link Quotation}
 */
@ToString(callSuper = true)
@Getter
@Setter
@Entity(name = "SubProject")
@Table(name = "SUB_PROJECT")
public class SubProject extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SUB_PROJECT_SEQ")
    @SequenceGenerator(name = "SUB_PROJECT_SEQ", sequenceName = "SUB_PROJECT_SEQ", allocationSize = 1)
    private Long id;

    @Column(name = "name", length = 250, nullable = false)
    @Convert(converter = NullStringConverter.class)
    private String name;

    /**
     * Stored as the constant's name, so renaming an ESearchIndexState constant leaves existing
     * rows no longer matching any value.
     */
    @Column(name = "search_index_state", length = 50)
    @Enumerated(EnumType.STRING)
    private ESearchIndexState searchIndexState;

    /**
     * Owning side: the q_entity_id foreign key lives in this table and is loaded lazily; excluded
     * from toString to avoid that load.
     */
    @ToString.Exclude
    @JoinColumn(name = "q_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private QEntity qEntity;

    /**
     * Inverse side owned by the subProject field of Quotation, so links must be set on the
     * quotation to reach the database.
     */
    @ToString.Exclude
    @OneToMany(mappedBy = "subProject",
            fetch = FetchType.LAZY)
    private Set<Quotation> stages;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Proxy-aware class check; an unsaved instance with a null id equals only itself.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        final SubProject that = (SubProject) o;
        return this.getId() != null && Objects.equals(this.getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Same hash for every instance of the class, so it stays stable when the id is assigned.
        return this.getClass().hashCode();
    }

}

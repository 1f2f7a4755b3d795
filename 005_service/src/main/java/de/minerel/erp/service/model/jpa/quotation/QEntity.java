/*
 * Maps one row of Q_ENTITY as a JPA entity that ties a set of Quotation stages, a primary
 * Quotation reference and the SubProject rows pointing back to it into one record. It also holds
 * its own number, alias and state, two folder paths, per-phase remark texts, and enum markers for
 * search indexing and psx notification. Lombok generates a getter and setter per field, and
 * toString leaves out the three associations so printing does not touch lazy data.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.project.SubProject;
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

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;


/**
 * Type: Entity
 * Description: This is the entity for the root object of a job, joining various other entities.
 */

@ToString(callSuper = true)
@Entity(name = "QEntity")
@Table(name = "Q_ENTITY")
public class QEntity extends EntityBase {

    private static final String SEQUENCE_NAME = "Q_ENTITY_SEQ";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = SEQUENCE_NAME)
    @SequenceGenerator(
            sequenceName = SEQUENCE_NAME,
            allocationSize = 1,
            name = SEQUENCE_NAME
    )
    @Getter
    @Setter
    private Long id;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "q_number",
            length = 50)
    @Getter
    @Setter
    private String qNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "alias",
            length = 250)
    @Getter
    @Setter
    private String alias;

    /**
     * Stored by constant name rather than ordinal, so reordering EQEntityState is harmless, but
     * renaming a constant leaves existing rows without a matching value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "q_entity_state",
            length = 50)
    @Getter
    @Setter
    private EQEntityState qEntityState;

    /**
     * Neither folder column sets a length, so the JPA default of 255 characters applies to each
     * path.
     */
    @Column(name = "absolute_client_home_folder")
    @Getter
    @Setter
    private String absoluteClientHomeFolder;

    @Column(name = "absolute_server_home_folder")
    @Getter
    @Setter
    private String absoluteServerHomeFolder;

    /**
     * Name-based storage applies here and to psxNotifyState too.
     */
    @Column(name = "search_index_state",
            length = 50)
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private ESearchIndexState searchIndexState;

    @Column(name = "psx_notify_state",
            length = 50)
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private EPsxNotifyState psxNotifyState;

    @Column(name = "remarks_inquiry")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksInquiry;

    @Column(name = "remarks_calculation")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksCalculation;

    @Column(name = "remarks_quotation")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksQuotation;

    @Column(name = "remarks_commission")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksCommission;

    @Column(name = "remarks_addendum")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksAddendum;

    @Column(name = "remarks_cost_estimate")
    @Convert(converter = NullStringConverter.class)
    @Getter
    @Setter
    private String remarksCostEstimate;

    /**
     * Lazy via primary_stage_id; nothing here requires this Quotation to also be in stages.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "primary_stage_id")
    @ToString.Exclude
    @Getter
    @Setter
    private Quotation primaryStage;

    /**
     * Inverse side: Quotation's qEntity field owns the foreign key, so adding to this set alone
     * stores nothing, and no cascade is declared.
     */
    @OneToMany(mappedBy = "qEntity")
    @ToString.Exclude
    @Getter
    @Setter
    private Set<Quotation> stages;

    /**
     * Also inverse, owned by SubProject's qEntity field.
     */
    @OneToMany(mappedBy = "qEntity")
    @ToString.Exclude
    @Getter
    @Setter
    private Set<SubProject> subProjects;

}

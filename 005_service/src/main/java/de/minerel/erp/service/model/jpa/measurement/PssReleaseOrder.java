/*
 * Deprecated JPA entity for rows of PSS_RELEASE_ORDER, due for removal. Each row holds a
 * reference, quotation, project and release-order numbers, a place, an external pss id and state,
 * previous and current name pairs for preview and selection, a disabled flag and an optional link
 * to a Quotation. Lombok generates accessors, plus equals, hashCode and toString that include
 * superclass fields. All three leave out stage. Because equals and hashCode use the mutable
 * fields, changing a field changes the hash, so an instance should not be changed while it sits in
 * a hash-based collection.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @deprecated for removal
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "stage")
@EqualsAndHashCode(callSuper = true, exclude = "stage")
@Entity
@Table(name = "PSS_RELEASE_ORDER")
@Deprecated(forRemoval = true)
public class PssReleaseOrder extends EntityBase {

    /**
     * Sequence-generated id with allocationSize 1, so each insert makes one sequence call.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PSS_RELEASE_ORDER_SEQ")
    @SequenceGenerator(name = "PSS_RELEASE_ORDER_SEQ", sequenceName = "PSS_RELEASE_ORDER_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Column lengths only shape the generated schema. The entity itself does not check string
     * length before saving.
     */
    @Column(name = "reference_id", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String referenceId;

    /**
     * Quotation numbers are limited to 12 characters, far shorter than the 250 allowed for the
     * other number columns.
     */
    @Column(name = "quotation_number", length = 12)
    @Convert(converter = NullStringConverter.class)
    private String quotationNumber;

    @Column(name = "project_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String projectNumber;

    @Column(name = "release_order_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String releaseOrderNumber;

    @Column(name = "place", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String place;

    /**
     * Stored as a nullable Long with no converter, so null stays null.
     */
    @Column(name = "pss_id")
    private Long pssId;

    @Column(name = "pss_state", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String pssState;

    /**
     * The preview name is kept as a pair of previous and current values. The selection name below
     * is kept the same way.
     */
    @Column(name = "ro_name_preview_previous", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String releaseOrderNamePreviewPrevious;

    @Column(name = "ro_name_preview_current", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String releaseOrderNamePreviewCurrent;

    @Column(name = "ro_name_select_previous", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String releaseOrderNameSelectPrevious;

    @Column(name = "ro_name_select_current", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String releaseOrderNameSelectCurrent;

    /**
     * A Boolean wrapper, so the flag can be null as well as true or false.
     */
    @Column(name = "flag_disabled")
    private Boolean flagDisabled;

    /**
     * optional = true lets stage_id be null. The Quotation loads lazily and is left out of equals,
     * hashCode and toString, so none of those calls loads it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "stage_id")
    private Quotation stage;

}

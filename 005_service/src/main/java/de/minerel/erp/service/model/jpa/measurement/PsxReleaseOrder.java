/*
 * Maps one row of PSX_RELEASE_ORDER, holding a release order's numbers, place, state and name
 * previews as text, plus a disabled flag. Lombok generates accessors and a toString that includes
 * the base entity's part; equals and hashCode are inherited, not declared here.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Local copy of a release order read from PSX, kept by its PSX reference id.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Entity
@Table(name = "PSX_RELEASE_ORDER")
public class PsxReleaseOrder extends EntityBase {

    /**
     * Because allocationSize is 1, each id comes straight from PSX_RELEASE_ORDER_SEQ, with one
     * sequence call per inserted row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PSX_RELEASE_ORDER_SEQ")
    @SequenceGenerator(name = "PSX_RELEASE_ORDER_SEQ", sequenceName = "PSX_RELEASE_ORDER_SEQ", allocationSize = 1)
    private Long id;

    /**
     * The reference id is capped at 50 characters, and every text column of this entity passes
     * through NullStringConverter on read and write.
     */
    @Column(name = "reference_id", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String referenceId;

    @Column(name = "psx_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxNumber;

    @Column(name = "project_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String projectNumber;

    @Column(name = "order_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String orderNumber;

    @Column(name = "place", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String place;

    @Column(name = "state_name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String stateName;

    /**
     * Previous and current values are kept side by side for both the preview name and the select
     * name, four columns in all, each up to 250 characters.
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
     * Boxed Boolean, so the column may hold null as well as true or false.
     */
    @Column(name = "flag_disabled")
    private Boolean flagDisabled;

}

/*
 * Maps one row of RELEASE_ORDER: its own name and order number, the origin enum, lazy links to a
 * measurement, a quotation stage and a PSS release order, and a flat set of PSX columns. Those
 * cover entity id and type, construction site and release order numbers, reference ids, project
 * numbers, location, state names and a disabled flag. Lombok generates accessors and a toString
 * that leaves out the three associations, so printing an entity does not load them; equals and
 * hashCode are inherited.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullStringConverter;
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
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The release order (customer's order for one measurement), either from PSS or from PSX.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"measurement", "stage", "pssReleaseOrder"})
@Entity
@Table(name = "RELEASE_ORDER")
public class ReleaseOrder extends EntityBase {

    // Ids are drawn one at a time from RELEASE_ORDER_SEQ because allocationSize is 1.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "RELEASE_ORDER_SEQ")
    @SequenceGenerator(name = "RELEASE_ORDER_SEQ", sequenceName = "RELEASE_ORDER_SEQ", allocationSize = 1)
    private Long id;

    // Unlike the other text columns, referenceId has no converter, so its value is written and
    // read as it stands.
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    @Column(name = "name", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String name;

    @Column(name = "order_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String orderNumber;

    // Stored by constant name within 50 characters, so renaming a constant breaks rows already
    // written.
    @Column(name = "origin", length = 50)
    @Enumerated(EnumType.STRING)
    private EReleaseOrderOrigin origin;

    // Owning side of a one-to-one to Measurement through measurement_id; it is fetched lazily, so
    // reading it outside an open persistence context can fail.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "measurement_id")
    private Measurement measurement;

    // Many release orders may point at the same Quotation row through stage_id; the field is named
    // stage although its type is Quotation.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "stage_id")
    private Quotation stage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pss_release_order_id")
    private PssReleaseOrder pssReleaseOrder;

    // psxEntityId is a plain number, not a foreign key, so nothing in the mapping ties it to a
    // row; psxEntityType is free text of up to 50 characters beside it.
    @Column(name = "psx_entity_id")
    private Long psxEntityId;

    @Column(name = "psx_entity_type", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String psxEntityType;

    @Column(name = "psx_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxNumber;

    // The construction site columns and the release order columns come in pairs, for the PSX
    // number, reference id, project number and state name; psxProjectNumber and the order number
    // stand alone.
    @Column(name = "psx_cs_psx_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxConstructionSitePsxNumber;

    @Column(name = "psx_ro_psx_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxReleaseOrderPsxNumber;

    @Column(name = "psx_cs_reference_id", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String psxConstructionSiteReferenceId;

    @Column(name = "psx_ro_reference_id", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String psxReleaseOrderReferenceId;

    @Column(name = "psx_project_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxProjectNumber;

    @Column(name = "psx_cs_project_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxConstructionSiteProjectNumber;

    @Column(name = "psx_ro_project_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxReleaseOrderProjectNumber;

    @Column(name = "psx_ro_order_number", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String psxReleaseOrderOrderNumber;

    // The location allows 500 characters, twice the limit of the other text columns.
    @Column(name = "psx_cs_location", length = 500)
    @Convert(converter = NullStringConverter.class)
    private String psxConstructionSiteLocation;

    @Column(name = "psx_cs_state_name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String psxConstructionSiteStateName;

    @Column(name = "psx_ro_state_name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String psxReleaseOrderStateName;

    // Boxed, so besides true and false the column may hold null.
    @Column(name = "psx_flag_disabled")
    private Boolean psxFlagDisabled;

}

/*
 * Maps one row of MEASUREMENT_SEARCH_ITEM, a flat record holding the ids and display numbers of a
 * measurement, its main measurement, quotation, delivery note, squad, user and invoice as plain
 * columns, together with project, customer, state and construction period data. The class declares
 * no entity associations, so reading a row loads no related entity.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates accessors, plus equals and hashCode over every declared field (id included)
 * combined with EntityBase's own result, so a row's hash changes once the sequence assigns its id.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Entity(name = "Measurement_Search_Item")
@Table(name = "MEASUREMENT_SEARCH_ITEM")
public class MeasurementSearchItem extends EntityBase {
    /**
     * allocationSize = 1 makes the provider take one sequence value for each new row, so ids
     * follow the database sequence with no block reserved in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_SEARCH_ITEM_SEQ")
    @SequenceGenerator(sequenceName = "MEASUREMENT_SEARCH_ITEM_SEQ", allocationSize = 1, name = "MEASUREMENT_SEARCH_ITEM_SEQ")
    private Long id;

    @Column(name = "measurement_id")
    private Long measurementId;

    @Column(name = "measurement_number", length = 50)
    private String measurementNumber;

    @Column(name = "main_measurement_id")
    private Long mainMeasurementId;

    @Column(name = "main_measurement_number", length = 50)
    private String mainMeasurementNumber;

    @Column(name = "construction_project", length = 250)
    private String constructionProject;

    /**
     * The field comment maps to the column comments, so JPQL queries use the singular field name
     * while native SQL uses the plural column name.
     */
    @Column(name = "comments", length = 250)
    private String comment;

    @Column(name = "person_responsible_at_customer", length = 250)
    private String personResponsibleAtCustomer;

    @Column(name = "customer_area", length = 250)
    private String customerArea;

    @Column(name = "state", length = 50)
    private String state;

    @Column(name = "construction_period_start_on")
    private Date constructionPeriodStart;

    @Column(name = "construction_period_end_on")
    private Date constructionPeriodEnd;

    @Column(name = "quotation_id")
    private Long quotationId;

    @Column(name = "quotation_number", length = 10)
    private String quotationNumber;

    @Column(name = "delivery_note_id")
    private Integer deliveryNoteId;

    @Column(name = "delivery_note_number", length = 10)
    private String deliveryNoteNumber;

    @Column(name = "assigned_squad_id")
    private Long assignedSquadId;

    @Column(name = "assigned_squad_number", length = 50)
    private Integer assignedSquadNumber;

    @Column(name = "assigned_user_id")
    private Long assignedUserId;

    @Column(name = "user_full_name", length = 100)
    private String userFullName;

    @Column(name = "invoice_id")
    private Long invoiceId;

    @Column(name = "invoice_number", length = 50)
    private String invoiceNumber;
}

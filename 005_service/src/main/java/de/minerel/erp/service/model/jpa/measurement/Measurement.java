/*
 * JPA entity that stores one measurement row in MEASUREMENT, with its own number fields,
 * enum-typed origin, state and view settings, free-text fields, date ranges, monetary totals, and
 * links to users, a quotation, an invoice, a release order, its current state and several child
 * collections. Each child collection and the release order is owned by the child side through its
 * measurement field and cascades every operation from here, while the invoice link cascades all
 * but removal. Equality is based on the sequence-generated id, so an entity counts as equal to
 * another only once it has been persisted.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementViewType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "Measurement")
@Table(name = "MEASUREMENT")
public class Measurement extends EntityBase {

    /**
     * With allocationSize 1 each insert takes the next value from MEASUREMENT_SEQ with no
     * in-memory block, and the id stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_SEQ")
    @SequenceGenerator(sequenceName = "MEASUREMENT_SEQ", allocationSize = 1, name = "MEASUREMENT_SEQ")
    private Long id;

    @Column(name = "reference_id", length = 50)
    private String referenceId;

    /**
     * Enums here and below are stored by constant name, so renaming a constant leaves existing
     * rows unreadable, and names must fit in 50 characters.
     */
    @Column(name = "origin", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementOrigin origin;

    @Column(name = "last_origin", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementOrigin lastOrigin;

    @Column(name = "cost_unit_ce_view_mode", length = 50)
    @Enumerated(EnumType.STRING)
    private ECostUnitCEViewMode costUnitCEViewMode;

    @Column(name = "measurement_number", length = 50)
    private String measurementNumber;

    @Column(name = "original_measurement_number", length = 50)
    private String originalMeasurementNumber;

    @Column(name = "sheet_number_value")
    private Long sheetNumberValue;

    /**
     * Eager and optional, so the assigned user is loaded with every measurement and may be null;
     * relations are excluded from toString so printing never walks into related entities or lazy
     * loads.
     */
    @ToString.Exclude
    @JoinColumn(name = "assigned_user_id")
    @ManyToOne(optional = true, fetch = FetchType.EAGER)
    private User assignedUser;

    /**
     * Lazy, so the quotation is only fetched when accessed inside an open persistence context.
     */
    @ToString.Exclude
    @JoinColumn(name = "quotation_id")
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    private Quotation quotation;

    @Column(name = "search_index_state", length = 50)
    @Enumerated(EnumType.STRING)
    private ESearchIndexState searchIndexState;

    @Column(name = "measurement_type", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementType measurementType;

    @Column(name = "measurement_view_type", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementViewType measurementViewType;

    /**
     * Free-text columns below all pass through NullStringConverter on the way to and from the
     * database.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 250)
    private String remarks;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks_internal", length = 250)
    private String remarksInternal;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "construction_site", length = 200)
    private String constructionSite;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "person_responsible_at_customer", length = 250)
    private String personResponsibleAtCustomer;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "customer_area", length = 50)
    private String customerArea;

    @Column(name = "project_execution_start_date")
    private LocalDate projectExecutionStartDate;

    @Column(name = "project_execution_end_date")
    private LocalDate projectExecutionEndDate;

    @Column(name = "accounting_month")
    private LocalDate accountingMonth;

    @Column(name = "accounting_month_planned")
    private LocalDate accountingMonthPlanned;

    /**
     * Still mapped although deprecated, so the column keeps being read and written.
     */
    @Deprecated
    @Column(name = "wage_overall")
    private BigDecimal wageOverall;

    @Column(name = "internal_wage_overall")
    private BigDecimal internalWageOverall;

    @Column(name = "squad_wage_overall")
    private BigDecimal squadWageOverall;

    @Column(name = "value_overall")
    private BigDecimal valueOverall;

    @Column(name = "company_wage_overall")
    private BigDecimal companyWageOverall;

    @Column(name = "mat_purchase_price_overall")
    private BigDecimal materialPurchasePriceOverall;

    @Column(name = "mat_selling_price_overall")
    private BigDecimal materialSellingPriceOverall;

    @Column(name = "es_purchase_price_overall")
    private BigDecimal externalServicePurchasePriceOverall;

    @Column(name = "es_selling_price_overall")
    private BigDecimal externalServiceSellingPriceOverall;


    @Convert(converter = NullStringConverter.class)
    @Column(name = "catch_all", length = 250)
    private String catchAll;

    /**
     * The field name differs from the column name: JPQL queries use addendumNumbers, native SQL
     * uses calculated_addendum_numbers.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "calculated_addendum_numbers", length = 1_000)
    private String addendumNumbers;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "import_errors", length = 2_000)
    private String importErrors;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "import_file_name", length = 250)
    private String importFileName;

    /**
     * The foreign key lives on ReleaseOrder via its measurement field, and cascade ALL means
     * persisting, merging or removing this measurement does the same to its release order.
     */
    @ToString.Exclude
    @OneToOne(fetch = FetchType.EAGER, mappedBy = "measurement", cascade = CascadeType.ALL)
    private ReleaseOrder releaseOrder;

    /**
     * Self-reference to the measurement this one was copied from; lazy, so the source is only
     * loaded on access.
     */
    @ToString.Exclude
    @JoinColumn(name = "copied_from_measurement_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Measurement copiedFromMeasurement;

    /**
     * The current state comes from this table's measurement_state_id column, separate from the
     * measurementStates set, which is filled from MeasurementState's own measurement link.
     */
    @ToString.Exclude
    @JoinColumn(name = "measurement_state_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private MeasurementState measurementState;

    @ToString.Exclude
    @JoinColumn(name = "created_by_user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private User createdByUser;

    /**
     * Removal is left out of the cascade, so deleting a measurement keeps the invoice, while
     * persist and merge still reach it.
     */
    @ToString.Exclude
    @JoinColumn(name = "invoice_id")
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private Invoice invoice;

    /**
     * Since the child side owns the link, each MeasurementPosition needs its measurement set to be
     * stored; without orphanRemoval, dropping an element from the list does not delete its row.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "measurement", cascade = CascadeType.ALL)
    private List<MeasurementPosition> measurementPositions;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "measurement", cascade = CascadeType.ALL)
    private Set<MeasurementTransposedRemark> measurementTransposedRemarks;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "measurement", cascade = CascadeType.ALL)
    private Set<InvoiceMeasurement> invoiceMeasurements;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "measurement", cascade = CascadeType.ALL)
    private Set<MeasurementState> measurementStates;

    /**
     * Hibernate.getClass unwraps proxies, so a lazy proxy and its loaded entity compare equal; the
     * other side's id is read through getId() because a proxy's fields are not filled, and two
     * unsaved instances with null ids are equal only when identical.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        Measurement that = (Measurement) o;
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    @Override
    public int hashCode() {
        // A hash fixed per class stays the same when the id is assigned on persist, so an entity
        // put in a HashSet before saving is still found afterwards, at the cost of every
        // measurement sharing one bucket.
        return getClass().hashCode();
    }

}

/*
 * Maps one row of STAGE_ORDER_NUMBER: an order number with remarks that belongs to one quotation.
 * @Data supplies accessors and a toString that skips the quotation, while equals and hashCode are
 * written here to go by id.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Type: Entity
 * Description: order number of a quotation stage entered in this application
 */
@NoArgsConstructor
@Data
@ToString(callSuper = true)
@Entity(name = "StageOrderNumber")
@Table(name = "STAGE_ORDER_NUMBER")
public class StageOrderNumber extends EntityBase {

    /**
     * One sequence call per insert, since allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "STAGE_ORDER_NUMBER_SEQ")
    @SequenceGenerator(
            sequenceName = "STAGE_ORDER_NUMBER_SEQ",
            allocationSize = 1,
            name = "STAGE_ORDER_NUMBER_SEQ"
    )
    private Long id;

    @Column(name = "order_number", length = 250)
    private String orderNumber;

    @Column(name = "remarks", length = 4000)
    private String remarks;

    /**
     * Lazy many-to-one on quotation_id; it is excluded from toString so that printing does not
     * load the quotation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "quotation_id")
    @ToString.Exclude
    private Quotation quotation;

    /**
     * Classes are compared after unproxying. Apart from the same object, only a saved instance
     * with a non-null id can equal another, and only one carrying that same id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            final StageOrderNumber that = (StageOrderNumber) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    /**
     * Hashes the unproxied class, so a proxy and its loaded entity hash alike, and the value does
     * not change when the id is assigned.
     */
    @Override
    public int hashCode() {
        return Hibernate.getClass(this).hashCode();
    }
}

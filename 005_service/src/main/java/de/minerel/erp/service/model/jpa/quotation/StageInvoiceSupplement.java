/*
 * Maps a row of STAGE_INVOICE_SUPPLEMENT: a named percent value that belongs to one Quotation
 * through quotation_id. Lombok's @Data supplies accessors, and equals and hashCode follow the same
 * id-based, proxy-aware pattern as QuotationPositionComplement.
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

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Type: Entity
 * Description: named percent supplement of a quotation stage
 */

@NoArgsConstructor
@Data
@ToString(callSuper = true)
@Entity(name = "StageInvoiceSupplement")
@Table(name = "STAGE_INVOICE_SUPPLEMENT")
public class StageInvoiceSupplement extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "STAGE_INVOICE_SUPPLEMENT_SEQ")
    @SequenceGenerator(
            sequenceName = "STAGE_INVOICE_SUPPLEMENT_SEQ",
            allocationSize = 1,
            name = "STAGE_INVOICE_SUPPLEMENT_SEQ"
    )
    private Long id;

    @Column(name = "name")
    protected String name;

    /**
     * BigDecimal keeps the percent exact in Java; no precision or scale is declared, so the
     * database column default decides what is stored.
     */
    @Column(name = "percent")
    protected BigDecimal percent;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "quotation_id")
    @ToString.Exclude
    private Quotation quotation;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // An instance with a null id equals only itself; otherwise two instances match when both
        // resolve to this class and their ids are equal.
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            StageInvoiceSupplement that = (StageInvoiceSupplement) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The class-based constant keeps the hash stable from before persist to after.
        return Hibernate.getClass(this).hashCode();
    }

}

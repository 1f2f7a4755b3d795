/*
 * JPA entity for one INVOICE_SUPPLEMENT row: a named supplement with a percent and a value, lazily
 * linked to its invoice. Ids come one at a time from INVOICE_SUPPLEMENT_SEQ, and equality follows
 * the id in the same way as InvoicePosition.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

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

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "InvoiceSupplement")
@Table(name = "INVOICE_SUPPLEMENT")
public class InvoiceSupplement extends EntityBase
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_SUPPLEMENT_SEQ")
    @SequenceGenerator(sequenceName = "INVOICE_SUPPLEMENT_SEQ", allocationSize = 1, name = "INVOICE_SUPPLEMENT_SEQ")
    private Long id;

    /**
     * Passed through NullStringConverter on write and read.
     */
    @Column(name = "name")
    @SuppressWarnings("RegExpRedundantEscape")
    @Convert(converter = NullStringConverter.class)
    private String name;

    @Column(name = "percent")
    private BigDecimal percent;

    @Column(name = "value")
    private BigDecimal value;

    /**
     * Optional is not set here, so the JPA default of true applies; toString skips this link so
     * printing a supplement does not load the invoice.
     */
    @ToString.Exclude
    @JoinColumn(name = "invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Invoice invoice;

    /**
     * Equal only for the same instance, or for the same unproxied class with the same non-null id;
     * a new supplement without an id equals nothing else.
     */
    @Override
    public boolean equals(final Object o)
    {
	if (this == o)
	{
	    return true;
	}
	if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o)))
	{
	    return false;
	}
	InvoiceSupplement that = (InvoiceSupplement) o;
	return ((null != this.id) && Objects.equals(this.id, that.getId()));
    }

    /**
     * Constant per class, so the hash survives id assignment on persist.
     */
    @Override
    public int hashCode()
    {
	return this.getClass().hashCode();
    }
}

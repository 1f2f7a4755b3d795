/*
 * JPA entity for one TAX_KEY row: a named tax key bound to an invoice type. It holds a VAT rate,
 * account and counter account columns, two retention account columns and two Boolean flags. Lombok
 * supplies the accessors and a toString that includes the EntityBase part. Identity rests on the
 * id drawn from TAX_KEY_SEQ, compared the same way as the invoice entities.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@SuppressWarnings("UnknownLanguage")
@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "TaxKey")
@Table(name = "TAX_KEY")
public class TaxKey extends EntityBase
{
    /**
     * Ids come one per insert from TAX_KEY_SEQ, because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "TAX_KEY_SEQ")
    @SequenceGenerator(sequenceName = "TAX_KEY_SEQ", allocationSize = 1, name = "TAX_KEY_SEQ")
    @Access(value = AccessType.PROPERTY)
    private Long id;

    /**
     * Passed through NullStringConverter on write and read; at most 50 characters.
     */
    @SuppressWarnings({"SpellCheckingInspection", "RegExpRedundantEscape", "LanguageDetectionInspection"})
    @Convert(converter = NullStringConverter.class)
    @Column(name = "name", length = 50)
    private String name;

    /**
     * Stored as the enum constant's name, so renaming an EInvoiceType constant breaks existing tax
     * keys.
     */
    @Enumerated(value = EnumType.STRING)
    @Column(name = "invoice_type", length = 50)
    private EInvoiceType invoiceType;

    /**
     * Free text of up to 50 characters; unlike name, it is not passed through NullStringConverter.
     */
    @Column(name = "tax_key", length = 50)
    private String taxKey;

    /**
     * No precision or scale is declared, so the stored rate's digits depend on the schema.
     */
    @Column(name = "vat")
    private BigDecimal vat;

    @Column(name = "account", length = 50)
    private String account;

    @Column(name = "counter_account", length = 50)
    private String counterAccount;

    @Column(name = "warranty_sec_ret_account", length = 50)
    private String warrantySecurityRetentionAccount;

    @Column(name = "fulfillment_sec_ret_account", length = 50)
    private String fulfillmentSecurityRetentionAccount;

    /**
     * Boolean wrapper: null is possible beside true and false, so unboxing needs a null check.
     */
    @Column(name = "flag_subcontractor_ext_service")
    private Boolean flagSubContractorAsExternalServiceAccounting;

    @Column(name = "flag_company_group")
    private Boolean flagCompanyGroup;

    /**
     * Equal for the same instance, or for the same unproxied class with matching non-null ids; the
     * id of the other side is read through getId() so proxies compare correctly.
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
	TaxKey invoice = (TaxKey) o;
	return ((null != this.id) && Objects.equals(this.id, invoice.getId()));
    }

    /**
     * Constant per class, so hashing does not depend on whether the id has been assigned yet.
     */
    @Override
    public int hashCode()
    {
	return this.getClass().hashCode();
    }
}

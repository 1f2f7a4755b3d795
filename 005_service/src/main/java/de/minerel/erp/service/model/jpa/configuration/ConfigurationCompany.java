/*
 * Maps the CONFIGURATION_COMPANY table as a JPA entity that holds one company's two name lines,
 * postal address, contact and electronic-invoice channels, VAT id, three bank IBAN/BIC pairs and
 * five footer columns. Every text column passes through NullStringConverter. The only non-text
 * value is the nullable flagDefault. Identity rests on the sequence-generated id: equals compares
 * it through getId, and hashCode depends only on the class, so the hash does not change when the
 * id is assigned.
 */
package de.minerel.erp.service.model.jpa.configuration;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * The {@link ConfigurationCompany} entity class represents a configured company.
 */
@Entity ( name = "ConfigurationCompany" )
@Table ( name = "CONFIGURATION_COMPANY" )
@Setter
@Getter
@ToString ( callSuper = true )
@SuppressWarnings ( "unused" )
public class ConfigurationCompany extends EntityBase
{

    // Ids come from INVOICE_COMPANY_SEQ, one value per insert because allocationSize is 1.
    // Property access makes the provider read and write the id through the Lombok-generated getId
    // and setId. The other attributes keep the field access that the @Id placement on a field
    // selects.
    @Id
    @GeneratedValue ( strategy = GenerationType.SEQUENCE, generator = "INVOICE_COMPANY_SEQ" )
    @SequenceGenerator ( name = "INVOICE_COMPANY_SEQ", sequenceName = "INVOICE_COMPANY_SEQ", allocationSize = 1 )
    @Access ( AccessType.PROPERTY )
    private Long id;

    // Each @Convert routes its column through NullStringConverter on both read and write. The
    // length values shape only the column mapping and are not checked anywhere in this class.
    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_name_1", length = 50 )
    private String companyName1;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_name_2", length = 50 )
    private String companyName2;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_street", length = 50 )
    private String companyStreet;

    // The street number has its own 10-character column, separate from the 50-character street, so
    // the two are stored and set independently.
    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_street_no", length = 10 )
    private String companyStreetNo;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_city", length = 30 )
    private String companyCity;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_zip_code", length = 5 )
    private String companyZipCode;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_email", length = 250 )
    private String companyEmail;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_phone", length = 250 )
    private String companyPhone;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_contact_name", length = 250 )
    private String companyContactName;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "electronic_invoice_phone", length = 250 )
    private String electronicInvoicePhone;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "electronic_invoice_email", length = 250 )
    private String electronicInvoiceEmail;

    // A Boolean rather than a boolean, so a NULL column maps to null and callers must handle three
    // states, not two.
    @Column ( name = "flag_default" )
    private Boolean flagDefault;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_vat_id", length = 250 )
    private String companyVatId;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_name", length = 250 )
    private String companyBankName;

    // The bank details come in numbered pairs 1 to 3. Each IBAN and BIC is a separate nullable
    // string, so any one pair may be partly filled or empty.
    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_1_iban", length = 250 )
    private String companyBank1IBAN;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_1_bic", length = 250 )
    private String companyBank1Bic;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_2_iban", length = 250 )
    private String companyBank2IBAN;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_2_bic", length = 250 )
    private String companyBank2Bic;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_3_iban", length = 250 )
    private String companyBank3IBAN;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "company_bank_3_bic", length = 250 )
    private String companyBank3Bic;

    // The five footer columns are plain independent strings; nothing in this class orders, joins
    // or validates them.
    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "footer_column_1", length = 250 )
    private String footerColumn1;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "footer_column_2", length = 250 )
    private String footerColumn2;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "footer_column_3", length = 250 )
    private String footerColumn3;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "footer_column_4", length = 250 )
    private String footerColumn4;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "footer_column_5", length = 250 )
    private String footerColumn5;

    @Override
    public boolean equals ( final Object o )
    {

        if ( this == o )
        {
            return true;
        }
        // Hibernate.getClass unwraps a proxy to its entity class, so a lazy reference and a loaded
        // instance of the same row are treated as the same type.
        if ( o == null || Hibernate.getClass ( this ) != Hibernate.getClass ( o ) )
        {
            return false;
        }
        final ConfigurationCompany entity = (ConfigurationCompany) o;
        // getId is used on both sides so that a proxy answers through its getter. An instance with
        // a null id equals only itself, so two unsaved companies are never equal.
        return this.getId () != null &&
               Objects.equals ( this.getId (), entity.getId () );

    }

    @Override
    public int hashCode ()
    {

        // A constant per-class hash keeps a persisted entity in the same hash bucket before and
        // after its id is generated. This relies on equals, not the hash, to tell instances apart.
        return this.getClass ()
                   .hashCode ();

    }

}

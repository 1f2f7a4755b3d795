/*
 * Builds a ZUGFeRD/XRechnung e-invoice from an ERP invoice and the company configuration, using
 * the Mustang library. createInvoice assembles the Mustang invoice model: the seller comes from
 * the company settings and bank accounts, and the buyer from the invoice address fields. It also
 * adds the sorted positions, the addendum charges, the free-text notes and the embedded
 * attachments. inject loads a PDF and writes a copy with that invoice data embedded, while xml
 * returns only the XML under the XRechnung profile. The unit mapping from config is the only
 * instance state, read when each position is converted.
 */
package de.minerel.erp.service.service.service.pdf;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.ZugferdConfig;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.user.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.FileAttachment;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.TradeParty;
import org.mustangproject.XMLTools;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA1;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service. Both public methods rebuild the Mustang invoice from scratch on every
 * call, so nothing carries over between invoices.
 */
@Service
@Log4j2
public class ZugferdService {

    /**
     * Supplies the unit mapping that item() applies to every position's unit; it is set once by
     * the constructor.
     */
    private final ZugferdConfig config;
    /**
     * Passed to the exporter's setZUGFeRDVersion in inject; xml does not use it.
     */
    public static final int     ZUGFERD_VERSION = 2;

    //@formatter:off
    public boolean inject(
            @NonNull final InputStream           inputStream,
            @NonNull final OutputStream          outputStream,
            @NonNull final ConfigurationCompany  configurationCompany,
            @NonNull final Invoice               invoice
                         ) throws SQLException
    //@formatter:on
    {
        // The creator written into the exported PDF falls back to "n/a" when nobody is recorded as
        // having accounted the invoice.
        final User accountedByUser = invoice.getAccountedByUser();
        final String creator = ( null != accountedByUser )
                ? accountedByUser.getFullName()
                : "n/a";

        // Built before the try block, so an SQLException from reading attachment blobs propagates
        // to the caller instead of being turned into a false result.
        final org.mustangproject.Invoice zugferdInvoice = createInvoice( configurationCompany, invoice );

        // try-with-resources closes the exporter on success and on failure. ignorePDFAErrors lets
        // load accept an input PDF that fails the library's PDF/A checks.
        try ( final ZUGFeRDExporterFromA3 exporter = new ZUGFeRDExporterFromA1()
                    .setProducer( "AppQ" )
                    .setCreator( creator )
                    .setZUGFeRDVersion( ZUGFERD_VERSION )
                    .ignorePDFAErrors()
                    .load( inputStream ) ) {

            // The invoice must be attached before export, which writes the PDF with the generated
            // XML embedded.
            exporter.setTransaction( zugferdInvoice );

            exporter.export( outputStream );

            return true;

        }
        catch( final Exception e ) {
            // Every failure inside the try block, from loading the PDF through exporting, is
            // logged with its stack trace and reported as false rather than thrown.
            log.error( "Error inject Zugferd Invoice: {}", e.getMessage(), e );
            return false;
        }
    }

    //@formatter:off
    @Nonnull
    public byte[] xml( @NonNull final ConfigurationCompany configurationCompany,
                       @NonNull final Invoice invoice
                     ) throws SQLException
    //@formatter:on
    {
        final org.mustangproject.Invoice zugferdInvoice = createInvoice( configurationCompany, invoice );

        // The pull provider only generates XML. The profile must be set before generateXML, and
        // getXML returns what that call produced.
        final ZUGFeRD2PullProvider zf2p = new ZUGFeRD2PullProvider();
        zf2p.setProfile( Profiles.getByName( "XRechnung" ) );
        zf2p.generateXML( zugferdInvoice );

        return zf2p.getXML();
    }

    //@formatter:off
    @Nonnull
    private org.mustangproject.Invoice createInvoice(
            @NonNull final ConfigurationCompany configurationCompany,
            @NonNull final Invoice              invoice
            ) throws SQLException
    //@formatter:on
    {
        // trimToEmpty maps null to "", so the reference and number are never null in the exported
        // document.
        final String financeRoutingReferenceId  = StringUtils.trimToEmpty( invoice.getFinanceRoutingReferenceId() );
        final String invoiceNumber              = StringUtils.trimToEmpty( invoice.getInvoiceNumber() );
        // A missing invoice date is replaced by today. The due date adds the payment term in days,
        // defaulting to 30: an invoice dated the 1st with 14 days is due on the 15th.
        final LocalDate invoiceDateLD           = MoreObjects.firstNonNull( invoice.getInvoiceDate(), DateTimeHelper.today() );
        final LocalDate dueDateLD               = invoiceDateLD.plusDays( MoreObjects.firstNonNull( invoice.getFinanceTimeForPayment(), 30 ) );
        final String orderNumber                = invoice.getOrderNumber();
        final LocalDate projectExecutionStartDate = invoice.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDate   = invoice.getProjectExecutionEndDate();

        // Each LocalDate becomes midnight UTC of that day, via date().
        final Date invoiceDate      = date( invoiceDateLD );
        final Date dueDate          = date( dueDateLD );
        // date() rejects null through its Lombok check, so a missing project execution start or
        // end date is passed on as null and leaves that end of the delivery period open.
        final Date periodStartDate  = ( null != projectExecutionStartDate ) ? date( projectExecutionStartDate ) : null;
        final Date periodEndDate    = ( null != projectExecutionEndDate ) ? date( projectExecutionEndDate ) : null;

        // The seller comes mostly from company configuration, with the contact person taken from
        // the invoice; the buyer comes only from the invoice's own address and e-invoice contact
        // fields.
        final TradeParty sender     = sender( configurationCompany, invoice );
        final TradeParty recipient  = recipient( invoice );

        final Iterable<Item> positions = positions( invoice );

        // The delivery date is set to the issue date. The order number is used both as the buyer
        // order reference here and, further down, in a note.
        final org.mustangproject.Invoice zugferd = new org.mustangproject.Invoice()
                .setDueDate( dueDate )
                .setIssueDate( invoiceDate )
                .setDeliveryDate( invoiceDate )
                .setSender( sender )
                .setRecipient( recipient )
                .setDetailedDeliveryPeriod( periodStartDate, periodEndDate )
                .setBuyerOrderReferencedDocumentID( orderNumber )
                .setReferenceNumber( financeRoutingReferenceId )
                .setNumber( invoiceNumber )
        ;

        // Items are added in the order produced by positions(), which sorts them by position
        // number.
        positions.forEach( zugferd::addItem );

        // A null discount set is treated as empty, so the invoice then carries no document-level
        // charges.
        final Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts = MoreObjects.firstNonNull( invoice.getInvoiceAddendumDiscounts(), ImmutableSet.of() );
        for( final InvoiceAddendumDiscount invoiceAddendumDiscount : invoiceAddendumDiscounts )
        {
            final Long       addendumNumber = invoiceAddendumDiscount.getAddendumNumber();
            final BigDecimal percent        = invoiceAddendumDiscount.getPercent();
            // A negative percent is labelled "Nachlass"; zero or positive is labelled "Zuschlag".
            // For example, -5 on addendum 0 gives the reason "Nachlass aus Auftrag".
            final String percentName = ( BigDecimal.ZERO.compareTo( percent ) > 0 ) ? "Nachlass" : "Zuschlag";
            // Only addendum number 0 counts as the main order. Any other number, including null,
            // is labelled "Nachtrag".
            final String addendumName = Objects.equals(addendumNumber, 0L) ? "Auftrag" : "Nachtrag";

            // Each discount becomes a percentage charge with standard-rate category "S". It is
            // taxed at the invoice VAT as returned by getVatPercent, without the zero default that
            // positions() applies.
            final Charge additionCommission = new Charge()
                    .setPercent( invoiceAddendumDiscount.getPercent() )
                    .setTaxPercent( invoice.getVatPercent() )
                    .setCategoryCode( "S" )
                    .setReason( "%s aus %s".formatted( percentName, addendumName ) )
            ;
            zugferd.addCharge( additionCommission );
        }

        final String orderDescription = invoice.getOrderDescription();
        // String.formatted writes a null description, site or order number as the text "null", so
        // these three notes are always added.
        zugferd.addNote( "Auftragsbezeichnung: %s".formatted( orderDescription ) );

        final String constructionSite = invoice.getConstructionSite();
        zugferd.addNote( "Bauvorhaben: %s".formatted( constructionSite ) );

        zugferd.addNote( "Bestellnummer: %s".formatted( orderNumber ) );

        // Each attachment with stored data is embedded in the XML. An attachment is skipped when
        // its blob is null or has length zero.
        final Set<InvoiceAttachment> invoiceAttachments = invoice.getInvoiceAttachments();
        for( final InvoiceAttachment invoiceAttachment : invoiceAttachments )
        {
            final Long id = invoiceAttachment.getId();
            // The name is XML-escaped and prefixed with the attachment id, so two attachments with
            // the same name still get distinct file names: id 42 and "plan.pdf" give
            // "42-plan.pdf".
            final String fileName = XMLTools.encodeXML( invoiceAttachment.getName() );
            final String uniqueFileName = "%s-%s".formatted( id, fileName );
            final FileStore fileStore = invoiceAttachment.getFileStore();
            final String mimeType = fileStore.getUploadContentType();
            final Blob data = fileStore.getData();
            if( null != data ) {
                final int length = ( int ) data.length();
                if( length > 0 ) {
                    // JDBC Blob positions start at 1, so this reads the whole blob.
                    final byte[] bytes = data.getBytes( 1, length );
                    zugferd.embedFileInXML( new FileAttachment( uniqueFileName, mimeType, uniqueFileName, bytes ) );
                }
            }
        }

        return zugferd;
    }

    //@formatter:off
    @Nonnull
    private static TradeParty recipient(@NonNull final Invoice invoice
                                       )
    //@formatter:on
    {
        // Every address and contact field is trimmed, and null becomes "", so the TradeParty never
        // receives null strings from these fields.
        final String invoiceName                                    = StringUtils.trimToEmpty( invoice.getInvoiceName() );
        final String invoiceStreet                                  = StringUtils.trimToEmpty( invoice.getInvoiceStreet() );
        final String invoiceStreetNo                                = StringUtils.trimToEmpty( invoice.getInvoiceStreetNo() );
        final String  invoiceZip                                    = StringUtils.trimToEmpty( invoice.getInvoiceZip() );
        final String invoiceCity                                    = StringUtils.trimToEmpty( invoice.getInvoiceCity() );
        final String electronicInvoiceEmail                         = StringUtils.trimToEmpty( invoice.getElectronicInvoiceEmail() );
        final String electronicInvoiceContactPersonEmail            = StringUtils.trimToEmpty( invoice.getElectronicInvoiceContactPersonEmail() );
        final String electronicInvoiceContactPersonPhone            = StringUtils.trimToEmpty( invoice.getElectronicInvoiceContactPersonPhone() );
        final String electronicInvoiceContactPersonFirstName        = StringUtils.trimToEmpty( invoice.getElectronicInvoiceContactPersonFirstName() );
        final String electronicInvoiceContactPersonLastName         = StringUtils.trimToEmpty( invoice.getElectronicInvoiceContactPersonLastName() );
        // The names are joined with a space and then trimmed, so a missing first or last name
        // leaves no stray space. If both are missing, the result is "".
        final String electronicInvoiceContactPersonFullName         = StringUtils.trimToEmpty( String.format( "%s %s", electronicInvoiceContactPersonFirstName, electronicInvoiceContactPersonLastName ) );

        final String street = StringUtils.trimToEmpty( String.format( "%s %s", invoiceStreet, invoiceStreetNo ) );

        // The country is fixed to Germany's ISO code "DE" whatever the address says.
        final TradeParty tradeParty = new TradeParty( invoiceName, street, invoiceZip, invoiceCity, Locale.GERMANY.getCountry() )
                .setContact( new Contact( electronicInvoiceContactPersonFullName, electronicInvoiceContactPersonPhone, electronicInvoiceContactPersonEmail ) )
                .setEmail( electronicInvoiceEmail )
                ;

        return tradeParty;
    }

    //@formatter:off
    @Nonnull
    private static TradeParty sender(@NonNull final ConfigurationCompany configurationCompany,
                                     @NonNull final Invoice              invoice
                                    )
    //@formatter:on
    {
        final String customerName1 = StringUtils.trimToEmpty( configurationCompany.getCompanyName1() );
        final String customerName2 = StringUtils.trimToEmpty( configurationCompany.getCompanyName2() );
        final String customerStreet = StringUtils.trimToEmpty( configurationCompany.getCompanyStreet() );
        final String customerStreetNo = StringUtils.trimToEmpty( configurationCompany.getCompanyStreetNo() );
        final String city = StringUtils.trimToEmpty( configurationCompany.getCompanyCity() );
        final String zipCode = StringUtils.trimToEmpty( configurationCompany.getCompanyZipCode() );
        // The same VAT id is registered both as the VAT id and as the tax id of the seller.
        final String vatId  = StringUtils.trimToEmpty( configurationCompany.getCompanyVatId() );

        final String invoicePhone = StringUtils.trimToEmpty( configurationCompany.getElectronicInvoicePhone() );

        final User primaryResponsibleUser = invoice.getPrimaryResponsibleUser();
        // The seller contact is the invoice's primary responsible user, or "n/a" if none is set.
        // Phone and email come from the company's e-invoice settings.
        final String contactName = ( null != primaryResponsibleUser )
                ? primaryResponsibleUser.getFullName()
                : "n/a";

        final String electronicInvoiceEmail = StringUtils.trimToEmpty( configurationCompany.getElectronicInvoiceEmail() );

        final String name = StringUtils.trimToEmpty( String.format( "%s %s", customerName1, customerName2 ) );
        final String street = StringUtils.trimToEmpty( String.format( "%s %s", customerStreet, customerStreetNo ) );
        // Up to three accounts, in bank 1, 2, 3 order; see bankDetails.
        final Iterable<BankDetails> bankDetails = bankDetails( configurationCompany );

        final TradeParty tradeParty = new TradeParty( name, street, zipCode, city, Locale.GERMANY.getCountry() )
                .addVATID( vatId )
                .addTaxID( vatId )
                .setContact( new Contact( contactName, invoicePhone, electronicInvoiceEmail ) )
                .setEmail( electronicInvoiceEmail )
                ;

        bankDetails.forEach( tradeParty::addBankDetails );

        return tradeParty;
    }

    @Nonnull
    private static Iterable<BankDetails> bankDetails(@NonNull final ConfigurationCompany configurationCompany
                                                    )
    {
        // All three slots share the single company bank name. Each slot is added only when both
        // its BIC and its IBAN are filled in, so the list may be empty.
        final ImmutableList.Builder<BankDetails> bankDetailsBuilder = ImmutableList.builder();

        bankDetail( StringUtils.trimToEmpty( configurationCompany.getCompanyBankName() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank1Bic() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank1IBAN() )
                  )
                .ifPresent( bankDetailsBuilder::add );

        bankDetail( StringUtils.trimToEmpty( configurationCompany.getCompanyBankName() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank2Bic() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank2IBAN() )
                  )
                .ifPresent( bankDetailsBuilder::add );

        bankDetail( StringUtils.trimToEmpty( configurationCompany.getCompanyBankName() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank3Bic() ),
                    StringUtils.trimToEmpty( configurationCompany.getCompanyBank3IBAN() )
                  )
                .ifPresent( bankDetailsBuilder::add );

        return bankDetailsBuilder.build();
    }

    @Nonnull
    private static Optional<BankDetails> bankDetail(@NonNull final String name,
                                                    @NonNull final String bic,
                                                    @NonNull final String iban
                                                   )
    {
        // A blank BIC or IBAN drops the whole account; whitespace-only values count as blank.
        if( StringUtils.isNotBlank( bic ) && StringUtils.isNotBlank( iban ) ) {
            return Optional.of( new BankDetails( iban, bic ).setAccountName( name ) );
        }
        return Optional.empty();
    }

    //@formatter:off
    @Nonnull
    private Iterable<Item> positions(@NonNull final Invoice invoice
                                    )
    //@formatter:on
    {
        // A missing VAT percent becomes zero. Every item gets the same invoice-wide VAT rate.
        final BigDecimal financeVAT = MoreObjects.firstNonNull( invoice.getVatPercent(), BigDecimal.ZERO );
        final Set<InvoicePosition> invoicePositions = MoreObjects.firstNonNull( invoice.getInvoicePositions(), ImmutableSet.of() );
        return invoicePositions
                .stream()
                .sorted( ( l, r ) -> {
                    final String left  = StringUtils.trimToEmpty( l.getPositionNumber() );
                    final String right = StringUtils.trimToEmpty( r.getPositionNumber() );
                    return StringUtils.compareIgnoreCase( left, right );
                } )
                .map( item -> item( financeVAT, item ) )
                .collect( ImmutableList.toImmutableList() );
    }

    @Nonnull
    private Item item(@NonNull final BigDecimal          vat,
                      @NonNull final InvoicePosition invoicePosition
                     )
    {
        // A missing quantity or unit price becomes zero, which yields a zero-value line instead of
        // an exception.
        final BigDecimal amount = MoreObjects.firstNonNull( invoicePosition.getAmount(), BigDecimal.ZERO );
        final BigDecimal pricePerUnit   = MoreObjects.firstNonNull( invoicePosition.getPricePerUnit(), BigDecimal.ZERO );

        final BigDecimal priceAggregated = MoreObjects.firstNonNull( invoicePosition.getPriceAggregated(), BigDecimal.ZERO );

        final String positionNumber     = StringUtils.trimToEmpty( invoicePosition.getPositionNumber() );
        final String shortText          = StringUtils.trimToEmpty( invoicePosition.getShortText() );

        // The source of the unit depends on the position type: a measurement position uses the
        // linked measurement's unit, and a custom position uses its own. Unknown or other types,
        // or a missing measurement, give "".
        final EInvoicePositionType invoicePositionType      = MoreObjects.firstNonNull( invoicePosition.getInvoicePositionType(), EInvoicePositionType.UNKNOWN );
        final String unitOriginal;
        if( invoicePositionType == EInvoicePositionType.MEASUREMENT_POSITION ) {
            final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();
            unitOriginal = ( null != measurementPosition ) ? StringUtils.trimToEmpty( measurementPosition.getUnit() ) : "";
        }
        else if( invoicePositionType == EInvoicePositionType.CUSTOM ) {
            unitOriginal = StringUtils.trimToEmpty( invoicePosition.getUnit() );
        }
        else {
            unitOriginal = "";
        }
        // Units found in the configured mapping are replaced by their mapped code. Any other unit,
        // including "", is passed through unchanged.
        final String unit      = config.getUnitMapping().getOrDefault(unitOriginal, unitOriginal);
        final Product product = new Product( positionNumber, shortText, unit, vat );
        // The price is per unit and the amount is the quantity; the line total is left to the
        // Mustang library.
        final Item item = new Item( product, pricePerUnit, amount );

        return item;
    }

    // start of the given day in UTC
    @Nonnull
    private static Date date( @NonNull final LocalDate referenceDate ) {
        // For example, a LocalDate of the 5th becomes the Date for 00:00 UTC on the 5th, whatever
        // the server time zone is.
        return Date.from( referenceDate.atStartOfDay().toInstant( ZoneOffset.UTC ) );
    }

    @Autowired
    public ZugferdService( final ZugferdConfig config ) {
        // Constructor injection sets the final config field that item() reads.
        this.config = config;
    }

}

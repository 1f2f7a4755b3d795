/*
 * Holds one invoice document and the booking data that describes it as an immutable value. Callers
 * build it through the static of factory, which passes every argument straight to the private
 * constructor, and that constructor assigns the fields one by one. Lombok supplies the getters,
 * equality, hash code and string form. Every argument except the raw document bytes carries
 * Lombok's @NonNull, so a null in any of them throws a NullPointerException before the object
 * exists, while the byte buffer may be null.
 */
package de.minerel.erp.service.model.internal.dms;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@ToString
@EqualsAndHashCode
public class InvoiceDMSBucket {

    /**
     * Rechnungs Typ, Eingangs- oder Ausgangsrechnung
     */
    @NonNull
    EInvoiceType invoiceType;

    /**
     * (original) Dateiname des Rechnungsdokuments
     */
    @NonNull
    String originalFileName;

    /**
     * Datenbereich vom Typ Byte[]
     */
    @ToString.Exclude
    byte[] buffer;

    /**
     * Rechnungsadresse Name 1
     */
    @NonNull
    String invoiceName1;

    /**
     * Rechnungsadresse Suffix
     */
    @NonNull
    String invoiceAddressSuffix;

    /**
     * Debitorenkontonummer
     */
    @NonNull
    String debtorAccountNumber;

    /**
     * Rechnungsnummer
     */
    @NonNull
    String invoiceNumber;

    /**
     * STATUS der Rechnung
     */
    @NonNull
    EInvoiceState invoiceState;

    /**
     * Rechnungsdatum
     */
    @NonNull
    LocalDate invoiceDate;

    /**
     * Gesamtwert Netto (ohne MwSt)
     */
    @NonNull
    BigDecimal totalValueNet;

    /**
     * MwST Wert (incl. %)
     */
    @NonNull
    BigDecimal vatValue;

    /**
     * Gesaamtwert Brutto (inkl MwSt) für den vorgegebenen Steuersatz
     */
    @NonNull
    BigDecimal totalValueGross;

    /**
     * Kostenstelle
     */
    @NonNull
    String costCenter;

    /**
     * Kostenträger (optional)
     */
    @NonNull
    String costUnit;

    /**
     * Auftragsnummer
     */
    @NonNull
    String orderNumber;

    /**
     * Eine Liste von Aufmassnummern, auf welches sich die Rechnung bezieht
     */
    @NonNull
    Iterable<String> measurementNumbers;

    /**
     * Auftragsnummer Hauptauftrag (optional)
     * Bedeutung:
     * <br>
     * Bei der Buchung auf einen Teilauftrag wird hier die Auftragsnummer des Hauptauftrag eingetragen.
     */
    @NonNull
    String orderNumberHA;

    /**
     * Auftrag Bezeichnung (optional)
     */
    @NonNull
    String orderDescription;

    private InvoiceDMSBucket(@NonNull final EInvoiceType invoiceType,
                             @NonNull final String originalFileName,
                             final byte[] buffer,
                             @NonNull final String invoiceName1,
                             @NonNull final String invoiceAddressSuffix,
                             @NonNull final String debtorAccountNumber,
                             @NonNull final String invoiceNumber,
                             @NonNull final EInvoiceState invoiceState,
                             @NonNull final LocalDate invoiceDate,
                             @NonNull final BigDecimal totalValueNet,
                             @NonNull final BigDecimal vatValue,
                             @NonNull final BigDecimal totalValueGross,
                             @NonNull final String costCenter,
                             @NonNull final String costUnit,
                             @NonNull final String orderNumber,
                             @NonNull final Iterable<String> measurementNumbers,
                             @NonNull final String orderNumberHA,
                             @NonNull final String orderDescription
    ) {
        // References are stored as given. The byte array and the measurement-number Iterable are
        // not copied, so later changes the caller makes to those objects show through the getters
        // and in equals and hashCode.
        this.invoiceType = invoiceType;
        this.originalFileName = originalFileName;
        this.buffer = buffer;
        this.invoiceName1 = invoiceName1;
        this.invoiceAddressSuffix = invoiceAddressSuffix;
        this.debtorAccountNumber = debtorAccountNumber;
        this.invoiceNumber = invoiceNumber;
        this.invoiceState = invoiceState;
        this.invoiceDate = invoiceDate;
        this.totalValueNet = totalValueNet;
        this.vatValue = vatValue;
        this.totalValueGross = totalValueGross;
        this.costCenter = costCenter;
        this.costUnit = costUnit;
        this.orderNumber = orderNumber;
        this.measurementNumbers = measurementNumbers;
        this.orderNumberHA = orderNumberHA;
        this.orderDescription = orderDescription;
    }

    static public
    InvoiceDMSBucket of(@NonNull final EInvoiceType invoiceType,
                        @NonNull final String originalFileName,
                        final byte[] buffer,
                        @NonNull final String invoiceName1,
                        @NonNull final String invoiceAddressSuffix,
                        @NonNull final String debtorAccountNumber,
                        @NonNull final String invoiceNumber,
                        @NonNull final EInvoiceState invoiceState,
                        @NonNull final LocalDate invoiceDate,
                        @NonNull final BigDecimal totalValueNet,
                        @NonNull final BigDecimal vatValue,
                        @NonNull final BigDecimal totalValueGross,
                        @NonNull final String costCenter,
                        @NonNull final String costUnit,
                        @NonNull final String orderNumber,
                        @NonNull final Iterable<String> measurementNumbers,
                        @NonNull final String orderNumberHA,
                        @NonNull final String orderDescription
    ) {
        // Arguments pass by position, and ten of them are Strings and three are BigDecimals, so
        // swapping two of the same type still compiles. For example, exchanging totalValueNet and
        // vatValue would store the VAT amount as the net value.
        return new InvoiceDMSBucket(
                invoiceType,
                originalFileName,
                buffer,
                invoiceName1,
                invoiceAddressSuffix,
                debtorAccountNumber,
                invoiceNumber,
                invoiceState,
                invoiceDate,
                totalValueNet,
                vatValue,
                totalValueGross,
                costCenter,
                costUnit,
                orderNumber,
                measurementNumbers,
                orderNumberHA,
                orderDescription
        );
    }

}

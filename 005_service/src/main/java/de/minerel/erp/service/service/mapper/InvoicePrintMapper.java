/*
 * Builds the print model for an invoice. invoicePrintInfo copies header, payment, people, address
 * and total fields from the primary invoice into a new InvoicePrintInfo, trimming strings to empty
 * and replacing some nulls with zero or UNKNOWN. It also turns the primary invoice, the bucket's
 * cumulative invoices and the closed invoices into InvoiceMetaData summaries. Positions of the
 * primary and cumulative invoices go through printGroupsGrouped, which buckets them by addendum
 * number and sums each bucket. Each bucket's positions then go to printRows, which builds one row
 * per position with printRow and merges rows that share a position number and unit price. The
 * class keeps only a static logger, so its methods share no state and need no call order.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.invoice.CumulativePrintBucket;
import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceAddendumDiscountMetaData;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceMetaData;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintRow;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintInfo;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceSupplementMetaData;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that keeps no per-call state; each method builds its result only from its
 * arguments.
 */
@Service
public class InvoicePrintMapper {

  private static final Logger log = LogManager.getLogger(InvoicePrintMapper.class);

  /**
   * This method maps the passed parameters to the print info.
   * <p/>
   * TODO Fulfillment Security Retention / Gewährleistungseinbehalt in Percent + Value berücksichtigen!
   * TODO Anmerkung Rechnung zusammenrechnen, wenn es die Rechnung nur einmal ist, dann Info verwenden.
   * TODO Secondary Invoices Number (kumulative Zahl)
   * TODO Row Grouping, None / Simple / Full => Simple sind alle mit Menge
   * TODO Option Artikelbezeichnung und Artikelmenge ausblenden
   *
   * @param sender                             The sender company, thus, us.
   * @param primaryInvoice                     The primary invoice, (diese Rechnung)
   * @param cumulativePrintBucket              Cumulative invoices bucket, (weitere Rechnungen in die Summe)
   * @param optionPrint13bParagraph            Flag if the 13b paragraph should be printed.
   * @param optionMeasurementPrint             Flag if the measurement # should be printed.
   * @param optionAttachments                  Attachments for the invoice print.
   * @param optionAdditionalAttachments        Additional Attachments for the invoice print.
   * @param footerText                         Footer Text for the invoice print.
   * @param optionsPrintCumulativeMeasurements Flag if the cumulative measurements should be printed.
   * @param optionIgnoreAddendum               Flag if the addendum should be ignored when grouping positions.
   * @return Prepared object for printing.
   */
  @Nonnull
  public InvoicePrintInfo invoicePrintInfo(
      @NonNull final ConfigurationCompany sender,
      @NonNull final Invoice primaryInvoice,
      @NonNull final CumulativePrintBucket cumulativePrintBucket,
      final boolean optionPrint13bParagraph,
      final boolean optionPrintSubcontractorParagraph,
      final boolean optionPrintStromnetzParagraph,
      final boolean optionMeasurementPrint,
      @NonNull final String optionAttachments,
      @NonNull final String optionAdditionalAttachments,
      @NonNull final String footerText,
      final boolean optionsPrintCumulativeMeasurements,
      final boolean optionIgnoreAddendum
  ) {
    // The bucket supplies both the cumulative-print flag and the further invoices. Those invoices
    // feed the secondary metadata and the position groups below whether or not the flag is set.
    final boolean optionCumulativePrint = cumulativePrintBucket.isOptionCumulativePrint();
    final Iterable<Invoice> cumulativeInvoices = cumulativePrintBucket.getCumulativeInvoices();

    // Mutable result, filled by the setters below and returned at the end.
    final InvoicePrintInfo printInfo = new InvoicePrintInfo();

    // Currency Harcoded!
    printInfo.setCurrency(Currency.getInstance(Locale.GERMANY));

    // A null retention flag prints as false.
    printInfo.setFlagSecurityRetention(MoreObjects.firstNonNull(primaryInvoice.getFlagSecurityRetention(), false));

    // Print Flags
    printInfo.setOptionPrint13bParagraph(optionPrint13bParagraph);
    printInfo.setOptionPrintSubcontractorParagraph(optionPrintSubcontractorParagraph);
    printInfo.setOptionPrintStromnetzParagraph(optionPrintStromnetzParagraph);
    printInfo.setOptionCumulativePrint(optionCumulativePrint);
    printInfo.setOptionMeasurementPrint(optionMeasurementPrint);
    printInfo.setOptionMeasurementCumulativePrint(optionsPrintCumulativeMeasurements);
    // The same ignore-addendum flag is also passed to the grouping below, so the wording flag and
    // the bucketing of positions follow one setting.
    printInfo.setOptionAddendumPositionWording(optionIgnoreAddendum);

    // trimToEmpty turns null into an empty string, so these text fields are never null. For
    // example, a null name prints as an empty string and "  Name " prints as "Name".
    printInfo.setInvoiceName(StringUtils.trimToEmpty(primaryInvoice.getInvoiceName()));
    printInfo.setInvoiceNumber(StringUtils.trimToEmpty(primaryInvoice.getInvoiceNumber()));

    // The cost unit text comes from InvoiceHelper and is trimmed like the other strings, with null
    // becoming empty.
    final String costUnit = InvoiceHelper.costUnitPrint(primaryInvoice);
    printInfo.setInternalNumber(StringUtils.trimToEmpty(costUnit)); // TODO " / " as string separator

    printInfo.setCustomerNumber(StringUtils.trimToEmpty(primaryInvoice.getFinanceDebtorAccountNumber()));

    printInfo.setContactPerson(StringUtils.trimToEmpty(primaryInvoice.getContactPerson()));

    printInfo.setOrderDate(primaryInvoice.getOrderDate());
    printInfo.setOrderNumber(StringUtils.trimToEmpty(primaryInvoice.getOrderNumber()));
    printInfo.setOrderDescription(StringUtils.trimToEmpty(primaryInvoice.getOrderDescription()));

    // Rechnungsnummer #999 / #2 (99)
    printInfo.setInternalPartialNumber(primaryInvoice.getInternalPartialFinalNumber());
    // The partial and cumulative numbers are copied as they are, without any default.
    printInfo.setCumulativeNumber(primaryInvoice.getCumulativeNumber());

    // Payment Information
    printInfo.setFinanceTimeForPayment(MoreObjects.firstNonNull(primaryInvoice.getFinanceTimeForPayment(), 0));

    // Cash discount periods are copied as they are, while a missing discount rate becomes zero;
    // the second tier below follows the same rule.
    printInfo.setFinanceCashDiscountTime1(primaryInvoice.getFinanceCashDiscountTime1());
    printInfo.setFinanceCashDiscount1(MoreObjects.firstNonNull(primaryInvoice.getFinanceCashDiscount1(), BigDecimal.ZERO));

    printInfo.setFinanceCashDiscountTime2(primaryInvoice.getFinanceCashDiscountTime2());
    printInfo.setFinanceCashDiscount2(MoreObjects.firstNonNull(primaryInvoice.getFinanceCashDiscount2(), BigDecimal.ZERO));

    // The user who accounted the invoice is printed as the printed-by user. With no such user,
    // neither the id nor the name is set, and the name is passed through untrimmed.
    final User printedByUser = primaryInvoice.getAccountedByUser();
    if (null != printedByUser) {
      printInfo.setPrintedByUserId(printedByUser.getId());
      printInfo.setPrintedByUserFullName(printedByUser.getFullName());
    }

    // This name and the squad name below are trimmed to empty; without the user, both the id and
    // the name setters are skipped.
    final User primaryResponsibleUser = primaryInvoice.getPrimaryResponsibleUser();
    if (null != primaryResponsibleUser) {
      printInfo.setPrimaryResponsibleUserId(primaryResponsibleUser.getId());
      printInfo.setPrimaryResponsibleUserFullName(StringUtils.trimToEmpty(primaryResponsibleUser.getFullName()));
    }

    final User assignedSquad = primaryInvoice.getAssignedSquad();
    if (null != assignedSquad) {
      printInfo.setAssignedSquadId(assignedSquad.getId());
      printInfo.setAssignedSquadFullName(StringUtils.trimToEmpty(assignedSquad.getFullName()));
    }

    printInfo.setCostCenter(StringUtils.trimToEmpty(primaryInvoice.getCostCenter()));

    // A missing type prints as UNKNOWN.
    final EInvoiceType invoiceType = MoreObjects.firstNonNull(primaryInvoice.getInvoiceType(), EInvoiceType.UNKNOWN);
    printInfo.setInvoiceType(invoiceType);
    printInfo.setInvoiceTypeComment(StringUtils.trimToEmpty(primaryInvoice.getInvoiceTypeComment()));

    // Without a referencing invoice, the reference type falls back to UNKNOWN and the number to an
    // empty string. Otherwise both are copied from that invoice without trimming or defaulting.
    final Invoice referencedByInvoice = primaryInvoice.getReferencedByInvoice();
    if (null != referencedByInvoice) {
      printInfo.setReferenceInvoiceType(referencedByInvoice.getInvoiceType());
      printInfo.setReferenceInvoiceNumber(referencedByInvoice.getInvoiceNumber());
    } else {
      printInfo.setReferenceInvoiceType(EInvoiceType.UNKNOWN);
      printInfo.setReferenceInvoiceNumber("");
    }

    // Dates are copied as they are; the accounting date on the print is the invoice's posting
    // date.
    printInfo.setInvoiceDate(primaryInvoice.getInvoiceDate());
    printInfo.setAccountingDate(primaryInvoice.getPostingDate());

    printInfo.setOrderNumber(StringUtils.trimToEmpty(primaryInvoice.getOrderNumber()));
    printInfo.setOrderDate(primaryInvoice.getOrderDate());

    printInfo.setVoucherNumber(StringUtils.trimToEmpty(primaryInvoice.getVoucherNumber()));
    printInfo.setCreditVoucherNumber(StringUtils.trimToEmpty(primaryInvoice.getCreditVoucherNumber()));

    printInfo.setConstructionSite(StringUtils.trimToEmpty(primaryInvoice.getConstructionSite())); // TODO Baustelle String
    printInfo.setProjectExecutionStartDate(primaryInvoice.getProjectExecutionStartDate());
    printInfo.setProjectExecutionEndDate(primaryInvoice.getProjectExecutionEndDate());

    printInfo.setAdditionalInfoHeader1(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoHeader1()));
    printInfo.setAdditionalInfoDetail1(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoDetail1()));
    printInfo.setAdditionalInfoHeader2(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoHeader2()));
    printInfo.setAdditionalInfoDetail2(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoDetail2()));
    printInfo.setAdditionalInfoHeader3(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoHeader3()));
    printInfo.setAdditionalInfoDetail3(StringUtils.trimToEmpty(primaryInvoice.getAdditionalInfoDetail3()));

    // Attachment and footer texts come from the caller, not from the invoice, and are trimmed the
    // same way.
    printInfo.setAttachments(StringUtils.trimToEmpty(optionAttachments));
    printInfo.setAdditionalAttachments(StringUtils.trimToEmpty(optionAdditionalAttachments));

    printInfo.setFooterText(StringUtils.trimToEmpty(footerText));

    // The three address blocks are the sender from the company configuration, the recipient from
    // the invoice address fields and the reference recipient from the invoice reference fields.
    final CompanyPrintInfo senderCompanyInfo = this.sender(sender);
    printInfo.setSenderPrintInfo(senderCompanyInfo);

    final CompanyPrintInfo recipient = this.recipient(primaryInvoice);
    printInfo.setRecipientPrintInfo(recipient);

    final CompanyPrintInfo recipientRef = this.recipientRef(primaryInvoice);
    printInfo.setRecipientRefPrintInfo(recipientRef);

    // The primary invoice and each cumulative invoice get one metadata entry each; the secondary
    // list keeps the bucket's iteration order.
    final InvoiceMetaData primaryInvoiceData = this.invoiceMetaData(primaryInvoice);
    final Iterable<InvoiceMetaData> secondaryInvoiceData =
        Streams.stream(cumulativeInvoices)
            .map(this::invoiceMetaData)
            .collect(ImmutableList.toImmutableList());
    printInfo.setPrimaryInvoiceData(primaryInvoiceData);
    printInfo.setSecondaryInvoicesData(secondaryInvoiceData);

    // Closed invoices default to an empty set when null, and their metadata follows the iteration
    // order of that set.
    final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(primaryInvoice.getClosedInvoices(), ImmutableSet.of());
    final Iterable<InvoiceMetaData> closingInvoiceData = Streams.stream(closingInvoices)
        .map(this::invoiceMetaData)
        .collect(ImmutableList.toImmutableList());
    printInfo.setClosingInvoiceData(closingInvoiceData);

    // Puts the primary invoice first, then the cumulative ones. The Guava builder rejects null
    // elements, so a null entry in the bucket fails here with a NullPointerException.
    final ImmutableList<Invoice> allInvoices =
        ImmutableList.<Invoice>builder()
            .add(primaryInvoice)
            .addAll(cumulativeInvoices)
            .build();

    // Positions of all these invoices are pooled before grouping, so one bucket can mix positions
    // from the primary and the cumulative invoices.
    final List<InvoicePositionPrintGroup> printGroups = this.printGroupsGrouped(
        allInvoices,
        optionIgnoreAddendum
    );

    printInfo.setPositionPrintGroups(printGroups);

    // VAT percent and value fall back to zero through safeBD. The subtotal, total and retention
    // values below are copied as they are and may be null.
    printInfo.setVatPercent(safeBD(primaryInvoice.getVatPercent()));
    printInfo.setVatValue(safeBD(primaryInvoice.getVatValue()));

    printInfo.setSubtotalWithoutDiscountValueNet(primaryInvoice.getSubtotalWithoutDiscountValueNet());
    printInfo.setSubtotalWithDiscountValueNet(primaryInvoice.getSubtotalWithDiscountValueNet());
    printInfo.setTotalDiscountValueNet(primaryInvoice.getTotalDiscountValueNet());
    printInfo.setTotalValueNet(primaryInvoice.getTotalValueNet());
    printInfo.setTotalValueGross(primaryInvoice.getTotalValueGross());
    printInfo.setInvoiceDueValueGross(primaryInvoice.getInvoiceDueValueGross());

    printInfo.setWarrantySecurityRetentionPercent(primaryInvoice.getWarrantySecurityRetentionPercent());
    printInfo.setWarrantySecurityRetentionValue(primaryInvoice.getWarrantySecurityRetentionValue());

    printInfo.setFulfillmentSecurityRetentionPercent(primaryInvoice.getFulfillmentSecurityRetentionPercent());
    printInfo.setFulfillmentSecurityRetentionValue(primaryInvoice.getFulfillmentSecurityRetentionValue());
    printInfo.setFulfillmentSecurityRetentionCumulativeValue(primaryInvoice.getFulfillmentSecurityRetentionCumulativeValue());

    // The header's measurement numbers come only from the primary invoice, not from the cumulative
    // ones; a null collection yields an empty list.
    final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(
        primaryInvoice.getInvoiceMeasurements(),
        ImmutableSet.of()
    );

    final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

    // Sorted by measurement id rather than by number. For example, measurements with ids 7 and 3
    // print the number of id 3 first.
    final List<String> measurementNumbers = Streams.stream(measurements)
        .sorted(Comparator.comparing(Measurement::getId))
        .map(Measurement::getMeasurementNumber)
        .collect(ImmutableList.toImmutableList());
    printInfo.setMeasurementNumbers(measurementNumbers);

    // Discounts
    final Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts = MoreObjects.firstNonNull(
        primaryInvoice.getInvoiceAddendumDiscounts(), ImmutableSet.of()
    );

    // Discounts of the primary invoice only; a null collection becomes an empty set and yields
    // empty metadata.
    final Iterable<InvoiceAddendumDiscountMetaData> invoiceAddendumDiscountMetaData =
        this.invoiceAddendumDiscountMetaData(invoiceAddendumDiscounts);
    printInfo.setAddendumDiscountsMetaData(invoiceAddendumDiscountMetaData);

    // Supplements
    final Set<InvoiceSupplement> invoiceSupplements = MoreObjects.firstNonNull(
        primaryInvoice.getInvoiceSupplements(), ImmutableSet.of()
    );
    // Supplements of the primary invoice only; a null collection yields empty metadata, as with
    // the discounts.
    final Iterable<InvoiceSupplementMetaData> invoiceSupplementMetaData = this.invoiceSupplementMetaData(invoiceSupplements);
    printInfo.setInvoiceSupplementsMetaData(invoiceSupplementMetaData);

    return printInfo;
  }

  /**
   * Maps each addendum discount to its metadata. Collected into an ImmutableSet, entries equal
   * under the metadata type's equals collapse into one, and the first occurrence keeps its
   * position.
   */
  @Nonnull
  private Iterable<InvoiceAddendumDiscountMetaData> invoiceAddendumDiscountMetaData(
      @NonNull final Iterable<InvoiceAddendumDiscount> invoiceAddendumDiscounts
  ) {
    return Streams.stream(invoiceAddendumDiscounts)
        .map(this::invoiceMetaData)
        .collect(ImmutableSet.toImmutableSet());
  }

  /**
   * This overload of invoiceMetaData is chosen by the method reference above through its
   * InvoiceAddendumDiscount parameter. The five values are passed through without null defaults.
   */
  @Nonnull
  private InvoiceAddendumDiscountMetaData invoiceMetaData(
      @NonNull final InvoiceAddendumDiscount invoiceAddendumDiscount
  ) {
    return InvoiceAddendumDiscountMetaData.of(
        invoiceAddendumDiscount.getAddendumNumber(),
        invoiceAddendumDiscount.getPercent(),
        invoiceAddendumDiscount.getDiscountableValueNet(),
        invoiceAddendumDiscount.getValueNet(),
        invoiceAddendumDiscount.getPositionAmount()
    );
  }

  /**
   * Same pattern as the discount mapping: one metadata object per supplement, collected into an
   * ImmutableSet that drops equal duplicates and keeps first-seen order.
   */
  @Nonnull
  private Iterable<InvoiceSupplementMetaData> invoiceSupplementMetaData(
      @NonNull final Iterable<InvoiceSupplement> invoiceSupplements
  ) {
    return Streams.stream(invoiceSupplements)
        .map(this::invoiceSupplementMetaData)
        .collect(ImmutableSet.toImmutableSet());
  }

  /**
   * Copies name, percent and value unchanged, nulls included.
   */
  @Nonnull
  private InvoiceSupplementMetaData invoiceSupplementMetaData(@NonNull final InvoiceSupplement invoiceSupplement) {
    return InvoiceSupplementMetaData.of(
        invoiceSupplement.getName(),
        invoiceSupplement.getPercent(),
        invoiceSupplement.getValue()
    );
  }

  /**
   * Returns zero for null and any other value as is.
   */
  @Nonnull
  private static BigDecimal safeBD(@Nullable final BigDecimal value) {
    return MoreObjects.firstNonNull(value, BigDecimal.ZERO);
  }

  /**
   * Builds the summary used alike for primary, cumulative and closed invoices. State and type
   * default to UNKNOWN, text fields are trimmed to empty, every amount defaults to zero and the
   * two partial numbers are wrapped in Optionals. Among the results, only the invoice date can
   * therefore be null.
   */
  @Nonnull
  private InvoiceMetaData invoiceMetaData(@NonNull final Invoice invoice) {
    final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
    final EInvoiceType invoiceType = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);
    final LocalDate invoiceDate = invoice.getInvoiceDate();
    final String invoiceTypeComment = StringUtils.trimToEmpty(invoice.getInvoiceTypeComment());
    final String invoiceNumber = StringUtils.trimToEmpty(invoice.getInvoiceNumber());
    final BigDecimal totalValueNet = MoreObjects.firstNonNull(invoice.getTotalValueNet(), BigDecimal.ZERO);
    final BigDecimal vatPercent = MoreObjects.firstNonNull(invoice.getVatPercent(), BigDecimal.ZERO);
    final BigDecimal vatValue = MoreObjects.firstNonNull(invoice.getVatValue(), BigDecimal.ZERO);
    final BigDecimal totalValueGross = MoreObjects.firstNonNull(invoice.getTotalValueGross(), BigDecimal.ZERO);
    final BigDecimal invoiceDueValueGross = MoreObjects.firstNonNull(invoice.getInvoiceDueValueGross(), BigDecimal.ZERO);
    final BigDecimal warrantySecurityRetentionValue = MoreObjects.firstNonNull(invoice.getWarrantySecurityRetentionValue(), BigDecimal.ZERO);
    final BigDecimal fulfillmentSecurityRetentionValue = MoreObjects.firstNonNull(invoice.getFulfillmentSecurityRetentionValue(), BigDecimal.ZERO);
    final BigDecimal fulfillmentSecurityRetentionCumulativeValue = MoreObjects.firstNonNull(invoice.getFulfillmentSecurityRetentionCumulativeValue(), BigDecimal.ZERO);
    final BigDecimal generalDiscount = MoreObjects.firstNonNull(invoice.getGeneralDiscount(), BigDecimal.ZERO);
    final BigDecimal otherDiscount = MoreObjects.firstNonNull(invoice.getOtherDiscount(), BigDecimal.ZERO);
    // Empty Optionals, not nulls, mark a missing partial number.
    final Optional<Integer> internalPartialNumber = Optional.ofNullable(invoice.getInternalPartialNumber());
    final Optional<Integer> internalPartialFinalNumber = Optional.ofNullable(invoice.getInternalPartialFinalNumber());

    return InvoiceMetaData.of(
        invoiceState,
        invoiceType,
        invoiceTypeComment,
        invoiceNumber,
        invoiceDate,
        totalValueNet,
        vatPercent,
        vatValue,
        totalValueGross,
        invoiceDueValueGross,
        warrantySecurityRetentionValue,
        fulfillmentSecurityRetentionValue,
        fulfillmentSecurityRetentionCumulativeValue,
        generalDiscount,
        otherDiscount,
        internalPartialNumber,
        internalPartialFinalNumber
    );
  }

  /**
   * Map rows with group by objects.
   * This method includes all; secondary invoice check, is done further above
   * <p/>
   * The results are grouped and sorted by their addendumNumber.
   * The InvoicePositionPrintRow objects are directly taken from the InvoicePosition bucket, the value mapping uses the measurements.
   *
   * @param allInvoices          All invoices to print. Includes primary + secondary.
   * @param optionIgnoreAddendum Flag if the addendum should be ignored when determining the addendumNumber.
   * @return List of print ready objects.
   */
  @Nonnull
  private List<InvoicePositionPrintGroup> printGroupsGrouped(
      @NonNull final Iterable<Invoice> allInvoices,
      final boolean optionIgnoreAddendum
  ) {

    // Four parallel multimaps share the same bucket key. ArrayListMultimap keeps duplicate entries
    // and insertion order, so each value list follows the order in which positions were met across
    // the invoices.
    final Multimap<Long, Measurement> measurementMultimap = ArrayListMultimap.create();
    final Multimap<Long, MeasurementPosition> measurementPositionMultimap = ArrayListMultimap.create();
    final Multimap<Long, InvoicePosition> invoicePositionMultimap = ArrayListMultimap.create();
    final Multimap<Long, Invoice> invoiceMultimap = ArrayListMultimap.create();

    // Collect the all invoices single positions into a bucket.
    // If the position has no measurement position it is put into the MAX VALUE bucket.
    // The value is later re-mapped by the measurements prices if available;
    // for the invoice position only the non-measurement positions are considered.
    for (final Invoice invoice : allInvoices) {

      final Set<InvoicePosition> invoicePositions = MoreObjects.firstNonNull(
          invoice.getInvoicePositions(), ImmutableSet.of()
      );

      for (final InvoicePosition invoicePosition : invoicePositions) {

        // A position with a measurement position lands in the bucket of that position's addendum
        // number, as computed by MeasurementHelper under the ignore-addendum flag.
        final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();
        if (null != measurementPosition) {
          final Long addendumNumber = MeasurementHelper.addendumNumber(measurementPosition, optionIgnoreAddendum);

          measurementPositionMultimap.put(addendumNumber, measurementPosition);
          invoicePositionMultimap.put(addendumNumber, invoicePosition);
          // The invoice is recorded once per position, so an invoice with three positions in one
          // bucket appears three times; the invoice-number set built later removes these repeats.
          invoiceMultimap.put(addendumNumber, invoice);

          final Measurement measurement = measurementPosition.getMeasurement();
          // A measurement position without a measurement still counts for sums and rows; only its
          // measurement number is missing from the group.
          if (null != measurement) {
            measurementMultimap.put(addendumNumber, measurement);
          }

        } else {
          // Put them separately into the bucket...
          invoicePositionMultimap.put(Long.MAX_VALUE, invoicePosition);
          // Long.MAX_VALUE sorts after any smaller addendum number, so this bucket of positions
          // without a measurement position prints last.
          invoiceMultimap.put(Long.MAX_VALUE, invoice);
        }

      }

    }

    // Assemble all AddendumNumbers in an TreeSet and put the keys into a no-duplicate immutable build.
    final ImmutableSet<Long> collectedAddendumNumbers = ImmutableSet.copyOf(Sets.newTreeSet(invoicePositionMultimap.keys()));
    // Groups are added in the ascending key order of the TreeSet above. For example, collected
    // keys 3, 1, 3 and MAX_VALUE yield groups 1, 3 and MAX_VALUE, one group each.
    final ImmutableList.Builder<InvoicePositionPrintGroup> invoicePositionPrintGroupBuilder = ImmutableList.builder();

    // For all found (unique, sorted) addendumNumber, iterate and process
    for (final Long addendumNumber : collectedAddendumNumbers) {

      // Every key comes from invoicePositionMultimap, because both branches above put the invoice
      // position. For the MAX_VALUE bucket the measurement lists are empty, so its measurement sum
      // is zero.
      final Collection<Measurement> measurements = measurementMultimap.get(addendumNumber);
      final Collection<MeasurementPosition> measurementPositions = measurementPositionMultimap.get(addendumNumber);
      final Collection<Invoice> invoices = invoiceMultimap.get(addendumNumber);
      final Collection<InvoicePosition> invoicePositions = invoicePositionMultimap.get(addendumNumber);

      // Only CUSTOM positions count here, because measurement-backed positions are valued through
      // their measurement positions in the next sum; null prices are skipped.
      final BigDecimal invoicePositionsSumNet = invoicePositions.stream()
          .filter(item -> item.getInvoicePositionType() == EInvoicePositionType.CUSTOM)
          .map(InvoicePosition::getPriceAggregated)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // A measurement position is added once per invoice position that references it, since the
      // multimap keeps repeats. For example, two positions priced 100 and 50 give 150.
      final BigDecimal measurementPositionsSumNet = measurementPositions.stream()
          .map(MeasurementPosition::getPriceAggregated)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // For example, a measurement sum of 150 plus a custom sum of 20 gives a group net of 170.
      final BigDecimal sumNet = measurementPositionsSumNet.add(invoicePositionsSumNet);

      // Unlike the invoice-position sum, the discount and discounted-price totals take every
      // position in the bucket, whatever its type, skipping nulls.
      final BigDecimal discountValueNet = invoicePositions.stream()
          .map(InvoicePosition::getDiscountValueAggregated)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      final BigDecimal priceAggregatedWithDiscount = invoicePositions.stream()
          .map(InvoicePosition::getPriceAggregatedWithDiscount)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // The only call passes true for all three flags. Rows with a zero product are hidden, rows
      // with the same position number and unit price are merged, and jumbo data is used.
      final List<InvoicePositionPrintRow> printRows = this.printRows(
          invoicePositions,
          true,
          true,
          true
      );

      // Sorting before collecting into an ImmutableSet yields distinct numbers in ascending order,
      // because the set keeps first-insertion order. For example, B, A, B becomes A, B.
      final Iterable<String> measurementNumbers = measurements.stream()
          .filter(Objects::nonNull)
          .map(Measurement::getMeasurementNumber)
          .sorted()
          .collect(ImmutableSet.toImmutableSet())
          ;

      // Invoice numbers are deduplicated the same way, which removes the per-position repeats;
      // null numbers are dropped before sorting.
      final Iterable<String> invoiceNumbers = invoices.stream()
          .map(Invoice::getInvoiceNumber)
          .filter(Objects::nonNull)
          .sorted()
          .collect(ImmutableSet.toImmutableSet())
          ;

      // Only the bucket of positions without a measurement position is flagged to print ungrouped.
      final boolean printAsGroup = !Objects.equals(addendumNumber, Long.MAX_VALUE);

      final InvoicePositionPrintGroup invoicePositionPrintGroup = InvoicePositionPrintGroup.of(
          printAsGroup,
          "", // TODO Group Name => Measurement Group Name?
          addendumNumber,
          invoicePositionsSumNet,
          measurementPositionsSumNet,
          sumNet,
          discountValueNet,
          priceAggregatedWithDiscount,
          invoiceNumbers,
          measurementNumbers,
          printRows
      );
      invoicePositionPrintGroupBuilder.add(invoicePositionPrintGroup);

    }

    // TODO Sort rows header / detailed?

    return invoicePositionPrintGroupBuilder.build();
  }

  /**
   * Turns positions into rows in input order, optionally drops rows whose product is zero or null,
   * then optionally merges rows that share a key of position number and unit price. For example,
   * two rows for position 01.010 at the same unit price share one key and are reduced into a
   * single row with InvoicePositionPrintRow.combine.
   */
  @Nonnull
  private List<InvoicePositionPrintRow> printRows(
      @NonNull final Iterable<InvoicePosition> invoicePositions,
      final boolean hideZero,
      final boolean groupPositions,
      final boolean printJumbo
  ) {
    final ImmutableList.Builder<InvoicePositionPrintRow> printRowsBuilder = ImmutableList.builder();
    for (final InvoicePosition invoicePosition : invoicePositions) {
      final InvoicePositionPrintRow printRow = this.printRow(invoicePosition, printJumbo);

      // A null product counts as zero, so hideZero drops rows without a product too. compareTo
      // treats 0.00 as equal to 0, which equals would not.
      final BigDecimal product = MoreObjects.firstNonNull(printRow.getProduct(), BigDecimal.ZERO);
      if (hideZero && BigDecimal.ZERO.compareTo(product) == 0) {
        continue;
      }

      printRowsBuilder.add(printRow);
    }

    final ImmutableList<InvoicePositionPrintRow> printRowsUnGrouped = printRowsBuilder.build();

    // Without grouping, the filtered rows are returned in input order.
    if (!groupPositions) {
      return printRowsUnGrouped;
    }

    // The key joins the position number and the unit-price text with an underscore. A null
    // position number becomes the text null in the key, and rows that differ only in unit price
    // stay separate.
    final Function<InvoicePositionPrintRow, String> keyFN = invoicePositionPrintRow -> {
      final String positionNumber = invoicePositionPrintRow.getPositionNumber();
      final BigDecimal pricePerUnit = invoicePositionPrintRow.getPricePerUnit();
      return positionNumber + "_" + BigDecimalHelper.asString(pricePerUnit);
    };

    // Multimaps.index builds an immutable multimap whose keys follow their first appearance and
    // whose values keep row order. The grouped output therefore lists merged rows at the place of
    // their first occurrence.
    final Multimap<String, InvoicePositionPrintRow> byKey = Multimaps.index(printRowsUnGrouped, keyFN::apply);

    final ImmutableList.Builder<InvoicePositionPrintRow> printRowsGroupedBuilder = ImmutableList.builder();

    final Set<String> keys = byKey.keySet();
    for (final String key : keys) {

      final Iterable<InvoicePositionPrintRow> invoicePositionPrintRows = byKey.get(key);

      if (!Iterables.isEmpty(invoicePositionPrintRows)) {

        // A single row is added unchanged. Only groups of two or more rows go through combine,
        // starting from InvoicePositionPrintRow.empty() as the identity value.
        final InvoicePositionPrintRow identity = Iterables.get(invoicePositionPrintRows, 0);

        if (Iterables.size(invoicePositionPrintRows) == 1) {
          printRowsGroupedBuilder.add(identity);
        } else {
          final InvoicePositionPrintRow combined = Streams.stream(invoicePositionPrintRows)
              .reduce(InvoicePositionPrintRow.empty(), InvoicePositionPrintRow::combine);
          printRowsGroupedBuilder.add(combined);
        }

      }

    }

    return printRowsGroupedBuilder.build();
  }

  /**
   * Builds one row from a position according to its type. Reference id and sequence number are set
   * first for every position; a position that is neither a measurement position nor CUSTOM, or has
   * no type, keeps only those two.
   */
  @Nonnull
  private InvoicePositionPrintRow printRow(@NonNull final InvoicePosition invoicePosition, final boolean printJumbo) {
    final InvoicePositionPrintRow printRow = new InvoicePositionPrintRow();

    this.applyString(invoicePosition::getReferenceId, printRow::setReferenceId);
    this.applyInteger(invoicePosition::getSequenceNumber, printRow::setSequenceNumber);

    final EInvoicePositionType invoicePositionType = invoicePosition.getInvoicePositionType();
    // Measurement-backed rows take their text and values from the linked measurement position, not
    // from the invoice position. This branch requires getMeasurementPosition to return a non-null
    // value.
    if (invoicePositionType == EInvoicePositionType.MEASUREMENT_POSITION) {
      final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();
      final EPositionType positionType = measurementPosition.getPositionType();
      // With printJumbo set and a jumbo type, the position number comes from the jumbo surrogate
      // number. Other types, or printJumbo false, use the measurement position's own surrogate
      // number and values.
      if (printJumbo && (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType
          || EPositionType.JUMBO_INTERNAL_TYPE_B == positionType)) {
        if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {
          // Jumbo type A: printed with the jumbo position data, the aggregated price is used as product
          final BigDecimal priceAggregated = measurementPosition.getPriceAggregated();
          this.applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setPositionNumber);
          this.applyString(measurementPosition::getJumboPositionUnit, printRow::setUnit);
          this.applyString(measurementPosition::getJumboPositionShortText, printRow::setShortText);
          this.applyBigDecimal(() -> priceAggregated, printRow::setProduct);
          this.applyBigDecimal(measurementPosition::getJumboPositionPricePerUnit, printRow::setPricePerUnit);
          this.applyBigDecimal(() -> priceAggregated, printRow::setPriceAggregated);
        } else if (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) {
          // Jumbo type B: only the position number is taken from the jumbo position
          this.applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setPositionNumber);
          this.applyString(measurementPosition::getUnit, printRow::setUnit);
          this.applyString(measurementPosition::getShortText, printRow::setShortText);
          this.applyBigDecimal(measurementPosition::getProduct, printRow::setProduct);
          this.applyBigDecimal(measurementPosition::getPricePerUnit, printRow::setPricePerUnit);
          this.applyBigDecimal(measurementPosition::getPriceAggregated, printRow::setPriceAggregated);
        }
      } else {
        // Default measurement row: the position number, unit, text, product, unit price and
        // aggregated price all come directly from the measurement position.
        this.applyString(measurementPosition::getSurrogatePositionNumber, printRow::setPositionNumber);
        this.applyString(measurementPosition::getUnit, printRow::setUnit);
        this.applyString(measurementPosition::getShortText, printRow::setShortText);
        this.applyBigDecimal(measurementPosition::getProduct, printRow::setProduct);
        this.applyBigDecimal(measurementPosition::getPricePerUnit, printRow::setPricePerUnit);
        this.applyBigDecimal(measurementPosition::getPriceAggregated, printRow::setPriceAggregated);
      }
      // In every measurement branch, jumbo or not, the remarks come from the measurement position.
      this.applyString(measurementPosition::getRemarks, printRow::setRemarks);
    } else if (invoicePositionType == EInvoicePositionType.CUSTOM) {
      // Custom rows use the invoice position's own fields; strings are trimmed, numbers may stay
      // null.
      this.applyString(invoicePosition::getPositionNumber, printRow::setPositionNumber);
      this.applyString(invoicePosition::getUnit, printRow::setUnit);
      this.applyString(invoicePosition::getShortText, printRow::setShortText);
      this.applyString(invoicePosition::getRemarks, printRow::setRemarks);

      this.applyBigDecimal(invoicePosition::getProduct, printRow::setProduct);
      this.applyBigDecimal(invoicePosition::getPricePerUnit, printRow::setPricePerUnit);
      this.applyBigDecimal(invoicePosition::getPriceAggregated, printRow::setPriceAggregated);
    }

    return printRow;
  }

  /**
   * Maps the configured company into the customer-named fields of CompanyPrintInfo. All seven
   * strings are trimmed to empty, and no address id is set.
   */
  @Nonnull
  private CompanyPrintInfo sender(@NonNull final ConfigurationCompany configurationCompany) {
    final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();
    this.applyString(configurationCompany::getCompanyName1, companyPrintInfo::setCustomerName1);
    this.applyString(configurationCompany::getCompanyName2, companyPrintInfo::setCustomerName2);
    this.applyString(configurationCompany::getCompanyStreet, companyPrintInfo::setCustomerStreet);
    this.applyString(configurationCompany::getCompanyStreetNo, companyPrintInfo::setCustomerStreetNo);
    this.applyString(configurationCompany::getCompanyCity, companyPrintInfo::setCustomerCity);
    this.applyString(configurationCompany::getCompanyZipCode, companyPrintInfo::setCustomerZipCode);

    this.applyString(configurationCompany::getCompanyEmail, companyPrintInfo::setCustomerEmail);
    return companyPrintInfo;
  }

  /**
   * Builds the recipient block from the invoice's address fields. The address id is set only when
   * an Address entity is linked; all texts are read from the invoice itself.
   */
  @Nonnull
  private CompanyPrintInfo recipient(@NonNull final Invoice invoice) {
    final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();

    final Address invoiceAddress = invoice.getInvoiceAddress();
    if(null != invoiceAddress) {
      companyPrintInfo.setAddressId(invoiceAddress.getId());
    }

    this.applyString(invoice::getInvoiceName, companyPrintInfo::setCustomerName1);
    this.applyString(invoice::getInvoiceAddressSuffix, companyPrintInfo::setCustomerName2);

    // A non-blank PO box replaces the street line, and the street number is left unset. For
    // example, a PO box of "4711 " prints as "Postfach 4711" after trimming.
    final String invoicePoBox = invoice.getInvoicePoBox();
    if (StringUtils.isNotBlank(invoicePoBox)) {
      this.applyString(() -> "Postfach " + invoice.getInvoicePoBox(), companyPrintInfo::setCustomerStreet);
    } else {
      this.applyString(invoice::getInvoiceStreet, companyPrintInfo::setCustomerStreet);
      this.applyString(invoice::getInvoiceStreetNo, companyPrintInfo::setCustomerStreetNo);
    }

    // City and zip are set whether or not a PO box is present.
    this.applyString(invoice::getInvoiceCity, companyPrintInfo::setCustomerCity);
    this.applyString(invoice::getInvoiceZip, companyPrintInfo::setCustomerZipCode);

    return companyPrintInfo;
  }


  /**
   * Same layout as recipient, read from the invoice's reference address fields, with its own
   * optional address id.
   */
  @Nonnull
  private CompanyPrintInfo recipientRef(@NonNull final Invoice invoice) {
    final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();

    final Address invoiceRefAddress = invoice.getInvoiceRefAddress();
    if(null != invoiceRefAddress) {
      companyPrintInfo.setAddressId(invoiceRefAddress.getId());
    }

    this.applyString(invoice::getInvoiceRefName, companyPrintInfo::setCustomerName1);
    this.applyString(invoice::getInvoiceRefAddressSuffix, companyPrintInfo::setCustomerName2);

    // Here too, a non-blank reference PO box takes precedence over the reference street and
    // number.
    final String invoicePoBox = invoice.getInvoiceRefPoBox();
    if (StringUtils.isNotBlank(invoicePoBox)) {
      this.applyString(() -> "Postfach " + invoice.getInvoiceRefPoBox(), companyPrintInfo::setCustomerStreet);
    } else {
      this.applyString(invoice::getInvoiceRefStreet, companyPrintInfo::setCustomerStreet);
      this.applyString(invoice::getInvoiceRefStreetNo, companyPrintInfo::setCustomerStreetNo);
    }

    this.applyString(invoice::getInvoiceRefCity, companyPrintInfo::setCustomerCity);
    this.applyString(invoice::getInvoiceRefZip, companyPrintInfo::setCustomerZipCode);

    return companyPrintInfo;
  }

  /**
   * Trims the supplied text, turning null into an empty string before the setter sees it.
   */
  private void applyString(
      @NonNull final Supplier<String> supplier,
      @NonNull final Consumer<String> consumer
  ) {
    consumer.accept(StringUtils.trimToEmpty(supplier.get()));
  }

  /**
   * Passes the value through unchanged, null included.
   */
  private void applyInteger(
      @NonNull final Supplier<Integer> supplier,
      @NonNull final Consumer<Integer> consumer
  ) {
    consumer.accept(supplier.get());
  }

  /**
   * Null becomes 0f before the setter is called.
   */
  private void applyFloat(
      @NonNull final Supplier<Float> supplier,
      @NonNull final Consumer<Float> consumer
  ) {
    consumer.accept(MoreObjects.firstNonNull(supplier.get(), 0f));
  }

  /**
   * Passes the value through unchanged, null included, unlike safeBD, which turns null into zero.
   */
  private void applyBigDecimal(
      @NonNull final Supplier<BigDecimal> supplier,
      @NonNull final Consumer<BigDecimal> consumer
  ) {
    consumer.accept(supplier.get());
  }

}

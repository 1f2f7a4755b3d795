/*
 * Turns invoice entities into Lucene search documents in two stages. mapToIndexEntry copies the
 * invoice and its related quotation, entity, project, addresses, users and linked invoices into a
 * flat InvoiceIndexEntry. mapToDocument(InvoiceIndexEntry) then serializes that entry as the
 * stored JSON source and adds the keyword, full-text, date, numeric and sort fields. The two other
 * public overloads chain both stages for one invoice or for a batch. Document ids combine the
 * entry type and the invoice id, so one invoice mapped under two entry types gets two distinct
 * ids. A catch-all text field is assembled from fields already added, so the order of additions
 * inside mapToDocument matters.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.internal.invoice.IInvoiceAddendumDiscountListingItem;
import de.minerel.erp.service.model.internal.invoice.IInvoiceSupplementListingItem;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceSource;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.InvoiceIndexEntry;
import de.minerel.erp.service.service.mapper.search.InvoiceIndexEntrySerializer;
import de.minerel.erp.service.service.service.ConfigService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose Lombok-generated constructor receives the two final collaborators; it holds no
 * mutable fields, and each mapping call builds its own entry and document from scratch.
 */
@Service
@Log4j2
@AllArgsConstructor
public class InvoiceSearchMapper {

    /**
     * Joins the distinct catch-all values with single spaces; skipNulls is only a guard, since
     * allFromDocument already drops blank values before joining.
     */
    private static final Joiner ALL_JOINER = Joiner.on(' ').skipNulls();
    // null parts of a document id are written as "x"
    private static final Joiner ID_JOINER = Joiner.on('_').useForNull("x");

    /**
     * Produces the JSON text stored in the _SOURCE field; its JsonProcessingException is caught in
     * mapToDocument rather than passed to callers.
     */
    private final InvoiceIndexEntrySerializer invoiceIndexEntrySerializer;
    /**
     * Supplies the stage/entity number prefix that mapToDocument strips to index a second, shorter
     * form of those numbers.
     */
    private final ConfigService               configService;

    /**
     * Single-invoice path: builds the flat entry first and the Lucene document from it, so the
     * stored source and the indexed fields always come from the same entry.
     */
    @Nonnull
    public IndexDocument mapToDocument(@NonNull final Invoice invoice, @NonNull final EIndexEntryType indexEntryType) {
        return mapToDocument(mapToIndexEntry(invoice, indexEntryType));
    }

    /**
     * Batch path doing the same two steps per invoice; the stream is collected eagerly into an
     * immutable list in input order, so an exception from any invoice propagates and no partial
     * list is returned.
     */
    @Nonnull
    public Iterable<IndexDocument> mapToDocument(@NonNull final Iterable<Invoice> invoices, @NonNull final EIndexEntryType indexEntryType) {
        return Streams.stream(invoices).map(item -> mapToIndexEntry(item, indexEntryType)).map(this::mapToDocument).collect(ImmutableList.toImmutableList());
    }

    /**
     * Copies everything search needs from the invoice and its relations into a new entry. Each
     * optional relation (quotation, its entity and project, addresses, users, linked invoices) is
     * null-checked, and when one is absent its dependent fields are simply not set, leaving the
     * entry's defaults. Derived values include the false defaults for nullable flags, the ER2
     * download flag, the cancelled-on-invoice-date flag, enum names stored as strings, and the
     * deduplicated lists of measurement numbers and related invoice numbers.
     */
    @SuppressWarnings({
        "OverlyLongMethod",
        "NestedConditionalExpression"
    })
    @Nonnull
    public InvoiceIndexEntry mapToIndexEntry(@NonNull final Invoice invoice, @NonNull final EIndexEntryType indexEntryType) {
        final InvoiceIndexEntry indexEntry = new InvoiceIndexEntry();

        // Identity and audit fields are copied as they are; the entry type comes from the caller
        // rather than from the invoice, so the same invoice can be mapped under different types.
        indexEntry.setId(invoice.getId());
        indexEntry.setIndexEntryType(indexEntryType);
        indexEntry.setCreatedOn(invoice.getCreatedOn());
        indexEntry.setCreatedBy(invoice.getCreatedBy());
        indexEntry.setUpdatedOn(invoice.getUpdatedOn());
        indexEntry.setUpdatedBy(invoice.getUpdatedBy());

        indexEntry.setEntityState(invoice.getEntityState());

        // Kept in a local because the cancelled-on-invoice-date check near the end of the method
        // needs it again.
        final EInvoiceState invoiceState = invoice.getInvoiceState();
        indexEntry.setInvoiceState(invoiceState);

        final EInvoiceType invoiceType = invoice.getInvoiceType();
        indexEntry.setInvoiceType(invoiceType);

        // A linked hash set drops repeated measurement numbers while keeping first-seen order;
        // links without a measurement, or with a null number, are skipped, e.g. numbers M1, null,
        // M1, M2 yield [M1, M2].
        final Set<String> measurementNumbers = Sets.newLinkedHashSet();
        for (final InvoiceMeasurement invoiceMeasurement : invoice.getInvoiceMeasurements()) {
            final Measurement measurement = invoiceMeasurement.getMeasurement();
            if (null != measurement) {
                final String measurementNumber = measurement.getMeasurementNumber();
                if (null != measurementNumber) {
                    measurementNumbers.add(measurementNumber);
                }
            }
        }
        // Copied into an immutable list so the entry does not hold on to the mutable collector.
        indexEntry.setMeasurementNumbers(ImmutableList.copyOf(measurementNumbers));

        // The quotation is read once here and checked again further down for its version and
        // project; when it is null every stage, entity and project field stays unset.
        final Quotation stage = invoice.getQuotation();
        if (null != stage) {
            indexEntry.setStageId(stage.getId());
            indexEntry.setStageNumber(stage.getQNumber());
            indexEntry.setStageAlias(stage.getAlias());
            indexEntry.setQuotationNumber(stage.getQuotationNumber());

            // The entity is only reachable through the quotation, so an invoice without a
            // quotation also gets no entity fields.
            final QEntity entity = stage.getQEntity();
            if (null != entity) {
                indexEntry.setEntityId(entity.getId());
                indexEntry.setEntityNumber(entity.getQNumber());
                indexEntry.setEntityAlias(entity.getAlias());
            }
        }

        indexEntry.setInvoiceNumber(invoice.getInvoiceNumber());
        indexEntry.setCostCenter(invoice.getCostCenter());
        indexEntry.setContactPerson(invoice.getContactPerson());
        indexEntry.setOrderNumber(invoice.getOrderNumber());
        indexEntry.setVoucherNumber(invoice.getVoucherNumber());
        indexEntry.setCreditVoucherNumber(invoice.getCreditVoucherNumber());
        indexEntry.setConstructionSite(invoice.getConstructionSite());
        indexEntry.setOrderDescription(invoice.getOrderDescription());

        indexEntry.setInvoiceName(invoice.getInvoiceName());

        // Name and street come from the linked address entity, while the suffix below is the
        // invoice's own field and is copied even when no address is linked.
        final Address invoiceAddress = invoice.getInvoiceAddress();
        if (null != invoiceAddress) {
            indexEntry.setInvoiceAddressName(invoiceAddress.getName());
            indexEntry.setInvoiceAddressStreet(invoiceAddress.getStreet());
        }

        indexEntry.setInvoiceAddressSuffix(invoice.getInvoiceAddressSuffix());

        final Address invoiceRefAddress = invoice.getInvoiceRefAddress();
        if (null != invoiceRefAddress) {
            indexEntry.setInvoiceRefAddressName(invoiceRefAddress.getName());
            indexEntry.setInvoiceRefAddressStreet(invoiceRefAddress.getStreet());
        }

        indexEntry.setInvoiceRefAddressSuffix(invoice.getInvoiceRefAddressSuffix());

        indexEntry.setImportFileName(invoice.getImportFileName());

        indexEntry.setFinanceDebtorAccountNumber(invoice.getFinanceDebtorAccountNumber());

        // The responsible user's name and id are copied together, so either both are set or
        // neither is.
        final User primaryResponsibleUser = invoice.getPrimaryResponsibleUser();
        if (null != primaryResponsibleUser) {
            indexEntry.setPrimaryResponsibleFulLName(primaryResponsibleUser.getFullName());
            indexEntry.setPrimaryResponsibleUserId(primaryResponsibleUser.getId());
        }

        indexEntry.setInternalPartialNumber(invoice.getInternalPartialFinalNumber());
        indexEntry.setCumulativeNumber(invoice.getCumulativeNumber());

        // The source is stored by enum name; a null source leaves the field unset instead of
        // writing a literal "null".
        final EInvoiceSource invoiceSource = invoice.getInvoiceSource();
        if (null != invoiceSource) {
            indexEntry.setInvoiceSource(invoiceSource.name());
        }

        indexEntry.setInvoiceTypeComment(invoice.getInvoiceTypeComment());
        indexEntry.setInvoiceDate(invoice.getInvoiceDate());
        indexEntry.setPostingDate(invoice.getPostingDate());

        // Kept in a local because the cancellation check below compares its date part with the
        // invoice date.
        final LocalDateTime invoiceStateSince = invoice.getInvoiceStateSince();
        indexEntry.setInvoiceStateSince(invoiceStateSince);

        indexEntry.setOrderDate(invoice.getOrderDate());
        indexEntry.setProjectExecutionStartDate(invoice.getProjectExecutionStartDate());
        indexEntry.setProjectExecutionEndDate(invoice.getProjectExecutionEndDate());
        indexEntry.setCancellationDate(invoice.getCancellationDate());
        indexEntry.setCancellationPeriod(invoice.getCancellationPeriod());

        // The project, like the entity, hangs off the quotation, so it is only reachable when a
        // quotation is linked.
        if (null != stage) {
            indexEntry.setStageVersion(stage.getVersion());
            final Project project = stage.getProject();
            if (null != project) {
                indexEntry.setProjectId(project.getId());
                indexEntry.setProjectName(project.getName());
                indexEntry.setProjectReferenceId(project.getReferenceId());
                indexEntry.setProjectCostBearer(project.getCostBearer());
            }
        }

        // The address ids sit next to the printed address lines below, which are copied as plain
        // invoice fields whether or not an address entity is linked.
        final Address invoiceAddressLocal = invoice.getInvoiceAddress();
        if (null != invoiceAddressLocal) {
            indexEntry.setInvoiceAddressId(invoiceAddressLocal.getId());
        }

        indexEntry.setInvoicePoBox(invoice.getInvoicePoBox());
        indexEntry.setInvoiceStreet(invoice.getInvoiceStreet());
        indexEntry.setInvoiceStreetNo(invoice.getInvoiceStreetNo());
        indexEntry.setInvoiceZip(invoice.getInvoiceZip());
        indexEntry.setInvoiceCity(invoice.getInvoiceCity());
        indexEntry.setInvoiceCountry(invoice.getInvoiceCountry());
        indexEntry.setInvoiceEmail(invoice.getInvoiceEmail());
        indexEntry.setInvoicePortal(invoice.getInvoicePortal());
        indexEntry.setInvoiceRemarks(invoice.getInvoiceRemarks());

        final Address invoiceRefAddressLocal = invoice.getInvoiceRefAddress();
        if (null != invoiceRefAddressLocal) {
            indexEntry.setInvoiceRefAddressId(invoiceRefAddressLocal.getId());
        }

        indexEntry.setInvoiceRefName(invoice.getInvoiceRefName());
        indexEntry.setInvoiceRefPoBox(invoice.getInvoiceRefPoBox());
        indexEntry.setInvoiceRefStreet(invoice.getInvoiceRefStreet());
        indexEntry.setInvoiceRefStreetNo(invoice.getInvoiceRefStreetNo());
        indexEntry.setInvoiceRefZip(invoice.getInvoiceRefZip());
        indexEntry.setInvoiceRefCity(invoice.getInvoiceRefCity());
        indexEntry.setInvoiceRefCountry(invoice.getInvoiceRefCountry());
        indexEntry.setInvoiceRefEmail(invoice.getInvoiceRefEmail());
        indexEntry.setInvoiceRefPortal(invoice.getInvoiceRefPortal());
        indexEntry.setInvoiceRefRemarks(invoice.getInvoiceRefRemarks());

        indexEntry.setAdditionalInfoHeader1(invoice.getAdditionalInfoHeader1());
        indexEntry.setAdditionalInfoDetail1(invoice.getAdditionalInfoDetail1());

        indexEntry.setAdditionalInfoHeader2(invoice.getAdditionalInfoHeader2());
        indexEntry.setAdditionalInfoDetail2(invoice.getAdditionalInfoDetail2());

        indexEntry.setAdditionalInfoHeader3(invoice.getAdditionalInfoHeader3());
        indexEntry.setAdditionalInfoDetail3(invoice.getAdditionalInfoDetail3());

        indexEntry.setAttachments(invoice.getAttachments());
        indexEntry.setAdditionalAttachments(invoice.getAdditionalAttachments());
        indexEntry.setFooterText(invoice.getFooterText());
        indexEntry.setImportErrors(invoice.getImportErrors());
        indexEntry.setPaymentConditions(invoice.getPaymentConditions());

        indexEntry.setFinanceCompanyNumber(invoice.getFinanceCompanyNumber());
        indexEntry.setFinanceAccountingText(invoice.getFinanceAccountingText());
        indexEntry.setFinanceTimeForPayment(invoice.getFinanceTimeForPayment());
        indexEntry.setFinanceCashDiscountTime1(invoice.getFinanceCashDiscountTime1());
        indexEntry.setFinanceCashDiscount1(invoice.getFinanceCashDiscount1());
        indexEntry.setFinanceCashDiscountTime2(invoice.getFinanceCashDiscountTime2());
        indexEntry.setFinanceCashDiscount2(invoice.getFinanceCashDiscount2());
        indexEntry.setFinanceRoutingReferenceId(invoice.getFinanceRoutingReferenceId());
        indexEntry.setFinanceTaxKeyValue(invoice.getFinanceTaxKeyValue());
        indexEntry.setFinanceAccount(invoice.getFinanceAccount());

        // The tax key is referenced only by id; a null key leaves the id unset.
        if (null != invoice.getFinanceTaxKey()) {
            indexEntry.setFinanceTaxKeyId(invoice.getFinanceTaxKey().getId());
        }

        indexEntry.setVatPercent(invoice.getVatPercent());
        indexEntry.setVatValue(invoice.getVatValue());
        // A null security-retention flag is stored as false so the entry always carries a definite
        // value; firstNonNull cannot throw here because the fallback is non-null.
        indexEntry.setFlagSecurityRetention(MoreObjects.firstNonNull(invoice.getFlagSecurityRetention(), Boolean.FALSE));

        indexEntry.setSubtotalWithoutDiscountValueNet(invoice.getSubtotalWithoutDiscountValueNet());
        indexEntry.setSubtotalWithDiscountValueNet(invoice.getSubtotalWithDiscountValueNet());

        indexEntry.setTotalDiscountValueNet(invoice.getTotalDiscountValueNet());
        indexEntry.setTotalValueNet(invoice.getTotalValueNet());
        indexEntry.setTotalValueGross(invoice.getTotalValueGross());
        indexEntry.setInvoiceDueValueGross(invoice.getInvoiceDueValueGross());

        indexEntry.setWarrantySecurityRetentionPercent(invoice.getWarrantySecurityRetentionPercent());
        indexEntry.setWarrantySecurityRetentionValue(invoice.getWarrantySecurityRetentionValue());
        indexEntry.setFulfillmentSecurityRetentionPercent(invoice.getFulfillmentSecurityRetentionPercent());
        indexEntry.setFulfillmentSecurityRetentionValue(invoice.getFulfillmentSecurityRetentionValue());
        indexEntry.setFulfillmentSecurityRetentionCumulativeValue(invoice.getFulfillmentSecurityRetentionCumulativeValue());

        indexEntry.setInternalWageOverall(invoice.getInternalWageOverall());
        indexEntry.setSquadWageOverall(invoice.getSquadWageOverall());
        indexEntry.setCompanyWageOverall(invoice.getCompanyWageOverall());
        indexEntry.setMaterialPurchasePriceOverall(invoice.getMaterialPurchasePriceOverall());
        indexEntry.setMaterialSellingPriceOverall(invoice.getMaterialSellingPriceOverall());
        indexEntry.setExternalServicePurchasePriceOverall(invoice.getExternalServicePurchasePriceOverall());
        indexEntry.setExternalServiceSellingPriceOverall(invoice.getExternalServiceSellingPriceOverall());
        indexEntry.setGeneralDiscount(invoice.getGeneralDiscount());
        indexEntry.setOtherDiscount(invoice.getOtherDiscount());
        indexEntry.setExpectPDFValueOverallNet(invoice.getExpectedPDFValueOverallNet());
        indexEntry.setExpectPDFVAT(invoice.getExpectedPDFVAT());
        indexEntry.setExpectPDFValueOverallVAT(invoice.getExpectedPDFValueOverallVAT());
        indexEntry.setExpectPDFValueOverallGross(invoice.getExpectedPDFValueOverallGross());
        // Same false default for the closed flag, so a null flag and an explicit false index
        // identically.
        indexEntry.setFlagClosed(MoreObjects.firstNonNull(invoice.getFlagClosed(), Boolean.FALSE));
        indexEntry.setClosedOn(invoice.getClosedOn());

        // The closing invoice contributes its id and a trimmed number, with a null number becoming
        // an empty string; its untrimmed number is also collected into the other-invoice-number
        // set further down.
        final Invoice closedByInvoice = invoice.getClosedByInvoice();
        if (null != closedByInvoice) {
            indexEntry.setClosedByInvoiceId(closedByInvoice.getId());
            indexEntry.setClosedByInvoiceNumber(StringUtils.trimToEmpty(closedByInvoice.getInvoiceNumber()));
        }

        // Closer name is trimmed and a null name becomes empty, unlike the other user names copied
        // below, which are stored as returned.
        final User closedByUser = invoice.getClosedByUser();
        if (null != closedByUser) {
            indexEntry.setClosedByUserId(closedByUser.getId());
            indexEntry.setClosedByUserFullName(StringUtils.trimToEmpty(closedByUser.getFullName()));
        }

        // A referencing invoice without a type is recorded as UNKNOWN, so the stored type name is
        // never null once a referencing invoice exists.
        final Invoice referencedByInvoice = invoice.getReferencedByInvoice();
        if (null != referencedByInvoice) {
            indexEntry.setReferenceInvoiceId(referencedByInvoice.getId());
            final EInvoiceType referencedType = MoreObjects.firstNonNull(referencedByInvoice.getInvoiceType(), EInvoiceType.UNKNOWN);
            indexEntry.setReferenceInvoiceType(referencedType.name());
            indexEntry.setReferenceInvoiceNumber(referencedByInvoice.getInvoiceNumber());
        }

        indexEntry.setCancellationRemarks(invoice.getCancellationRemarks());
        indexEntry.setCancellationDebitNote(invoice.getCancellationDebitNote());
        indexEntry.setOptionPrint13bParagraph(invoice.getOptionPrint13bParagraph());
        indexEntry.setOptionPrintSubcontractorParagraph(invoice.getOptionPrintSubcontractorParagraph());
        indexEntry.setOptionPrintStromnetzParagraph(invoice.getOptionPrintStromnetzParagraph());
        indexEntry.setOptionCumulativePrint(invoice.getOptionCumulativePrint());
        indexEntry.setOptionMeasurementPrint(invoice.getOptionMeasurementPrint());
        indexEntry.setOptionMeasurementCumulativePrint(invoice.getOptionMeasurementCumulativePrint());

        final User assignedSquad = invoice.getAssignedSquad();
        if (null != assignedSquad) {
            indexEntry.setAssignedSquadId(assignedSquad.getId());
            indexEntry.setAssignedSquadFullName(assignedSquad.getFullName());
        }

        final User printedByUser = invoice.getPrintedByUser();
        if (null != printedByUser) {
            indexEntry.setPrintedByUserId(printedByUser.getId());
            indexEntry.setPrintedByUserFullName(printedByUser.getFullName());
        }

        indexEntry.setPrintedOn(invoice.getPrintedOn());

        final User accountedByUser = invoice.getAccountedByUser();
        if (null != accountedByUser) {
            indexEntry.setAccountedByUserId(accountedByUser.getId());
            indexEntry.setAccountedByUserFullName(accountedByUser.getFullName());
        }

        final User er2ExportedBy = invoice.getEr2ExportedBy();
        if (null != er2ExportedBy) {
            indexEntry.setEr2ExportedByUserId(er2ExportedBy.getId());
            indexEntry.setEr2ExportedByUserFullName(er2ExportedBy.getFullName());
        }

        indexEntry.setEr2ExportedOn(invoice.getEr2ExportedOn());
        // Downloaded is derived solely from the export timestamp: any non-null value means true,
        // and the invoice has no separate flag read here.
        indexEntry.setEr2Downloaded(invoice.getEr2ExportedOn() != null);

        indexEntry.setMeasurementNumbersString(invoice.getMeasurementNumbers());

        // Discounts are copied field by field into listing items; a null collection yields an
        // empty list, and the result keeps the source collection's iteration order.
        final List<IInvoiceAddendumDiscountListingItem> discountItems = Streams.stream(MoreObjects.firstNonNull(invoice.getInvoiceAddendumDiscounts(), Collections.emptySet()))
                                                                               .map(d -> {
                                                                                   final IInvoiceAddendumDiscountListingItem item = new IInvoiceAddendumDiscountListingItem();

                                                                                   item.setId(d.getId());
                                                                                   item.setEntityState(d.getEntityState());
                                                                                   item.setCreatedOn(d.getCreatedOn());
                                                                                   item.setCreatedBy(d.getCreatedBy());
                                                                                   item.setUpdatedOn(d.getUpdatedOn());
                                                                                   item.setUpdatedBy(d.getUpdatedBy());
                                                                                   item.setAddendumNumber(d.getAddendumNumber());
                                                                                   item.setPercent(d.getPercent());
                                                                                   item.setValueNet(d.getValueNet());

                                                                                   return item;
                                                                               })
                                                                               .collect(ImmutableList.toImmutableList());
        indexEntry.setInvoiceAddendumDiscounts(discountItems);

        // Supplements follow the same rules as discounts: a null collection becomes an empty list,
        // and each item is copied field by field in iteration order.
        final List<IInvoiceSupplementListingItem> supplementItems = Streams.stream(MoreObjects.firstNonNull(invoice.getInvoiceSupplements(), Collections.emptySet()))
                                                                           .map(s -> {
                                                                               final IInvoiceSupplementListingItem item = new IInvoiceSupplementListingItem();

                                                                               item.setId(s.getId());
                                                                               item.setEntityState(s.getEntityState());
                                                                               item.setCreatedOn(s.getCreatedOn());
                                                                               item.setCreatedBy(s.getCreatedBy());
                                                                               item.setUpdatedOn(s.getUpdatedOn());
                                                                               item.setUpdatedBy(s.getUpdatedBy());
                                                                               item.setName(s.getName());
                                                                               item.setPercent(s.getPercent());
                                                                               item.setValue(s.getValue());

                                                                               return item;
                                                                           })
                                                                           .collect(ImmutableList.toImmutableList());
        indexEntry.setInvoiceSupplements(supplementItems);

        // True only for a cancelled invoice whose state timestamp falls on the invoice date; both
        // values must be present, and the time of day is discarded, so a cancellation at 15:30 on
        // the invoice date counts while one at 00:00 the next day does not.
        final boolean cancelledOnInvoiceDate =
                EInvoiceState.CANCELLED.equals(invoiceState) && invoice.getInvoiceDate() != null && invoiceStateSince != null && invoiceStateSince.toLocalDate().equals(invoice.getInvoiceDate());
        indexEntry.setCalculatedCancelledOnInvoiceDate(cancelledOnInvoiceDate);

        // Collects related invoice numbers in a fixed order: the referencing invoice, then the
        // closing invoice, then the invoices this one closed; blank numbers are skipped and a
        // number seen twice is kept once.
        final Set<String> otherInvoiceNumbers = Sets.newLinkedHashSet();
        if (null != referencedByInvoice) {
            final String referencedByInvoiceInvoiceNumber = referencedByInvoice.getInvoiceNumber();
            if (StringUtils.isNotBlank(referencedByInvoiceInvoiceNumber)) {
                otherInvoiceNumbers.add(referencedByInvoiceInvoiceNumber);
            }
        }

        if (null != closedByInvoice) {
            final String closedByInvoiceInvoiceNumber = closedByInvoice.getInvoiceNumber();
            if (StringUtils.isNotBlank(closedByInvoiceInvoiceNumber)) {
                otherInvoiceNumbers.add(closedByInvoiceInvoiceNumber);
            }
        }

        // A null set of closed invoices is treated as empty, so the loop adds nothing.
        final Set<Invoice> closedInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), ImmutableSet.of());
        closedInvoices.forEach(closedInvoice -> {
            final String closedInvoiceInvoiceNumber = closedInvoice.getInvoiceNumber();
            if (StringUtils.isNotBlank(closedInvoiceInvoiceNumber)) {
                otherInvoiceNumbers.add(closedInvoiceInvoiceNumber);
            }
        });
        // Both a list, indexed value by value, and a comma-separated string are kept, e.g. A1 and
        // B2 become "A1, B2"; an empty set gives an empty string.
        indexEntry.setOtherInvoiceNumbers(ImmutableList.copyOf(otherInvoiceNumbers));
        indexEntry.setOtherInvoiceNumbersString(StringUtils.join(otherInvoiceNumbers, ", "));

        return indexEntry;
    }

    /**
     * Builds the Lucene document for one entry; the entry needs a non-null index entry type and
     * id, since both are dereferenced or checked for null here. Fields go in three groups:
     * identity and stored source, keyword and full-text fields, then date, numeric and sort
     * fields. Most helper calls return an optional field that is added only when present; the
     * catch-all field reads values already in the document, so anything meant to feed it must be
     * added before it.
     */
    @Nonnull
    public IndexDocument mapToDocument(@Nonnull final InvoiceIndexEntry invoiceIndexEntry) {
        final Document document = new Document();

        final String documentId = documentId(invoiceIndexEntry);
        final String type = invoiceIndexEntry.getIndexEntryType().name();

        // A serialization failure does not stop indexing: the document is still built with an
        // empty stored source and every other field.
        String source;
        try {
            source = invoiceIndexEntrySerializer.serialize(invoiceIndexEntry);
        } catch (JsonProcessingException e) {
            source = StringUtils.EMPTY;
        }

        // Id and type are indexed untokenized so they match as whole values; the source is added
        // unconditionally because store returns the field directly rather than an optional.
        LuceneHelper.notTokenized(EInvoiceIndexField._ID, documentId).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField._TYPE, type).ifPresent(document::add);
        document.add(LuceneHelper.store(EInvoiceIndexField._SOURCE, source));

        // The same type name is written again under ENTRY_TYPE, a field name separate from _TYPE.
        LuceneHelper.notTokenized(EInvoiceIndexField.ENTRY_TYPE, type).ifPresent(document::add);

        LuceneHelper.numeric(EInvoiceIndexField.INVOICE__ID, invoiceIndexEntry.getId()).ifPresent(document::add);

        LuceneHelper.dateTimeStr(EInvoiceIndexField.INVOICE__CREATED_ON, invoiceIndexEntry.getCreatedOn()).ifPresent(document::add);
        LuceneHelper.dateTimeStr(EInvoiceIndexField.INVOICE__UPDATED_ON, invoiceIndexEntry.getUpdatedOn()).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__CREATED_BY, invoiceIndexEntry.getCreatedBy()).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__UPDATED_BY, invoiceIndexEntry.getUpdatedBy()).ifPresent(document::add);

        // Missing enum values fall back to INVALID or UNKNOWN, so a null state or type is indexed
        // under that constant's name instead of being left out.
        final EntityState entityState = MoreObjects.firstNonNull(invoiceIndexEntry.getEntityState(), EntityState.INVALID);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__ENTITY_STATE, entityState.name()).ifPresent(document::add);

        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoiceIndexEntry.getInvoiceState(), EInvoiceState.UNKNOWN);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__INVOICE_STATE, invoiceState.name()).ifPresent(document::add);

        final EInvoiceType invoiceType = MoreObjects.firstNonNull(invoiceIndexEntry.getInvoiceType(), EInvoiceType.UNKNOWN);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__INVOICE_TYPE, invoiceType.name()).ifPresent(document::add);

        // Indexed as the text "true" or "false"; a missing flag counts as false.
        final boolean cancelledOnInvoiceDate = MoreObjects.firstNonNull(invoiceIndexEntry.getCalculatedCancelledOnInvoiceDate(), false);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__CANCELLED_ON_INVOICE_DATE, Boolean.toString(cancelledOnInvoiceDate)).ifPresent(document::add);

        LuceneHelper.numeric(EInvoiceIndexField.INVOICE__STAGE_ID, invoiceIndexEntry.getStageId()).ifPresent(document::add);
        LuceneHelper.numeric(EInvoiceIndexField.INVOICE__ENTITY_ID, invoiceIndexEntry.getEntityId()).ifPresent(document::add);
        // Stage and entity numbers are each indexed twice into the same field, once with the
        // configured prefix stripped and once as stored, so a search for either form matches; when
        // the number lacks the prefix, both values are identical.
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__STAGE_NUMBER, StringUtils.removeStart(invoiceIndexEntry.getStageNumber(),
                                                                                                    configService.getStageOrEntityNumberPrefix()))
                    .ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__STAGE_NUMBER, invoiceIndexEntry.getStageNumber()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__STAGE_ALIAS, invoiceIndexEntry.getStageAlias()).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__ENTITY_NUMBER, StringUtils.removeStart(invoiceIndexEntry.getEntityNumber(),
                                                                                                       configService.getStageOrEntityNumberPrefix()))
                    .ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__ENTITY_NUMBER, invoiceIndexEntry.getEntityNumber()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__ENTITY_ALIAS, invoiceIndexEntry.getEntityAlias()).ifPresent(document::add);

        // Quotation numbers are likewise indexed with and without slashes, e.g. 12/345 is also
        // findable as 12345.
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__QUOTATION_NUMBER, StringUtils.remove(invoiceIndexEntry.getQuotationNumber(), "/"))
                    .ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__QUOTATION_NUMBER, invoiceIndexEntry.getQuotationNumber()).ifPresent(document::add);

        // removeInvoicePrefix rejects null, so a null number is passed on as null; otherwise the
        // part from the first digit on is indexed next to the full number, e.g. AB-1234 adds both
        // 1234 and AB-1234.
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_NUMBER, null == invoiceIndexEntry.getInvoiceNumber() ? null : removeInvoicePrefix(invoiceIndexEntry.getInvoiceNumber())).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_NUMBER, invoiceIndexEntry.getInvoiceNumber()).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__COST_CENTER, invoiceIndexEntry.getCostCenter()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__CONTACT_PERSON, invoiceIndexEntry.getContactPerson()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__ORDER_NUMBER, invoiceIndexEntry.getOrderNumber()).ifPresent(document::add);
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__CREDIT_VOUCHER_NUMBER, invoiceIndexEntry.getCreditVoucherNumber()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__CONSTRUCTION_SITE, invoiceIndexEntry.getConstructionSite()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__ORDER_DESCRIPTION, invoiceIndexEntry.getOrderDescription()).ifPresent(document::add);

        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_NAME, invoiceIndexEntry.getInvoiceName()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_ADDRESS_NAME, invoiceIndexEntry.getInvoiceAddressName()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_ADDRESS_STREET, invoiceIndexEntry.getInvoiceAddressStreet()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_ADDRESS_SUFFIX, invoiceIndexEntry.getInvoiceAddressSuffix()).ifPresent(document::add);

        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_REF_ADDRESS_NAME, invoiceIndexEntry.getInvoiceRefAddressName()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_REF_ADDRESS_STREET, invoiceIndexEntry.getInvoiceRefAddressStreet()).ifPresent(document::add);
        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__INVOICE_REF_ADDRESS_SUFFIX, invoiceIndexEntry.getInvoiceRefAddressSuffix()).ifPresent(document::add);

        LuceneHelper.tokenized(EInvoiceIndexField.INVOICE__PRIMARY_RESPONSIBLE_USER__FULL_NAME, invoiceIndexEntry.getPrimaryResponsibleFulLName())
                    .ifPresent(document::add);

        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__FINANCE_DEBTOR_ACCOUNT_NUMBER, invoiceIndexEntry.getFinanceDebtorAccountNumber()).ifPresent(document::add);

        // Each measurement number becomes a separate value of one field, so a query on any single
        // number matches; a null list adds nothing.
        final List<String> measurementNumbers = MoreObjects.firstNonNull(invoiceIndexEntry.getMeasurementNumbers(), ImmutableList.of());
        measurementNumbers.forEach(item -> LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__MEASUREMENT_NUMBER, item).ifPresent(document::add));

        // Related invoice numbers are added the same way, letting a search for a linked invoice's
        // number also find this invoice.
        final List<String> otherInvoiceNumbers = MoreObjects.firstNonNull(invoiceIndexEntry.getOtherInvoiceNumbers(), ImmutableList.of());
        otherInvoiceNumbers.forEach(item -> LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__OTHER_INVOICE_NUMBER, item).ifPresent(document::add));

        // The catch-all text is built here from the fields already in the document; fields added
        // after this point, such as the dates and sort values, never reach it.
        final String allFromDocument = allFromDocument(document);
        LuceneHelper.tokenized(EInvoiceIndexField._ALL, allFromDocument).ifPresent(document::add);

        // Date-only fields; the state-since timestamp further down is reduced to its date so it is
        // indexed the same way as these.
        LuceneHelper.dateIdx(EInvoiceIndexField.INVOICE__INVOICE_DATE_EPOCH, invoiceIndexEntry.getInvoiceDate()).ifPresent(document::add);
        LuceneHelper.dateIdx(EInvoiceIndexField.INVOICE__POSTING_DATE_EPOCH, invoiceIndexEntry.getPostingDate()).ifPresent(document::add);

        LuceneHelper.dateIdx(EInvoiceIndexField.INVOICE__CANCELLATION_DATE_PERIOD_EPOCH, invoiceIndexEntry.getCancellationDate()).ifPresent(document::add);

        // Unlike the dates above, the update time keeps its time of day here.
        LuceneHelper.dateTimeIdx(EInvoiceIndexField.INVOICE__UPDATED_ON_EPOCH, invoiceIndexEntry.getUpdatedOn()).ifPresent(document::add);

        // The guard is needed because toLocalDate would throw on a null timestamp; the time of day
        // is dropped.
        if (null != invoiceIndexEntry.getInvoiceStateSince()) {
            LuceneHelper.dateIdx(EInvoiceIndexField.INVOICE__INVOICE_STATE_SINCE_EPOCH, invoiceIndexEntry.getInvoiceStateSince().toLocalDate()).ifPresent(document::add);
        }

        LuceneHelper.numeric(EInvoiceIndexField.INVOICE__PRIMARY_RESPONSIBLE_USER_ID, invoiceIndexEntry.getPrimaryResponsibleUserId()).ifPresent(document::add);
        // The primitive flag is always written, as "true" or "false".
        LuceneHelper.notTokenized(EInvoiceIndexField.INVOICE__ER2_DOWNLOADED, String.valueOf(invoiceIndexEntry.isEr2Downloaded())).ifPresent(document::add);

        LuceneHelper.sort(EInvoiceIndexField.SORT_INVOICE__CREATED_ON, invoiceIndexEntry.getCreatedOn()).ifPresent(document::add);
        LuceneHelper.sort(EInvoiceIndexField.SORT_INVOICE__UPDATED_ON, invoiceIndexEntry.getUpdatedOn()).ifPresent(document::add);
        // The invoice date sorts by days since the epoch, e.g. the day after the epoch gives 1;
        // the null check is needed because toEpochDay is called directly.
        if (null != invoiceIndexEntry.getInvoiceDate()) {
            LuceneHelper.sort(EInvoiceIndexField.SORT_INVOICE__INVOICE_DATE, Long.valueOf(invoiceIndexEntry.getInvoiceDate().toEpochDay())).ifPresent(document::add);
        }

        // The returned wrapper carries the same id and type that were written into _ID and _TYPE.
        return IndexDocument.of(documentId, type, document);
    }

    /**
     * Cuts the invoice number at its first digit, dropping any leading prefix.
     */
    @Nonnull
    @VisibleForTesting
    static String removeInvoicePrefix(@NonNull final String invoiceNumber) {
        // indexOfAny yields the position of the first digit, and the substring starts there, e.g.
        // AB-1234 has its first digit at index 3 and gives 1234; a number starting with a digit
        // comes back unchanged.
        final int firstIndex = StringUtils.indexOfAny(invoiceNumber, "0123456789");
        return StringUtils.substring(invoiceNumber, firstIndex);
    }

    @Nonnull
    @VisibleForTesting
    public static String documentId(@NonNull final InvoiceIndexEntry invoiceIndexEntry) {
        // Builds the id from the entry's own type and id, the same value mapToDocument writes into
        // _ID; a null entry id throws through the Lombok check on the overload.
        return documentId(invoiceIndexEntry.getIndexEntryType(), invoiceIndexEntry.getId());
    }

    @Nonnull
    @VisibleForTesting
    public static String documentId(final EIndexEntryType indexEntryType, @NonNull final Long id) {
        // Joins the type's string form and the id with an underscore, e.g. a null type and id 42
        // give x_42.
        return ID_JOINER.join(indexEntryType, id);
    }

    /**
     * Builds the catch-all text from the fields named in CATCH_ALL_FIELDS, in that list's order.
     * For each name, Document.get returns the first value added under it, so a multi-valued or
     * twice-indexed field contributes only its first value. Values are trimmed, blanks skipped and
     * repeats across fields kept once, then joined by spaces, e.g. "A1 ", "A1" and "Main St" give
     * "A1 Main St".
     */
    @Nonnull
    private static String allFromDocument(@NonNull final Document document) {
        final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

        EInvoiceIndexField.CATCH_ALL_FIELDS.forEach(EIndexField -> {
            final String fieldName = EIndexField.fieldName();
            final String value = StringUtils.trimToEmpty(document.get(fieldName));

            if (StringUtils.isNotBlank(value)) {
                allFieldValuesCollector.add(value);
            }
        });

        return ALL_JOINER.join(allFieldValuesCollector);
    }

}

/*
 * Converts invoice entities, listing projections and search-index entries into response objects,
 * and writes request data, PDF-extraction results or a source invoice back into Invoice entities.
 * Read paths start at map(Invoice, ...) or the page mappers. They hand child collections to the
 * smaller map overloads, to InvoicePositionMapper and to ProjectMapper. The write paths are
 * merge(InvoiceUpdateBucket, ...), the PDF-import merge and mergeAsVoucher; each changes the
 * entity it is given and returns that same instance. Whenever a child joins or leaves a
 * collection, the write paths also set or clear the child's invoice reference, so both sides of
 * the link stay in step. Spreadsheet export rows and autocomplete and search responses are built
 * here as well.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.invoice.InvoiceModificationRequest;
import de.minerel.erp.common.request.invoice.InvoicePositionUpdateItem;
import de.minerel.erp.common.request.invoice.InvoiceSupplementUpdateItem;
import de.minerel.erp.common.response.invoice.ClosingInvoiceCommon;
import de.minerel.erp.common.response.invoice.ClosingInvoiceListCommon;
import de.minerel.erp.common.response.invoice.CreditVoucherImportResultCommon;
import de.minerel.erp.common.response.invoice.CreditVoucherImportResultListCommon;
import de.minerel.erp.common.response.invoice.InvoiceAddendumDiscountCommon;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentCommon;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteItemCommon;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteResponse;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementCommon;
import de.minerel.erp.common.response.invoice.InvoicePageCommon;
import de.minerel.erp.common.response.invoice.InvoicePositionsCommon;
import de.minerel.erp.common.response.invoice.InvoiceSupplementCommon;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteItemCommon;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteResponse;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.search.InvoiceSearchItem;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.invoice.CreditVoucherImportResult;
import de.minerel.erp.service.model.internal.invoice.DailySaleOutInvoice;
import de.minerel.erp.service.model.internal.invoice.EImportResultType;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.IInvoiceListingItem;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceSupplementUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceUpdateBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.InvoiceSearchItemBucket;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceAttachmentType;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceSource;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementViewType;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.InvoiceIndexEntry;
import de.minerel.erp.service.model.search.InvoiceIndexSearchResult;
import de.minerel.erp.service.model.search.SearchResultItem;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * Spring bean built through the Lombok-generated constructor, which receives every final field
 * below. The class keeps no per-call state in fields. Everything a call needs comes in through its
 * arguments or through the injected collaborators, so one instance can serve all callers.
 */
@Service
@Log4j2
@RequiredArgsConstructor
public class InvoiceMapper {

    /**
     * Joins import error lines with a line break and skips null entries instead of failing on
     * them. Example: the entries a, null and b become a, a line break, then b. The PDF-import
     * merge uses it before cutting the text to 2000 characters.
     */
    private final static Joiner IMPORT_ERROR_JOINER = Joiner.on("\n").skipNulls();

    /**
     * Its currentUserName method is passed as a supplier into the position and supplement merges
     * performed through BaseMapper.merge.
     */
    private final AuthenticationHelper authenticationHelper;
    /**
     * Read for the stage-or-entity number prefix. The spreadsheet export uses it to compute the
     * cost unit, and the search-item mapping passes it as a message argument.
     */
    private final ConfigService configService;
    /**
     * Resolves the display label of a search index field. The company name and the number prefix
     * are passed as message arguments.
     */
    private final MessageService messageService;
    /**
     * Creates the fresh child entities that every write path attaches: positions, supplements,
     * addendum discounts and measurement links. Nothing in this class instantiates those types
     * with new.
     */
    private final EntityFactory entityFactory;
    /**
     * Maps the whole position collection of an invoice, but only in the detailed mapping when
     * includePositions is true.
     */
    private final InvoicePositionMapper invoicePositionMapper;
    /**
     * Turns the root and detail highlights of a search bucket into lists of response highlight
     * items.
     */
    private final HighlightMapper highlightMapper;
    /**
     * Used only when the invoice's quotation has a project. The listing and index mappings instead
     * build a slim ProjectCommon by hand, with just id, name, reference id and cost bearer.
     */
    private final ProjectMapper projectMapper;
    /**
     * Supplies the authenticated user at the start of the two merge paths that need it. It also
     * answers the privilege check that hides some cost figures when a measurement is mapped.
     */
    private final UserService userService;
    /**
     * Provides the company name, which is passed as a message argument when search field labels
     * are resolved.
     */
    private final CompanyConfig companyConfig;

    @Nonnull
    public InvoiceCommon map(@NonNull final Invoice item, @NonNull final Function<Invoice, Boolean> closingInvoiceFN) {
        // Delegates with all four include flags set to true, so the result is as complete as the
        // detailed overload can make it.
        return this.map(item, true, true, true, true, closingInvoiceFN);
    }

    /**
     * Builds the response field by field from the entity. The four flags switch off the collection
     * mappings for measurements, positions, closing invoices and attachments. Quotation data, user
     * references, addendum discounts and supplements are always mapped. Null collections count as
     * empty, and null state, type and source enums are reported as UNKNOWN, so these three strings
     * are never null in the result.
     */
    @Nonnull
    public InvoiceCommon map(@NonNull final Invoice entity,
                             final boolean includeMeasurement, final boolean includePositions,
                             final boolean includeClosingPositionIds, final boolean includeAttachments,
                             @NonNull final Function<Invoice, Boolean> closingInvoiceFN) {
        InvoiceCommon invoiceCommon = new InvoiceCommon();
        // BaseMapper.map runs before the explicit setters. For any field it also writes, the
        // assignments that follow therefore decide the final value.
        BaseMapper.map(entity, invoiceCommon);
        invoiceCommon.setId(entity.getId());
        // A null invoice number becomes an empty string, and surrounding whitespace is removed.
        // The closed-by invoice number further down is treated the same way.
        invoiceCommon.setInvoiceNumber(trimToEmpty(entity.getInvoiceNumber()));
        invoiceCommon.setContactPerson(entity.getContactPerson());
        invoiceCommon.setOrderDate(entity.getOrderDate());
        invoiceCommon.setOrderDescription(entity.getOrderDescription());
        invoiceCommon.setOrderNumber(entity.getOrderNumber());
        invoiceCommon.setInvoiceDate(entity.getInvoiceDate());
        invoiceCommon.setPostingDate(entity.getPostingDate());
        invoiceCommon.setVoucherNumber(entity.getVoucherNumber());
        invoiceCommon.setCreditVoucherNumber(entity.getCreditVoucherNumber());
        // The response's internal partial number is filled from the entity's internal partial
        // final number, not from a field of the same name.
        invoiceCommon.setInternalPartialNumber(entity.getInternalPartialFinalNumber());
        invoiceCommon.setCumulativeNumber(entity.getCumulativeNumber());
        invoiceCommon.setCostCenter(entity.getCostCenter());
        invoiceCommon.setConstructionSite(entity.getConstructionSite());
        invoiceCommon.setProjectExecutionStartDate(entity.getProjectExecutionStartDate());
        invoiceCommon.setProjectExecutionEndDate(entity.getProjectExecutionEndDate());
        invoiceCommon.setImportErrors(entity.getImportErrors());
        invoiceCommon.setImportFileName(entity.getImportFileName());

        invoiceCommon.setAdditionalInfoHeader1(entity.getAdditionalInfoHeader1());
        invoiceCommon.setAdditionalInfoDetail1(entity.getAdditionalInfoDetail1());

        invoiceCommon.setAdditionalInfoHeader2(entity.getAdditionalInfoHeader2());
        invoiceCommon.setAdditionalInfoDetail2(entity.getAdditionalInfoDetail2());

        invoiceCommon.setAdditionalInfoHeader3(entity.getAdditionalInfoHeader3());
        invoiceCommon.setAdditionalInfoDetail3(entity.getAdditionalInfoDetail3());

        invoiceCommon.setAttachments(entity.getAttachments());
        invoiceCommon.setAdditionalAttachments(entity.getAdditionalAttachments());
        invoiceCommon.setFooterText(entity.getFooterText());

        // A missing state becomes UNKNOWN before name() is called. Without the fallback, calling
        // name() on a null enum would throw.
        EInvoiceState invoiceState = MoreObjects.firstNonNull(entity.getInvoiceState(), EInvoiceState.UNKNOWN);
        invoiceCommon.setInvoiceState(invoiceState.name());
        invoiceCommon.setInvoiceStateSince(entity.getInvoiceStateSince());

        // The type uses the same UNKNOWN fallback as the state. The free-text type comment is
        // copied unchanged.
        EInvoiceType invoiceType = MoreObjects.firstNonNull(entity.getInvoiceType(), EInvoiceType.UNKNOWN);
        invoiceCommon.setInvoiceType(invoiceType.name());

        invoiceCommon.setInvoiceTypeComment(entity.getInvoiceTypeComment());

        // The source follows the same rule: a null source is reported as the name of UNKNOWN.
        EInvoiceSource invoiceSource = MoreObjects.firstNonNull(entity.getInvoiceSource(), EInvoiceSource.UNKNOWN);
        invoiceCommon.setInvoiceSource(invoiceSource.name());

        // Only the id of the linked address is exposed. Name, street and the other address parts
        // come from the invoice's own copied text fields, so they show the values stored on the
        // invoice rather than the current address record.
        Address invoiceAddress = entity.getInvoiceAddress();
        if (null != invoiceAddress) {
            invoiceCommon.setInvoiceAddressId(invoiceAddress.getId());
        }

        invoiceCommon.setInvoiceName(entity.getInvoiceName());
        invoiceCommon.setInvoiceAddressSuffix(entity.getInvoiceAddressSuffix());
        invoiceCommon.setInvoicePoBox(entity.getInvoicePoBox());
        invoiceCommon.setInvoiceStreet(entity.getInvoiceStreet());
        invoiceCommon.setInvoiceStreetNo(entity.getInvoiceStreetNo());
        invoiceCommon.setInvoiceZip(entity.getInvoiceZip());
        invoiceCommon.setInvoiceCity(entity.getInvoiceCity());
        invoiceCommon.setInvoiceCountry(entity.getInvoiceCountry());
        invoiceCommon.setInvoiceEmail(entity.getInvoiceEmail());
        invoiceCommon.setInvoicePortal(entity.getInvoicePortal());
        invoiceCommon.setInvoiceRemarks(entity.getInvoiceRemarks());

        // The reference address follows the same pattern: id from the linked address when present,
        // text fields from the invoice's own copies.
        Address invoiceRefAddress = entity.getInvoiceRefAddress();
        if (null != invoiceRefAddress) {
            invoiceCommon.setInvoiceRefAddressId(invoiceRefAddress.getId());
        }

        invoiceCommon.setInvoiceRefName(entity.getInvoiceRefName());
        invoiceCommon.setInvoiceRefAddressSuffix(entity.getInvoiceRefAddressSuffix());
        invoiceCommon.setInvoiceRefPoBox(entity.getInvoiceRefPoBox());
        invoiceCommon.setInvoiceRefStreet(entity.getInvoiceRefStreet());
        invoiceCommon.setInvoiceRefStreetNo(entity.getInvoiceRefStreetNo());
        invoiceCommon.setInvoiceRefZip(entity.getInvoiceRefZip());
        invoiceCommon.setInvoiceRefCity(entity.getInvoiceRefCity());
        invoiceCommon.setInvoiceRefCountry(entity.getInvoiceRefCountry());
        invoiceCommon.setInvoiceRefEmail(entity.getInvoiceRefEmail());
        invoiceCommon.setInvoiceRefPortal(entity.getInvoiceRefPortal());
        invoiceCommon.setInvoiceRefRemarks(entity.getInvoiceRefRemarks());

        invoiceCommon.setFinanceCompanyNumber(entity.getFinanceCompanyNumber());
        invoiceCommon.setFinanceAccountingText(entity.getFinanceAccountingText());
        invoiceCommon.setFinanceTimeForPayment(entity.getFinanceTimeForPayment());
        invoiceCommon.setFinanceCashDiscountTime1(entity.getFinanceCashDiscountTime1());
        invoiceCommon.setFinanceCashDiscount1(entity.getFinanceCashDiscount1());
        invoiceCommon.setFinanceCashDiscountTime2(entity.getFinanceCashDiscountTime2());
        invoiceCommon.setFinanceCashDiscount2(entity.getFinanceCashDiscount2());
        invoiceCommon.setFinanceDebtorAccountNumber(entity.getFinanceDebtorAccountNumber());
        invoiceCommon.setFinanceRoutingReferenceId(entity.getFinanceRoutingReferenceId());

        // Only the id of the linked tax key is exposed. The tax key value and account strings are
        // read from the invoice's stored copies below.
        TaxKey financeTaxKey = entity.getFinanceTaxKey();
        if (null != financeTaxKey) {
            invoiceCommon.setFinanceTaxKeyId(financeTaxKey.getId());
        }

        invoiceCommon.setFinanceTaxKeyValue(entity.getFinanceTaxKeyValue());
        invoiceCommon.setFinanceAccount(entity.getFinanceAccount());
        invoiceCommon.setVatPercent(entity.getVatPercent());
        invoiceCommon.setVatValue(entity.getVatValue());

        // A null security-retention flag becomes false, so the client always receives a boolean.
        invoiceCommon.setFlagSecurityRetention(MoreObjects.firstNonNull(entity.getFlagSecurityRetention(), Boolean.FALSE));
        invoiceCommon.setSubtotalWithoutDiscountValueNet(entity.getSubtotalWithoutDiscountValueNet());
        invoiceCommon.setSubtotalWithDiscountValueNet(entity.getSubtotalWithDiscountValueNet());
        invoiceCommon.setTotalDiscountValueNet(entity.getTotalDiscountValueNet());
        invoiceCommon.setTotalValueNet(entity.getTotalValueNet());
        invoiceCommon.setTotalValueGross(entity.getTotalValueGross());
        invoiceCommon.setVatPercent(entity.getVatPercent());
        invoiceCommon.setVatValue(entity.getVatValue());

        invoiceCommon.setInvoiceDueValueGross(entity.getInvoiceDueValueGross());
        invoiceCommon.setWarrantySecurityRetentionPercent(entity.getWarrantySecurityRetentionPercent());
        invoiceCommon.setWarrantySecurityRetentionValue(entity.getWarrantySecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionPercent(entity.getFulfillmentSecurityRetentionPercent());
        invoiceCommon.setFulfillmentSecurityRetentionValue(entity.getFulfillmentSecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionCumulativeValue(entity.getFulfillmentSecurityRetentionCumulativeValue());

        invoiceCommon.setInternalWageOverall(entity.getInternalWageOverall());
        invoiceCommon.setSquadWageOverall(entity.getSquadWageOverall());
        invoiceCommon.setCompanyWageOverall(entity.getCompanyWageOverall());
        invoiceCommon.setMaterialPurchasePriceOverall(entity.getMaterialPurchasePriceOverall());
        invoiceCommon.setMaterialSellingPriceOverall(entity.getMaterialSellingPriceOverall());
        invoiceCommon.setExternalServicePurchasePriceOverall(entity.getExternalServicePurchasePriceOverall());
        invoiceCommon.setExternalServiceSellingPriceOverall(entity.getExternalServiceSellingPriceOverall());

        invoiceCommon.setExpectPDFValueOverallNet(entity.getExpectedPDFValueOverallNet());
        invoiceCommon.setExpectPDFVAT(entity.getExpectedPDFVAT());
        invoiceCommon.setExpectPDFValueOverallVAT(entity.getExpectedPDFValueOverallVAT());
        invoiceCommon.setExpectPDFValueOverallGross(entity.getExpectedPDFValueOverallGross());

        invoiceCommon.setGeneralDiscount(entity.getGeneralDiscount());
        invoiceCommon.setOtherDiscount(entity.getOtherDiscount());

        // The closed flag also defaults to false when the entity holds null. mergeAsVoucher stores
        // exactly that null on new vouchers.
        invoiceCommon.setFlagClosed(MoreObjects.firstNonNull(entity.getFlagClosed(), false));
        invoiceCommon.setClosedOn(entity.getClosedOn());

        // The closed-by invoice and closed-by user each produce an id and a trimmed label. When
        // either is absent, its label becomes an empty string and its id is left unset.
        Invoice closedByInvoice = entity.getClosedByInvoice();
        if (null != closedByInvoice) {
            invoiceCommon.setClosedByInvoiceId(closedByInvoice.getId());
            invoiceCommon.setClosedByInvoiceNumber(StringUtils.trimToEmpty(closedByInvoice.getInvoiceNumber()));
        } else {
            invoiceCommon.setClosedByInvoiceNumber("");
        }

        // The user's full name is trimmed with null turned into an empty string. The responsible,
        // squad, printing, accounting and export users further down get their names copied
        // untrimmed.
        User closedByUser = entity.getClosedByUser();
        if (null != closedByUser) {
            invoiceCommon.setClosedByUserId(closedByUser.getId());
            invoiceCommon.setClosedByUserFullName(StringUtils.trimToEmpty(closedByUser.getFullName()));
        } else {
            invoiceCommon.setClosedByUserFullName("");
        }

        // Reference fields are filled only when a referencing invoice exists. Its type falls back
        // to UNKNOWN like the invoice's own type, but its number is copied without trimming.
        Invoice referencedByInvoice = entity.getReferencedByInvoice();
        if (null != referencedByInvoice) {
            invoiceCommon.setReferenceInvoiceId(referencedByInvoice.getId());
            EInvoiceType referencedInvoiceType = MoreObjects.firstNonNull(referencedByInvoice.getInvoiceType(), EInvoiceType.UNKNOWN);
            invoiceCommon.setReferenceInvoiceType(referencedInvoiceType.name());
            invoiceCommon.setReferenceInvoiceNumber(referencedByInvoice.getInvoiceNumber());
        }

        invoiceCommon.setCancellationDebitNote(entity.getCancellationDebitNote());
        invoiceCommon.setCancellationRemarks(entity.getCancellationRemarks());
        invoiceCommon.setCancellationDate(entity.getCancellationDate());
        invoiceCommon.setCancellationPeriod(entity.getCancellationPeriod());
        invoiceCommon.setOptionPrint13bParagraph(entity.getOptionPrint13bParagraph());
        invoiceCommon.setOptionPrintSubcontractorParagraph(entity.getOptionPrintSubcontractorParagraph());
        invoiceCommon.setOptionPrintStromnetzParagraph(entity.getOptionPrintStromnetzParagraph());
        invoiceCommon.setOptionCumulativePrint(entity.getOptionCumulativePrint());
        invoiceCommon.setOptionMeasurementPrint(entity.getOptionMeasurementPrint());
        invoiceCommon.setOptionMeasurementCumulativePrint(entity.getOptionMeasurementCumulativePrint());

        // Each closed invoice goes through mapClosingInvoice, which asks closingInvoiceFN for the
        // selected flag. When the flag is off, the closing list stays unset rather than empty.
        if (includeClosingPositionIds) {
            Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(entity.getClosedInvoices(), ImmutableSet.of());
            List<ClosingInvoiceCommon> closingInvoiceCommons = this.mapClosingInvoice(closingInvoices, closingInvoiceFN).getItems();
            invoiceCommon.setClosingInvoices(closingInvoiceCommons);
        }

        // Attachments are mapped through mapInvoiceAttachments, and only its item list is kept;
        // the count it computes is dropped here.
        if (includeAttachments) {
            Iterable<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(entity.getInvoiceAttachments(), ImmutableSet.of());
            List<InvoiceAttachmentCommon> invoiceAttachmentCommons = mapInvoiceAttachments(invoiceAttachments).getItems();
            invoiceCommon.setInvoiceAttachments(invoiceAttachmentCommons);
        }

        // The measurement number text is copied in every case, even when the measurement list and
        // id list below are skipped.
        invoiceCommon.setMeasurementNumbers(entity.getMeasurementNumbers());

        // Each measurement link is mapped through map(InvoiceMeasurement). The id list comes from
        // a second pass over the same links.
        if (includeMeasurement) {
            Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(entity.getInvoiceMeasurements(), ImmutableSet.of());

            List<InvoiceMeasurementCommon> measurementCommons = Streams.stream(invoiceMeasurements)
                    .map(this::map)
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setMeasurements(measurementCommons);

            // Null measurements are filtered out before getId is called, so a link without a
            // measurement contributes no id.
            ImmutableList<Long> measurementIds = Streams.stream(invoiceMeasurements)
                    .map(InvoiceMeasurement::getMeasurement).filter(Objects::nonNull)
                    .map(Measurement::getId)
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setMeasurementIds(measurementIds);
        }

        // The quotation fills both the quotation fields and the stage fields, using the same id
        // for quotationId and stageId. It also supplies alias, number and version.
        Quotation stage = entity.getQuotation();
        if (null != stage) {
            invoiceCommon.setQuotationId(stage.getId());
            invoiceCommon.setQuotationNumber(stage.getQuotationNumber());

            invoiceCommon.setStageId(stage.getId());
            invoiceCommon.setAlias(stage.getAlias());
            invoiceCommon.setQentityNumber(stage.getQNumber());

            invoiceCommon.setStageVersion(stage.getVersion());

            // ProjectMapper maps the project in full here. This is unlike the listing and index
            // paths, which fill only four project fields.
            Project project = stage.getProject();
            if (null != project) {
                ProjectCommon projectCommon = projectMapper.map(project);
                invoiceCommon.setProject(projectCommon);
            }

        }

        // Positions are mapped as a whole collection by InvoicePositionMapper, with null treated
        // as an empty set.
        if (includePositions) {
            Iterable<InvoicePosition> invoicePositions = MoreObjects.firstNonNull(entity.getInvoicePositions(), ImmutableSet.of());
            InvoicePositionsCommon invoicePositionsCommon = this.invoicePositionMapper.map(invoicePositions);
            invoiceCommon.setInvoicePositions(invoicePositionsCommon);
        }

        // For each optional user, id and full name are set together, or both stay unset when the
        // user is missing.
        User primaryResponsibleUser = entity.getPrimaryResponsibleUser();
        if (null != primaryResponsibleUser) {
            invoiceCommon.setPrimaryResponsibleUserId(primaryResponsibleUser.getId());
            invoiceCommon.setPrimaryResponsibleUserFullName(primaryResponsibleUser.getFullName());
        }

        User assignedSquad = entity.getAssignedSquad();
        if (null != assignedSquad) {
            invoiceCommon.setAssignedSquadId(assignedSquad.getId());
            invoiceCommon.setAssignedSquadFullName(assignedSquad.getFullName());
        }

        // printedOn is copied even when no printing user is linked. The export date below is
        // handled the same way.
        User printedByUser = entity.getPrintedByUser();
        if (null != printedByUser) {
            invoiceCommon.setPrintedByUserId(printedByUser.getId());
            invoiceCommon.setPrintedByUserFullName(printedByUser.getFullName());
        }
        invoiceCommon.setPrintedOn(entity.getPrintedOn());

        User accountedByUser = entity.getAccountedByUser();
        if (null != accountedByUser) {
            invoiceCommon.setAccountedByUserId(accountedByUser.getId());
            invoiceCommon.setAccountedByUserFullName(accountedByUser.getFullName());
        }

        User er2ExportedByUser = entity.getEr2ExportedBy();
        if (null != er2ExportedByUser) {
            invoiceCommon.setEr2ExportedByUserId(er2ExportedByUser.getId());
            invoiceCommon.setEr2ExportedByUserFullName(er2ExportedByUser.getFullName());
        }
        invoiceCommon.setEr2ExportedOn(entity.getEr2ExportedOn());

        // Payment conditions are trimmed, with null turned into an empty string.
        invoiceCommon.setPaymentConditions(trimToEmpty(entity.getPaymentConditions()));

        // Addendum discounts and supplements are mapped regardless of the include flags. Even page
        // mappings with every flag off therefore contain them. ImmutableList.copyOf takes a
        // snapshot of the mapped items.
        final Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts = MoreObjects.firstNonNull(entity.getInvoiceAddendumDiscounts(), ImmutableSet.of());
        final Iterable<InvoiceAddendumDiscountCommon> invoiceAddendumDiscountsCommon = mapInvoiceAddendumDiscounts(invoiceAddendumDiscounts);
        invoiceCommon.setInvoiceAddendumDiscounts(ImmutableList.copyOf(invoiceAddendumDiscountsCommon));

        final Set<InvoiceSupplement> invoiceSupplements = MoreObjects.firstNonNull(entity.getInvoiceSupplements(), ImmutableSet.of());
        final Iterable<InvoiceSupplementCommon> invoiceSupplementCommons = mapInvoiceSupplements(invoiceSupplements);
        invoiceCommon.setInvoiceSupplements(ImmutableList.copyOf(invoiceSupplementCommons));

        return invoiceCommon;
    }

    @Nonnull
    public Iterable<InvoiceAddendumDiscountCommon> mapInvoiceAddendumDiscounts(@NonNull final Iterable<InvoiceAddendumDiscount> invoiceAddendumDiscounts) {
        return Streams.stream(invoiceAddendumDiscounts)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * The object returned by BaseMapper.map is used as the result, and three fields are set on top
     * of it. The discountable net value is not part of this response.
     */
    @Nonnull
    public InvoiceAddendumDiscountCommon map(@NonNull final InvoiceAddendumDiscount invoiceAddendumDiscount) {
        final InvoiceAddendumDiscountCommon invoiceAddendumDiscountCommon = BaseMapper.map(invoiceAddendumDiscount, new InvoiceAddendumDiscountCommon());
        invoiceAddendumDiscountCommon.setAddendumNumber(invoiceAddendumDiscount.getAddendumNumber());
        invoiceAddendumDiscountCommon.setPercent(invoiceAddendumDiscount.getPercent());
        invoiceAddendumDiscountCommon.setValueNet(invoiceAddendumDiscount.getValueNet());
        return invoiceAddendumDiscountCommon;
    }

    /**
     * Same shape as the discount list mapping: each supplement is mapped in iteration order into
     * an immutable list.
     */
    @Nonnull
    public Iterable<InvoiceSupplementCommon> mapInvoiceSupplements(@NonNull final Iterable<InvoiceSupplement> invoiceSupplements) {
        return Streams.stream(invoiceSupplements)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * The id is set explicitly after BaseMapper.map. The parent invoice id is filled only when the
     * supplement is linked to an invoice.
     */
    @Nonnull
    public InvoiceSupplementCommon map(@NonNull final InvoiceSupplement invoiceSupplement) {
        final InvoiceSupplementCommon invoiceSupplementCommon = BaseMapper.map(invoiceSupplement, new InvoiceSupplementCommon());
        invoiceSupplementCommon.setId(invoiceSupplement.getId());
        invoiceSupplementCommon.setName(invoiceSupplement.getName());
        invoiceSupplementCommon.setPercent(invoiceSupplement.getPercent());
        invoiceSupplementCommon.setValue(invoiceSupplement.getValue());
        final Invoice invoice = invoiceSupplement.getInvoice();
        if (null != invoice) {
            invoiceSupplementCommon.setInvoiceId(invoice.getId());
        }
        return invoiceSupplementCommon;
    }

    /**
     * Maps the measurement behind the link, not the link itself, so the response id is the
     * measurement id. The link's measurement must be non-null because it is dereferenced without a
     * check.
     */
    @Nonnull
    public InvoiceMeasurementCommon map(@NonNull final InvoiceMeasurement invoiceMeasurement) {
        InvoiceMeasurementCommon common = new InvoiceMeasurementCommon();

        Measurement measurement = invoiceMeasurement.getMeasurement();
        BaseMapper.map(measurement, common);
        common.setId(measurement.getId());
        common.setMeasurementNumber(measurement.getMeasurementNumber());

        // A missing view type falls back to STANDARD and a missing type to NONE. Their getValue
        // strings reach the response, not enum names as for the invoice state.
        final String measurementViewType = MoreObjects.firstNonNull(measurement.getMeasurementViewType(), EMeasurementViewType.STANDARD).getValue();
        common.setMeasurementViewType(measurementViewType);

        final String measurementType = MoreObjects.firstNonNull(measurement.getMeasurementType(), EMeasurementType.NONE).getValue();
        common.setMeasurementType(measurementType);
        // The state string is computed by MeasurementMapper from the whole measurement, not taken
        // from a single field here.
        final String measurementState = MeasurementMapper.measurementStateToCommon(measurement);
        common.setMeasurementState(measurementState);

        // The assigned user's cost center is looked up for the project start date. With no start
        // date the cost center stays unset; when the lookup returns an empty Optional it becomes
        // an empty string.
        User assignedUser = measurement.getAssignedUser();
        if (null != assignedUser) {
            common.setAssignedUserId(assignedUser.getId());
            common.setAssignedUserFullName(assignedUser.getFullName());
            final LocalDate projectExecutionStartDate = measurement.getProjectExecutionStartDate();
            if (null != projectExecutionStartDate) {
                final String cc = EmployeeHelper.currentUserCostCenterNotFailing(assignedUser, projectExecutionStartDate)
                        .map(UserCostCenter::getCostCenter)
                        .orElse("");
                common.setAssignedUserCostCenter(cc);
            }
        }

        // As with invoices, the quotation id fills both quotationId and stageId.
        Quotation quotation = measurement.getQuotation();
        if (null != quotation) {
            common.setQuotationId(quotation.getId());
            common.setQuotationNumber(quotation.getQuotationNumber());

            common.setStageId(quotation.getId());
            common.setAlias(quotation.getAlias());
            common.setQentityNumber(quotation.getQNumber());
        }

        common.setConstructionSite(measurement.getConstructionSite());
        common.setRemarks(measurement.getRemarks());
        common.setPersonResponsibleAtCustomer(measurement.getPersonResponsibleAtCustomer());
        common.setCustomerArea(measurement.getCustomerArea());

        common.setProjectExecutionStartDate(measurement.getProjectExecutionStartDate());
        common.setProjectExecutionEndDate(measurement.getProjectExecutionEndDate());
        common.setAccountingMonth(measurement.getAccountingMonth());

        // Overall value, material purchase price and company wage are filled only for a user
        // holding MEASUREMENT__ALL_ATTRIBUTES_VISIBLE. Everyone else gets these three unset.
        if (userService.hasPrivilege(EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE)) {
            common.setValueOverall(measurement.getValueOverall());
            common.setMaterialPurchasePriceOverall(measurement.getMaterialPurchasePriceOverall());
            common.setCompanyWageOverall(measurement.getCompanyWageOverall());
        }

        // Wage and squad wage are copied for every user, outside the privilege check.
        common.setWageOverall(measurement.getWageOverall());
        common.setSquadWageOverall(measurement.getSquadWageOverall());

        return common;
    }

    /**
     * Page mapping with all four include flags off and a closing function that always answers
     * false. That function is never applied, because the closing list is skipped. Each row carries
     * scalar fields, project, addendum discounts and supplements, but no measurements, positions,
     * attachments or closing list.
     */
    @Nonnull
    public InvoicePageCommon map(@NonNull final Page<Invoice> page) {
        long totalElements = page.getTotalElements();
        int totalPages = page.getTotalPages();

        // Page number and size come from the page's Pageable, and the totals from the page itself.
        Pageable pageable = page.getPageable();

        int pageSize = pageable.getPageSize();
        int pageNumber = pageable.getPageNumber();

        List<Invoice> content = page.getContent();
        List<InvoiceCommon> itemsCommon = content.stream()
                .map(item -> this.map(item, false, false, false, false, x -> Boolean.FALSE))
                .collect(ImmutableList.toImmutableList());

        // The InvoicePageCommon constructor takes total pages before total elements; the listing
        // and index page mappings keep the same order.
        return new InvoicePageCommon(pageNumber, pageSize, totalPages, totalElements, itemsCommon);
    }

    /**
     * Gives the same page shape as map(Page<Invoice>), but each row comes from a listing
     * projection through mapFromListingItem and no entity graph is walked.
     */
    @Nonnull
    public InvoicePageCommon mapFromListing(@NonNull final Page<IInvoiceListingItem> page) {

        long totalElements = page.getTotalElements();
        int totalPages = page.getTotalPages();

        Pageable pageable = page.getPageable();

        int pageSize = pageable.getPageSize();
        int pageNumber = pageable.getPageNumber();

        List<IInvoiceListingItem> content = page.getContent();
        List<InvoiceCommon> itemsCommon = content.stream()
                .map(this::mapFromListingItem)
                .collect(ImmutableList.toImmutableList());

        return new InvoicePageCommon(pageNumber, pageSize, totalPages, totalElements, itemsCommon);
    }

    /**
     * Copies projection values directly. State, type and source arrive as strings and pass through
     * unchanged, so a null stays null here instead of becoming UNKNOWN as in the entity mapping.
     * Closed-by labels and project text fields default to empty strings.
     */
    @Nonnull
    private InvoiceCommon mapFromListingItem(@NonNull final IInvoiceListingItem item) {
        InvoiceCommon invoiceCommon = new InvoiceCommon();
        // created/updated
        invoiceCommon.setId(item.getId());
        invoiceCommon.setCreatedOn(item.getCreatedOn());
        invoiceCommon.setCreatedBy(item.getCreatedBy());
        invoiceCommon.setUpdatedOn(item.getUpdatedOn());
        invoiceCommon.setUpdatedBy(item.getUpdatedBy());
        // entity state
        if (null != item.getEntityState()) {
            invoiceCommon.setEntityState(item.getEntityState().name());
        }
        invoiceCommon.setInvoiceState(item.getInvoiceState());
        invoiceCommon.setInvoiceStateSince(item.getInvoiceStateSince());
        invoiceCommon.setInvoiceType(item.getInvoiceType());
        invoiceCommon.setInvoiceTypeComment(item.getInvoiceTypeComment());
        invoiceCommon.setInvoiceSource(item.getInvoiceSource());
        // The invoice number and payment conditions are trimmed with null turned into an empty
        // string, matching the entity mapping. All other text fields are copied as delivered.
        invoiceCommon.setInvoiceNumber(trimToEmpty(item.getInvoiceNumber()));
        invoiceCommon.setInternalPartialNumber(item.getInternalPartialNumber());
        invoiceCommon.setCumulativeNumber(item.getCumulativeNumber());
        // quotationId and stageId both take the projection's stage id, matching the entity mapping
        // where both come from the quotation.
        invoiceCommon.setQuotationId(item.getStageId());
        invoiceCommon.setQuotationNumber(item.getQuotationNumber());
        invoiceCommon.setStageId(item.getStageId());
        invoiceCommon.setAlias(item.getAlias());
        invoiceCommon.setQentityNumber(item.getQentityNumber());
        invoiceCommon.setStageVersion(item.getStageVersion());
        // A ProjectCommon is built only when a project id exists. Name, reference id and cost
        // bearer default to empty strings, and no other project fields are filled.
        if (null != item.getProjectId()) {
            ProjectCommon projectCommon = new ProjectCommon();

            projectCommon.setId(item.getProjectId());
            projectCommon.setName(MoreObjects.firstNonNull(item.getProjectName(), ""));
            projectCommon.setReferenceId(MoreObjects.firstNonNull(item.getProjectReferenceId(), ""));
            projectCommon.setCostBearer(MoreObjects.firstNonNull(item.getProjectCostBearer(), ""));

            invoiceCommon.setProject(projectCommon);
        }
        invoiceCommon.setInvoiceDate(item.getInvoiceDate());
        invoiceCommon.setPostingDate(item.getPostingDate());
        invoiceCommon.setOrderDate(item.getOrderDate());
        invoiceCommon.setProjectExecutionStartDate(item.getProjectExecutionStartDate());
        invoiceCommon.setProjectExecutionEndDate(item.getProjectExecutionEndDate());
        invoiceCommon.setCancellationDate(item.getCancellationDate());
        invoiceCommon.setCancellationPeriod(item.getCancellationPeriod());
        invoiceCommon.setContactPerson(item.getContactPerson());
        invoiceCommon.setOrderDescription(item.getOrderDescription());
        invoiceCommon.setOrderNumber(item.getOrderNumber());
        invoiceCommon.setConstructionSite(item.getConstructionSite());
        invoiceCommon.setCostCenter(item.getCostCenter());
        invoiceCommon.setPaymentConditions(trimToEmpty(item.getPaymentConditions()));
        invoiceCommon.setVoucherNumber(item.getVoucherNumber());
        invoiceCommon.setCreditVoucherNumber(item.getCreditVoucherNumber());

        // Address ids come straight from the projection, so a missing address appears as a null id
        // rather than an unset field.
        invoiceCommon.setInvoiceAddressId(item.getInvoiceAddressId());
        invoiceCommon.setInvoiceName(item.getInvoiceName());
        invoiceCommon.setInvoiceAddressSuffix(item.getInvoiceAddressSuffix());
        invoiceCommon.setInvoicePoBox(item.getInvoicePoBox());
        invoiceCommon.setInvoiceStreet(item.getInvoiceStreet());
        invoiceCommon.setInvoiceStreetNo(item.getInvoiceStreetNo());
        invoiceCommon.setInvoiceZip(item.getInvoiceZip());
        invoiceCommon.setInvoiceCity(item.getInvoiceCity());
        invoiceCommon.setInvoiceCountry(item.getInvoiceCountry());
        invoiceCommon.setInvoiceEmail(item.getInvoiceEmail());
        invoiceCommon.setInvoicePortal(item.getInvoicePortal());
        invoiceCommon.setInvoiceRemarks(item.getInvoiceRemarks());

        invoiceCommon.setInvoiceRefAddressId(item.getInvoiceRefAddressId());
        invoiceCommon.setInvoiceRefName(item.getInvoiceRefName());
        invoiceCommon.setInvoiceRefAddressSuffix(item.getInvoiceRefAddressSuffix());
        invoiceCommon.setInvoiceRefPoBox(item.getInvoiceRefPoBox());
        invoiceCommon.setInvoiceRefStreet(item.getInvoiceRefStreet());
        invoiceCommon.setInvoiceRefStreetNo(item.getInvoiceRefStreetNo());
        invoiceCommon.setInvoiceRefZip(item.getInvoiceRefZip());
        invoiceCommon.setInvoiceRefCity(item.getInvoiceRefCity());
        invoiceCommon.setInvoiceRefCountry(item.getInvoiceRefCountry());
        invoiceCommon.setInvoiceRefEmail(item.getInvoiceRefEmail());
        invoiceCommon.setInvoiceRefPortal(item.getInvoiceRefPortal());
        invoiceCommon.setInvoiceRefRemarks(item.getInvoiceRefRemarks());

        invoiceCommon.setAdditionalInfoHeader1(item.getAdditionalInfoHeader1());
        invoiceCommon.setAdditionalInfoDetail1(item.getAdditionalInfoDetail1());
        invoiceCommon.setAdditionalInfoHeader2(item.getAdditionalInfoHeader2());
        invoiceCommon.setAdditionalInfoDetail2(item.getAdditionalInfoDetail2());
        invoiceCommon.setAdditionalInfoHeader3(item.getAdditionalInfoHeader3());
        invoiceCommon.setAdditionalInfoDetail3(item.getAdditionalInfoDetail3());

        invoiceCommon.setAttachments(item.getAttachments());
        invoiceCommon.setAdditionalAttachments(item.getAdditionalAttachments());
        invoiceCommon.setFooterText(item.getFooterText());

        invoiceCommon.setImportErrors(item.getImportErrors());
        invoiceCommon.setImportFileName(item.getImportFileName());

        invoiceCommon.setFinanceCompanyNumber(item.getFinanceCompanyNumber());
        invoiceCommon.setFinanceAccountingText(item.getFinanceAccountingText());
        invoiceCommon.setFinanceTimeForPayment(item.getFinanceTimeForPayment());
        invoiceCommon.setFinanceCashDiscountTime1(item.getFinanceCashDiscountTime1());
        invoiceCommon.setFinanceCashDiscount1(item.getFinanceCashDiscount1());
        invoiceCommon.setFinanceCashDiscountTime2(item.getFinanceCashDiscountTime2());
        invoiceCommon.setFinanceCashDiscount2(item.getFinanceCashDiscount2());
        invoiceCommon.setFinanceDebtorAccountNumber(item.getFinanceDebtorAccountNumber());
        invoiceCommon.setFinanceRoutingReferenceId(item.getFinanceRoutingReferenceId());
        invoiceCommon.setFinanceTaxKeyId(item.getFinanceTaxKeyId());
        invoiceCommon.setFinanceTaxKeyValue(item.getFinanceTaxKeyValue());
        invoiceCommon.setFinanceAccount(item.getFinanceAccount());
        invoiceCommon.setVatPercent(item.getVatPercent());
        invoiceCommon.setVatValue(item.getVatValue());

        // The retention and closed flags default to false, exactly as in the entity mapping.
        invoiceCommon.setFlagSecurityRetention(MoreObjects.firstNonNull(item.getFlagSecurityRetention(), Boolean.FALSE));
        invoiceCommon.setSubtotalWithoutDiscountValueNet(item.getSubtotalWithoutDiscountValueNet());
        invoiceCommon.setSubtotalWithDiscountValueNet(item.getSubtotalWithDiscountValueNet());
        invoiceCommon.setTotalDiscountValueNet(item.getTotalDiscountValueNet());
        invoiceCommon.setTotalValueNet(item.getTotalValueNet());
        invoiceCommon.setTotalValueGross(item.getTotalValueGross());
        invoiceCommon.setInvoiceDueValueGross(item.getInvoiceDueValueGross());

        invoiceCommon.setWarrantySecurityRetentionPercent(item.getWarrantySecurityRetentionPercent());
        invoiceCommon.setWarrantySecurityRetentionValue(item.getWarrantySecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionPercent(item.getFulfillmentSecurityRetentionPercent());
        invoiceCommon.setFulfillmentSecurityRetentionValue(item.getFulfillmentSecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionCumulativeValue(item.getFulfillmentSecurityRetentionCumulativeValue());

        invoiceCommon.setInternalWageOverall(item.getInternalWageOverall());
        invoiceCommon.setSquadWageOverall(item.getSquadWageOverall());
        invoiceCommon.setCompanyWageOverall(item.getCompanyWageOverall());
        invoiceCommon.setMaterialPurchasePriceOverall(item.getMaterialPurchasePriceOverall());
        invoiceCommon.setMaterialSellingPriceOverall(item.getMaterialSellingPriceOverall());
        invoiceCommon.setExternalServicePurchasePriceOverall(item.getExternalServicePurchasePriceOverall());
        invoiceCommon.setExternalServiceSellingPriceOverall(item.getExternalServiceSellingPriceOverall());
        invoiceCommon.setExpectPDFValueOverallNet(item.getExpectPDFValueOverallNet());
        invoiceCommon.setExpectPDFVAT(item.getExpectPDFVAT());
        invoiceCommon.setExpectPDFValueOverallVAT(item.getExpectPDFValueOverallVAT());
        invoiceCommon.setExpectPDFValueOverallGross(item.getExpectPDFValueOverallGross());

        invoiceCommon.setGeneralDiscount(item.getGeneralDiscount());
        invoiceCommon.setOtherDiscount(item.getOtherDiscount());

        invoiceCommon.setFlagClosed(MoreObjects.firstNonNull(item.getFlagClosed(), false));
        invoiceCommon.setClosedOn(item.getClosedOn());
        invoiceCommon.setClosedByInvoiceId(item.getClosedByInvoiceId());
        // Closed-by number and user name default to empty strings but are not trimmed, unlike the
        // entity mapping.
        invoiceCommon.setClosedByInvoiceNumber(MoreObjects.firstNonNull(item.getClosedByInvoiceNumber(), ""));
        invoiceCommon.setClosedByUserId(item.getClosedByUserId());
        invoiceCommon.setClosedByUserFullName(MoreObjects.firstNonNull(item.getClosedByUserFullName(), ""));

        // The reference type is passed through as a string, with no UNKNOWN fallback.
        invoiceCommon.setReferenceInvoiceId(item.getReferenceInvoiceId());
        invoiceCommon.setReferenceInvoiceType(item.getReferenceInvoiceType());
        invoiceCommon.setReferenceInvoiceNumber(item.getReferenceInvoiceNumber());
        invoiceCommon.setCancellationRemarks(item.getCancellationRemarks());
        invoiceCommon.setCancellationDebitNote(item.getCancellationDebitNote());

        invoiceCommon.setOptionPrint13bParagraph(item.getOptionPrint13bParagraph());
        invoiceCommon.setOptionPrintSubcontractorParagraph(item.getOptionPrintSubcontractorParagraph());
        invoiceCommon.setOptionPrintStromnetzParagraph(item.getOptionPrintStromnetzParagraph());
        invoiceCommon.setOptionCumulativePrint(item.getOptionCumulativePrint());
        invoiceCommon.setOptionMeasurementPrint(item.getOptionMeasurementPrint());
        invoiceCommon.setOptionMeasurementCumulativePrint(item.getOptionMeasurementCumulativePrint());

        invoiceCommon.setPrimaryResponsibleUserId(item.getPrimaryResponsibleUserId());
        invoiceCommon.setPrimaryResponsibleUserFullName(item.getPrimaryResponsibleUserFullName());

        invoiceCommon.setAssignedSquadId(item.getAssignedSquadId());
        invoiceCommon.setAssignedSquadFullName(item.getAssignedSquadFullName());

        // printing user
        invoiceCommon.setPrintedByUserId(item.getPrintedByUserId());
        invoiceCommon.setPrintedByUserFullName(item.getPrintedByUserFullName());
        invoiceCommon.setPrintedOn(item.getPrintedOn());
        // accounting user
        invoiceCommon.setAccountedByUserId(item.getAccountedByUserId());
        invoiceCommon.setAccountedByUserFullName(item.getAccountedByUserFullName());
        // er2 user
        invoiceCommon.setEr2ExportedByUserId(item.getEr2ExportedByUserId());
        invoiceCommon.setEr2ExportedByUserFullName(item.getEr2ExportedByUserFullName());
        invoiceCommon.setEr2ExportedOn(item.getEr2ExportedOn());

        invoiceCommon.setMeasurementNumbers(item.getMeasurementNumbers());

        // Addendum discounts are mapped inline from the projection's nested items, with audit
        // fields copied explicitly. When the projection returns null for the list, the response
        // list stays unset.
        if (null != item.getInvoiceAddendumDiscounts()) {
            final List<InvoiceAddendumDiscountCommon> discounts = item.getInvoiceAddendumDiscounts().stream()
                    .map(d -> {
                        InvoiceAddendumDiscountCommon c = new InvoiceAddendumDiscountCommon();
                        c.setId(d.getId());
                        c.setCreatedOn(d.getCreatedOn());
                        c.setCreatedBy(d.getCreatedBy());
                        c.setUpdatedOn(d.getUpdatedOn());
                        c.setUpdatedBy(d.getUpdatedBy());
                        c.setAddendumNumber(d.getAddendumNumber());
                        c.setPercent(d.getPercent());
                        c.setValueNet(d.getValueNet());
                        return c;
                    })
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setInvoiceAddendumDiscounts(discounts);
        }

        // Supplements mapped here carry no invoice id, unlike map(InvoiceSupplement). A null list
        // again leaves the field unset.
        if (null != item.getInvoiceSupplements()) {
            final List<InvoiceSupplementCommon> supplements = item.getInvoiceSupplements().stream()
                    .map(s -> {
                        InvoiceSupplementCommon c = new InvoiceSupplementCommon();
                        c.setId(s.getId());
                        c.setCreatedOn(s.getCreatedOn());
                        c.setCreatedBy(s.getCreatedBy());
                        c.setUpdatedOn(s.getUpdatedOn());
                        c.setUpdatedBy(s.getUpdatedBy());
                        c.setName(s.getName());
                        c.setPercent(s.getPercent());
                        c.setValue(s.getValue());
                        return c;
                    })
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setInvoiceSupplements(supplements);
        }


        return invoiceCommon;

    }

    /**
     * Writes an update request into the bucket's entity and returns that same instance. Text
     * fields from the request are trimmed, with null becoming an empty string. Related entities
     * such as stage, users, addresses, tax key, measurement links, attachments and invoices to
     * close arrive already resolved in the bucket. Child collections go through BaseMapper.merge;
     * the closed-invoice set is diffed here so that flags and back references stay consistent.
     */
    @Nonnull
    public Invoice merge(@NonNull final InvoiceUpdateBucket updateBucket,
                         @NonNull final InvoicePositionsUpdateBucket invoicePositionsUpdateBucket) {
        // Read once at the start. It becomes closedByUser for every invoice closed in this call.
        User authenticatedUser = this.userService.authenticatedUser();

        Invoice invoice = updateBucket.getEntity();
        InvoiceModificationRequest request = updateBucket.getRequest();
        Quotation stage = updateBucket.getStage();

        // An entity without an id counts as new. Only then are the stage addendum discounts
        // copied, so later updates leave existing discounts as they are.
        boolean isNew = null == invoice.getId();

        if (isNew) {
            final Iterable<AddendumDiscount> addendumDiscounts = updateBucket.getAddendumDiscounts();
            refreshStageData(invoice, addendumDiscounts);
        }
        // The invoice type comes from the bucket, not from the request text. Only the comment is
        // taken from the request.
        invoice.setInvoiceType(updateBucket.getInvoiceType());

        invoice.setInvoiceTypeComment(trimToEmpty(request.getInvoiceTypeComment()));

        // Stage, responsible user, squad and both address links are assigned even when null, so a
        // request without them clears the links.
        invoice.setQuotation(stage);

        invoice.setPrimaryResponsibleUser(updateBucket.getPrimaryResponsibleUser());
        invoice.setAssignedSquad(updateBucket.getAssignedSquad());
        invoice.setPaymentConditions(trimToEmpty(request.getPaymentConditions()));
        invoice.setCostCenter(trimToEmpty(request.getCostCenter()));
        invoice.setVoucherNumber(trimToEmpty(request.getVoucherNumber()));

        invoice.setContactPerson(trimToEmpty(request.getContactPerson()));
        // Date fields are copied as given, null included, without trimming or defaults.
        invoice.setOrderDate(request.getOrderDate());
        invoice.setOrderDescription(trimToEmpty(request.getOrderDescription()));
        invoice.setOrderNumber(trimToEmpty(request.getOrderNumber()));
        invoice.setConstructionSite(trimToEmpty(request.getConstructionSite()));
        invoice.setProjectExecutionStartDate(request.getProjectExecutionStartDate());
        invoice.setProjectExecutionEndDate(request.getProjectExecutionEndDate());

        invoice.setInvoiceAddress(updateBucket.getInvoiceAddress());
        invoice.setInvoiceName(trimToEmpty(request.getInvoiceName()));
        invoice.setInvoiceAddressSuffix(trimToEmpty(request.getInvoiceAddressSuffix()));
        invoice.setInvoicePoBox(trimToEmpty(request.getInvoicePoBox()));
        invoice.setInvoiceStreet(trimToEmpty(request.getInvoiceStreet()));
        invoice.setInvoiceStreetNo(trimToEmpty(request.getInvoiceStreetNo()));
        invoice.setInvoiceZip(trimToEmpty(request.getInvoiceZip()));
        invoice.setInvoiceCity(trimToEmpty(request.getInvoiceCity()));
        invoice.setInvoiceCountry(trimToEmpty(request.getInvoiceCountry()));
        invoice.setInvoiceEmail(trimToEmpty(request.getInvoiceEmail()));
        invoice.setInvoicePortal(trimToEmpty(request.getInvoicePortal()));
        invoice.setInvoiceRemarks(trimToEmpty(request.getInvoiceRemarks()));

        invoice.setInvoiceRefAddress(updateBucket.getInvoiceRefAddress());
        invoice.setInvoiceRefName(trimToEmpty(request.getInvoiceRefName()));
        invoice.setInvoiceRefAddressSuffix(trimToEmpty(request.getInvoiceRefAddressSuffix()));
        invoice.setInvoiceRefPoBox(trimToEmpty(request.getInvoiceRefPoBox()));
        invoice.setInvoiceRefStreet(trimToEmpty(request.getInvoiceRefStreet()));
        invoice.setInvoiceRefStreetNo(trimToEmpty(request.getInvoiceRefStreetNo()));
        invoice.setInvoiceRefZip(trimToEmpty(request.getInvoiceRefZip()));
        invoice.setInvoiceRefCity(trimToEmpty(request.getInvoiceRefCity()));
        invoice.setInvoiceRefCountry(trimToEmpty(request.getInvoiceRefCountry()));
        invoice.setInvoiceRefEmail(trimToEmpty(request.getInvoiceRefEmail()));
        invoice.setInvoiceRefPortal(trimToEmpty(request.getInvoiceRefPortal()));
        invoice.setInvoiceRefRemarks(trimToEmpty(request.getInvoiceRefRemarks()));

        invoice.setAdditionalInfoHeader1(trimToEmpty(request.getAdditionalInfoHeader1()));
        invoice.setAdditionalInfoDetail1(trimToEmpty(request.getAdditionalInfoDetail1()));
        invoice.setAdditionalInfoHeader2(trimToEmpty(request.getAdditionalInfoHeader2()));
        invoice.setAdditionalInfoDetail2(trimToEmpty(request.getAdditionalInfoDetail2()));
        invoice.setAdditionalInfoHeader3(trimToEmpty(request.getAdditionalInfoHeader3()));
        invoice.setAdditionalInfoDetail3(trimToEmpty(request.getAdditionalInfoDetail3()));

        invoice.setFinanceAccountingText(trimToEmpty(request.getFinanceAccountingText()));
        invoice.setFinanceDebtorAccountNumber(trimToEmpty(request.getFinanceDebtorAccountNumber()));

        // Payment times and cash discounts are copied as given. Only the text fields in this block
        // are trimmed.
        invoice.setFinanceTimeForPayment(request.getFinanceTimeForPayment());
        invoice.setFinanceCashDiscountTime1(request.getFinanceCashDiscountTime1());
        invoice.setFinanceCashDiscount1(request.getFinanceCashDiscount1());
        invoice.setFinanceCashDiscountTime2(request.getFinanceCashDiscountTime2());
        invoice.setFinanceCashDiscount2(request.getFinanceCashDiscount2());
        invoice.setFinanceRoutingReferenceId(trimToEmpty(request.getFinanceRoutingReferenceId()));

        // With a tax key present, its key, account and VAT percent are copied onto the invoice.
        // Without one, all four tax fields are set to null, so a request that drops the tax key
        // also drops the VAT percent.
        TaxKey taxKey = updateBucket.getTaxKey();
        if (null != taxKey) {
            invoice.setFinanceTaxKey(taxKey);

            invoice.setFinanceTaxKeyValue(trimToEmpty(taxKey.getTaxKey()));
            invoice.setFinanceAccount(trimToEmpty(taxKey.getAccount()));
            invoice.setVatPercent(taxKey.getVat());
        } else {
            invoice.setFinanceTaxKey(null);
            invoice.setFinanceTaxKeyValue(null);
            invoice.setFinanceAccount(null);
            invoice.setVatPercent(null);
        }

        // Both discounts are copied as given, null included.
        invoice.setGeneralDiscount(request.getGeneralDiscount());
        invoice.setOtherDiscount(request.getOtherDiscount());

        // A missing retention flag becomes false and missing percents become zero. Only the
        // percents are set here; the retention values are not touched.
        invoice.setFlagSecurityRetention(MoreObjects.firstNonNull(request.getFlagSecurityRetention(), Boolean.FALSE));
        invoice.setWarrantySecurityRetentionPercent(MoreObjects.firstNonNull(request.getWarrantySecurityRetentionPercent(), BigDecimal.ZERO));
        invoice.setFulfillmentSecurityRetentionPercent(MoreObjects.firstNonNull(request.getFulfillmentSecurityRetentionPercent(), BigDecimal.ZERO));

        // Merge Measurement Bucket
        Iterable<InvoiceMeasurement> measurementsToAttach = MoreObjects.firstNonNull(updateBucket.getInvoiceMeasurements(), ImmutableList.of());
        // BaseMapper.merge receives the collection getter and setter, the links to keep or attach,
        // their id extractor and setInvoice for the back reference. The returned bucket is used
        // only for printMergeBucket.
        MergedBucket<InvoiceMeasurement> measurementMergedBucket = BaseMapper.merge(
                invoice,
                Invoice::getInvoiceMeasurements,
                invoice::setInvoiceMeasurements,
                measurementsToAttach, InvoiceMeasurement::getId,
                InvoiceMeasurement::setInvoice
        );
        MergedBucket.printMergeBucket(invoice, InvoiceMeasurement.class, measurementMergedBucket);


        // Custom and measurement position buckets are merged as one sequence. The multimap's
        // values are appended after the custom buckets, so the merge sees every requested position
        // in a single call. Null inputs become empty collections.
        Iterable<InvoicePositionUpdateBucket> customPositionMeasurementUpdateBuckets =
                MoreObjects.firstNonNull(invoicePositionsUpdateBucket.getCustomPositionUpdateBuckets(), ImmutableList.of());
        Multimap<Measurement, InvoicePositionUpdateBucket> measurementInvoicePositionUpdateBuckets =
                MoreObjects.firstNonNull(invoicePositionsUpdateBucket.getMeasurementInvoicePositionUpdateBuckets(), ImmutableMultimap.of());

        Iterable<InvoicePositionUpdateBucket> allPositionUpdateBuckets = Iterables.concat(
                customPositionMeasurementUpdateBuckets,
                measurementInvoicePositionUpdateBuckets.values()
        );
        // The position merge receives two id extractors (bucket and entity), the factory for new
        // positions and mergeInvoicePosition as the field copier. It also gets the current user
        // name supplier and a no-op callback.
        MergedBucket<InvoicePosition> invoicePositionMeasurementMergedBucket = BaseMapper.merge(
                invoice,
                Invoice::getInvoicePositions, invoice::setInvoicePositions,
                allPositionUpdateBuckets,
                InvoicePositionUpdateBucket::getId, InvoicePosition::getId, this.entityFactory::invoicePosition,
                this::mergeInvoicePosition,
                InvoicePosition::setInvoice,
                this.authenticationHelper::currentUserName, NO_CALLBACK_IPM
        );
        MergedBucket.printMergeBucket(invoice, InvoicePosition.class, invoicePositionMeasurementMergedBucket);

        // Merge Attachment Metadata Bucket
        Iterable<InvoiceAttachment> invoiceAttachmentsToAttach = MoreObjects.firstNonNull(updateBucket.getInvoiceAttachments(), ImmutableList.of());
        // Attachment links are merged the same way as measurement links: getter, setter, incoming
        // items, id extractor and back-reference setter.
        MergedBucket<InvoiceAttachment> attachmentMergedBucket = BaseMapper.merge(
                invoice,
                Invoice::getInvoiceAttachments,
                invoice::setInvoiceAttachments,
                invoiceAttachmentsToAttach, InvoiceAttachment::getId,
                InvoiceAttachment::setInvoice
        );
        MergedBucket.printMergeBucket(invoice, InvoiceAttachment.class, attachmentMergedBucket);

        // The requested closed set is copied into a HashSet, so the differences below work on a
        // collection the caller cannot change. Every requested invoice gets the closed flag, the
        // current time and the authenticated user, including one that was already closed, so
        // closedOn is refreshed on each update.
        Set<Invoice> invoicesToBeClosed = Sets.newHashSet(updateBucket.getClosedInvoices());
        for (Invoice invoiceToBeClosed : invoicesToBeClosed) {
            invoiceToBeClosed.setFlagClosed(Boolean.TRUE);
            invoiceToBeClosed.setClosedOn(DateTimeHelper.now());
            invoiceToBeClosed.setClosedByUser(authenticatedUser);
        }

        // A null closed set is replaced by a mutable empty set, because addAll and removeAll run
        // on it below.
        if (null == invoice.getClosedInvoices()) {
            invoice.setClosedInvoices(Sets.newHashSet());
        }

        Set<Invoice> closedInvoicesExisting = invoice.getClosedInvoices();

        // Both differences are copied into immutable sets because Sets.difference returns live
        // views. Without the copy, addAll and removeAll on closedInvoices would change the views
        // while they are used. Example: existing {A, B} and requested {B, C} give added {C} and
        // unclosed {A}; B stays in the set.
        Set<Invoice> invoicesToBeAdded = ImmutableSet.copyOf(Sets.difference(invoicesToBeClosed, closedInvoicesExisting));
        Set<Invoice> invoicesToBeUnclosed = ImmutableSet.copyOf(Sets.difference(closedInvoicesExisting, invoicesToBeClosed));

        // Unclosed invoices lose their flag, date and user first. Their closedByInvoice reference
        // is cleared in the later block.
        for (Invoice invoiceToBeUnclosed : invoicesToBeUnclosed) {
            invoiceToBeUnclosed.setFlagClosed(Boolean.FALSE);
            invoiceToBeUnclosed.setClosedOn(null);
            invoiceToBeUnclosed.setClosedByUser(null);
        }

        // New members are pointed back at this invoice before they join the set, keeping both
        // sides of the link in step.
        if (!Iterables.isEmpty(invoicesToBeAdded)) {
            invoicesToBeAdded.forEach(item -> item.setClosedByInvoice(invoice));
            invoice.getClosedInvoices().addAll(invoicesToBeAdded);
        }

        // Unclosed invoices drop their back reference and are removed from the set, which mirrors
        // the add step above.
        if (!Iterables.isEmpty(invoicesToBeUnclosed)) {
            invoicesToBeUnclosed.forEach(item -> {
                item.setClosedByInvoice(null);
            });
            invoice.getClosedInvoices().removeAll(invoicesToBeUnclosed);
        }

        // Supplements are merged like positions: two id extractors, a factory,
        // mergeInvoiceSupplement as the copier, the user name supplier and a no-op callback. A
        // null bucket list counts as empty.
        Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementUpdateBuckets = MoreObjects.firstNonNull(updateBucket.getInvoiceSupplementUpdateBuckets(), ImmutableList.of());
        MergedBucket<InvoiceSupplement> invoiceSupplementMergedBucket = BaseMapper.merge(
                invoice,
                Invoice::getInvoiceSupplements, invoice::setInvoiceSupplements,
                invoiceSupplementUpdateBuckets,
                InvoiceSupplementUpdateBucket::getId, InvoiceSupplement::getId, this.entityFactory::invoiceSupplement,
                this::mergeInvoiceSupplement,
                InvoiceSupplement::setInvoice,
                this.authenticationHelper::currentUserName, NO_CALLBACK_ISM
        );
        MergedBucket.printMergeBucket(invoice, InvoiceSupplement.class, invoiceSupplementMergedBucket);

        return invoice;
    }

    /**
     * Rebuilds the invoice's addendum discounts from the stage. Each existing discount is detached
     * and the set is cleared in place. Then one new discount is added per AddendumDiscount, with
     * percent set to the general plus the other discount (null counting as zero) and the
     * discountable and net values set to zero. Example: general 3 and other 2 give percent 5 and
     * net value 0.
     */
    private void refreshStageData(@NonNull final Invoice invoice,
                                  @NonNull final Iterable<AddendumDiscount> addendumDiscounts) {

        // When the invoice has no set yet, a new HashSet is used. Otherwise clearing in place
        // keeps the same collection instance on the entity.
        final Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts
                = MoreObjects.firstNonNull(invoice.getInvoiceAddendumDiscounts(), Sets.newHashSet());

        // Detaching before clearing leaves the removed discounts pointing to no invoice rather
        // than to this one.
        invoiceAddendumDiscounts.forEach(invoiceAddendumDiscount -> invoiceAddendumDiscount.setInvoice(null));
        invoiceAddendumDiscounts.clear();

        for (AddendumDiscount addendumDiscount : addendumDiscounts) {
            final Long addendumNumber = addendumDiscount.getAddendumNumber();
            final BigDecimal generalDiscount = MoreObjects.firstNonNull(addendumDiscount.getGeneralDiscount(), BigDecimal.ZERO);
            final BigDecimal otherDiscount = MoreObjects.firstNonNull(addendumDiscount.getOtherDiscount(), BigDecimal.ZERO);
            // Two separate discounts add up to one percent. Example: null general and 4 other give
            // 4.
            final BigDecimal generalAddendumDiscount = generalDiscount.add(otherDiscount);

            final InvoiceAddendumDiscount invoiceAddendumDiscount = this.entityFactory.invoiceAddendumDiscount();

            invoiceAddendumDiscount.setAddendumNumber(addendumNumber);
            invoiceAddendumDiscount.setPercent(generalAddendumDiscount);
            invoiceAddendumDiscount.setDiscountableValueNet(BigDecimal.ZERO);
            invoiceAddendumDiscount.setValueNet(BigDecimal.ZERO);

            invoiceAddendumDiscounts.add(invoiceAddendumDiscount);
        }

        // The back references are set only after the set is assigned, so each new discount points
        // to the invoice that now holds it.
        invoice.setInvoiceAddendumDiscounts(invoiceAddendumDiscounts);
        invoiceAddendumDiscounts.forEach(item -> item.setInvoice(invoice));
    }

    /**
     * Copies an update bucket into a position entity and returns it. Sequence number, type,
     * addendum number and discount are always set. MEASUREMENT_POSITION takes texts, prices and
     * quantities from the linked measurement position, and only the material price fields from the
     * update item. CUSTOM takes everything from the update item, with texts trimmed. Any other
     * type gets only the four common fields.
     */
    @Nonnull
    public InvoicePosition mergeInvoicePosition(@NonNull final InvoicePosition entity,
                                                @NonNull final InvoicePositionUpdateBucket updateBucket) {

        InvoicePositionUpdateItem updateItem = updateBucket.getUpdateItem();

        entity.setSequenceNumber(updateItem.getSequenceNumber());
        entity.setInvoicePositionType(updateBucket.getInvoicePositionType());

        entity.setAddendumNumber(updateBucket.getAddendumNumber());
        entity.setDiscount(updateBucket.getDiscount());

        EInvoicePositionType invoicePositionType = updateBucket.getInvoicePositionType();
        // The type is compared against the bucket's value that was just stored, so entity and
        // branch always agree.
        if (EInvoicePositionType.MEASUREMENT_POSITION == invoicePositionType) {
            MeasurementPosition measurementPosition = updateBucket.getMeasurementPosition();
            entity.setMeasurementPosition(measurementPosition);

            // With a null measurement position the link is cleared, but the position's other
            // fields keep their earlier values.
            if (null != measurementPosition) {
                entity.setPositionNumber(measurementPosition.getQuotationPositionNumber());
                entity.setUnit(measurementPosition.getUnit());
                entity.setShortText(measurementPosition.getShortText());
                entity.setRemarks(measurementPosition.getRemarks());
                entity.setPricePerUnit(measurementPosition.getPricePerUnit());
                entity.setPriceAggregated(measurementPosition.getPriceAggregated());

                entity.setAmount(measurementPosition.getAmount());
                entity.setFactor1(measurementPosition.getFactor1());
                entity.setFactor2(measurementPosition.getFactor2());
                entity.setFactor3(measurementPosition.getFactor3());
                entity.setProduct(measurementPosition.getProduct());
                entity.setFlagFeePosition(measurementPosition.getFlagFeePosition());

                // The material price fields come from the update item even for measurement
                // positions. This lets the caller adjust them without changing the measurement.
                entity.setMaterialPurchasePricePerUnit(updateItem.getMaterialPurchasePricePerUnit());
                entity.setMaterialFactor(updateItem.getMaterialFactor());
                entity.setMaterialSellingPricePerUnit(updateItem.getMaterialSellingPricePerUnit());
            }
        } else if (EInvoicePositionType.CUSTOM == invoicePositionType) {
            // The update item's surrogate number becomes the position number. Together with unit,
            // short text and remarks it is trimmed, with null becoming an empty string.
            entity.setPositionNumber(trimToEmpty(updateItem.getSurrogatePositionNumber()));
            entity.setUnit(trimToEmpty(updateItem.getUnit()));
            entity.setShortText(trimToEmpty(updateItem.getShortText()));
            entity.setRemarks(trimToEmpty(updateItem.getRemarks()));

            // Quantities, factors, product and prices are copied as given, null included.
            entity.setAmount(updateItem.getAmount());
            entity.setFactor1(updateItem.getFactor1());
            entity.setFactor2(updateItem.getFactor2());
            entity.setFactor3(updateItem.getFactor3());
            entity.setProduct(updateItem.getProduct());

            entity.setMaterialPurchasePricePerUnit(updateItem.getMaterialPurchasePricePerUnit());
            entity.setMaterialFactor(updateItem.getMaterialFactor());
            entity.setMaterialSellingPricePerUnit(updateItem.getMaterialSellingPricePerUnit());


            entity.setPricePerUnit(updateItem.getPricePerUnit());
            entity.setPriceAggregated(updateItem.getPriceAggregated());

        }

        return entity;
    }

    /**
     * Resets the value to zero on every merge. Percent comes from the update item, defaulting to
     * zero when null, and the name is trimmed.
     */
    @Nonnull
    public InvoiceSupplement mergeInvoiceSupplement(@NonNull final InvoiceSupplement entity,
                                                    @NonNull final InvoiceSupplementUpdateBucket updateBucket) {

        final InvoiceSupplementUpdateItem updateItem = updateBucket.getUpdateItem();
        entity.setValue(BigDecimal.ZERO);
        entity.setPercent(MoreObjects.firstNonNull(updateItem.getPercent(), BigDecimal.ZERO));
        entity.setName(trimToEmpty(updateItem.getName()));

        return entity;
    }

    /**
     * No-op callback passed as the last argument of the position merge. The supplement constant
     * below plays the same part for supplements.
     */
    private static final BiConsumer<InvoicePosition, InvoicePositionUpdateBucket> NO_CALLBACK_IPM = (x, y) -> {
    };

    private static final BiConsumer<InvoiceSupplement, InvoiceSupplementUpdateBucket> NO_CALLBACK_ISM = (x, y) -> {
    };

    /**
     * Maps each measurement on the page and sorts the items case-insensitively by measurement
     * number. The commons-lang comparison puts null numbers first. The count is the number of
     * elements on this page, not the total over all pages.
     */
    @Nonnull
    public InvoiceMeasurementAutoCompleteResponse mapAutoComplete(@NonNull final Page<Measurement> measurements) {

        ImmutableList<InvoiceMeasurementAutoCompleteItemCommon> common = measurements.stream()
                .map(this::mapAutoComplete)
                .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getMeasurementNumber(), r.getMeasurementNumber()))
                .collect(ImmutableList.toImmutableList());

        return new InvoiceMeasurementAutoCompleteResponse(measurements.getNumberOfElements(), common);
    }


    /**
     * Builds an autocomplete item and decides whether the measurement can still be picked. The
     * state object must be non-null because it is dereferenced. A null enum inside it is reported
     * as the UNKNOWN key but matches neither accounting state below.
     */
    @Nonnull
    public InvoiceMeasurementAutoCompleteItemCommon mapAutoComplete(@NonNull final Measurement measurement) {

        InvoiceMeasurementAutoCompleteItemCommon common = new InvoiceMeasurementAutoCompleteItemCommon();
        common.setId(measurement.getId());
        common.setMeasurementNumber(measurement.getMeasurementNumber());

        MeasurementState measurementState = measurement.getMeasurementState();
        EMeasurementState eMeasurementState = measurementState.getMeasurementState();
        // The state string is the enum's key(), not its name() as used for invoice states.
        final String measurementStateString = MoreObjects.firstNonNull(eMeasurementState, EMeasurementState.UNKNOWN).key();
        common.setMeasurementState(measurementStateString);

        final String measurementType = MoreObjects.firstNonNull(measurement.getMeasurementType(), EMeasurementType.NONE).getValue();
        common.setMeasurementType(measurementType);

        // The cost center is resolved exactly as in map(InvoiceMeasurement): only with a start
        // date, and empty when the lookup finds nothing.
        User assignedUser = measurement.getAssignedUser();

        if (null != assignedUser) {
            common.setAssignedUserId(assignedUser.getId());
            common.setAssignedUserFullName(assignedUser.getFullName());

            final LocalDate projectExecutionStartDate = measurement.getProjectExecutionStartDate();
            if (null != projectExecutionStartDate) {
                final String cc = EmployeeHelper.currentUserCostCenterNotFailing(assignedUser, projectExecutionStartDate)
                        .map(UserCostCenter::getCostCenter)
                        .orElse("");
                common.setAssignedUserCostCenter(cc);
            }
        }

        Quotation quotation = measurement.getQuotation();
        if (null != quotation) {
            common.setQuotationId(quotation.getId());
            common.setQuotationNumber(quotation.getQuotationNumber());

            common.setStageId(quotation.getId());
            common.setAlias(quotation.getAlias());
            common.setQentityNumber(quotation.getQNumber());
        }

        // Measurements in ACCOUNTED or IN_ACCOUNTING are checked for a linked invoice in one of
        // the same two states. The first one found marks the item unavailable and is named as the
        // blocker. When none is found, neither the blocker fields nor available are set. Every
        // other state marks the item available.
        if (Objects.equals(EMeasurementState.ACCOUNTED, eMeasurementState)
                || Objects.equals(EMeasurementState.IN_ACCOUNTING, eMeasurementState)) {

            final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(measurement.getInvoiceMeasurements(), ImmutableSet.of());
            // The links come from a set, so with several matching invoices the one reported
            // depends on the set's iteration order.
            final Optional<Invoice> foundOne = invoiceMeasurements.stream()
                    .map(InvoiceMeasurement::getInvoice).filter(Objects::nonNull)
                    .filter(item -> Objects.equals(EInvoiceState.ACCOUNTED, item.getInvoiceState())
                            || Objects.equals(EInvoiceState.IN_ACCOUNTING, item.getInvoiceState()))
                    .findFirst();
            if (foundOne.isPresent()) {
                final Invoice invoice = foundOne.get();
                final String invoiceNumber = trimToEmpty(invoice.getInvoiceNumber());
                common.setBlockedByInvoiceNumber(invoiceNumber);
                final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
                common.setBlockedByInvoiceState(invoiceState.name());
                common.setAvailable(false);
            }

        } else {
            common.setAvailable(true);
        }

        return common;
    }

    /**
     * Fills an invoice from a PDF extraction plus resolved measurements, positions, tax key
     * candidate and attachments, and returns the same instance. Squad, quotation, cost center and
     * site come from the first measurement, stage data only when that measurement has a quotation.
     * Positions are attached only when at least one measurement is given. The invoice always ends
     * IN_ACCOUNTING with source VOUCHER, the given type and zeroed retention.
     */
    @Nonnull
    public Invoice merge(@NonNull final String originalFilename,
                         @NonNull final InvoicePdfExtraction invoicePdfExtraction,
                         @NonNull final Optional<TaxKey> taxKeyCandidate,
                         @NonNull final Iterable<Measurement> measurements,
                         @NonNull final Invoice invoice,
                         @NonNull final Iterable<InvoicePosition> invoicePositions,
                         @NonNull final Iterable<String> importErrors,
                         @NonNull final EInvoiceType invoiceType,
                         @NonNull final Iterable<InvoiceAttachment> invoiceAttachments) {

        // The importing user becomes the primary responsible user.
        User authenticatedUser = this.userService.authenticatedUser();
        invoice.setPrimaryResponsibleUser(authenticatedUser);

        EPdfExtractType pdfExtractType = invoicePdfExtraction.getPdfExtractType();
        // For the extract type in the first case, the extracted voucher and credit voucher numbers
        // are stored crosswise. Every other type stores them directly.
        switch (pdfExtractType) {
            case TELEKOM:
                invoice.setVoucherNumber(invoicePdfExtraction.getCreditVoucherNumber());
                invoice.setCreditVoucherNumber(invoicePdfExtraction.getVoucherNumber());
                break;
            default:
                invoice.setVoucherNumber(invoicePdfExtraction.getVoucherNumber());
                invoice.setCreditVoucherNumber(invoicePdfExtraction.getCreditVoucherNumber());
        }

        // Both extracted order numbers are written into the third additional detail text, each
        // trimmed, with null shown as empty text.
        invoice.setAdditionalInfoDetail3(String.format("PDF: \nNr.1: %s \nNr.2: %s",
                trimToEmpty(invoicePdfExtraction.getOrderNumber1()),
                trimToEmpty(invoicePdfExtraction.getOrderNumber2())));

        invoice.setProjectExecutionStartDate(invoicePdfExtraction.getProjectExecutionFrom());
        invoice.setProjectExecutionEndDate(invoicePdfExtraction.getProjectExecutionEnd());

        // The expected values from the PDF are stored separately from the computed totals. The two
        // sets of figures can then be compared later.
        invoice.setExpectedPDFValueOverallNet(invoicePdfExtraction.getValueOverallNet());
        invoice.setExpectedPDFVAT(invoicePdfExtraction.getVatPercent());
        invoice.setExpectedPDFValueOverallVAT(invoicePdfExtraction.getValueOverallVAT());
        invoice.setExpectedPDFValueOverallGross(invoicePdfExtraction.getValueOverallGross());
        invoice.setExpectedPDFCostCenter(invoicePdfExtraction.getCostCenter());

        invoice.setImportFileName(originalFilename);
        // Errors are joined with line breaks and cut to the first 2000 characters by
        // StringUtils.left. Example: 2500 characters of joined text keep the first 2000. An empty
        // error list yields an empty string.
        String importErrorText = StringUtils.left(IMPORT_ERROR_JOINER.join(importErrors), 2000);
        invoice.setImportErrors(importErrorText);

        Set<InvoiceMeasurement> invoiceMeasurements = Sets.newHashSet();
        // Each measurement gets a direct invoice reference and a new link entity. The new link set
        // replaces any links the invoice had before.
        measurements.forEach(measurement -> {
            measurement.setInvoice(invoice);
            InvoiceMeasurement invoiceMeasurement = this.entityFactory.invoiceMeasurement();
            invoiceMeasurement.setInvoice(invoice);
            invoiceMeasurement.setMeasurement(measurement);
            invoiceMeasurements.add(invoiceMeasurement);
        });
        invoice.setInvoiceMeasurements(invoiceMeasurements);

        // Attachments get their back reference first. A new HashSet copy of them then becomes the
        // invoice's attachment set.
        invoiceAttachments.forEach(invoiceAttachment -> invoiceAttachment.setInvoice(invoice));
        invoice.setInvoiceAttachments(Sets.newHashSet(invoiceAttachments));

        // Iterables.get with index 0 depends on the caller's iteration order, so "first" is
        // whatever the given iterable yields first.
        if (!Iterables.isEmpty(measurements)) {
            Measurement first = Iterables.get(measurements, 0);
            if (null != first) {

                User assignedUser = first.getAssignedUser();
                Quotation stage = first.getQuotation();

                final LocalDate projectExecutionStartDate = first.getProjectExecutionStartDate();

                // Squad and quotation are set even when the first measurement has none, which
                // clears them on the invoice.
                invoice.setAssignedSquad(assignedUser);
                invoice.setQuotation(stage);

                // The cost center falls back to n/a when the helper finds none, unlike the
                // measurement mappings, which use an empty string.
                final String costCenter = EmployeeHelper.currentCostCenterNotFailing(assignedUser, projectExecutionStartDate).orElse("n/a");
                invoice.setCostCenter(costCenter);
                invoice.setConstructionSite(StringUtils.trimToEmpty(first.getConstructionSite()));

                if (null != stage) {
                    ContactPerson contactPerson = stage.getContactPerson();
                    if (null != contactPerson) {
                        // The contact person is stored as formatted text built by CustomerHelper,
                        // not as a link.
                        String contactPersonText = CustomerHelper.contactPersonText(contactPerson, true);
                        invoice.setContactPerson(contactPersonText);
                    }
                    invoice.setOrderDescription(stage.getOrderDescriptionCustomer());
                    invoice.setOrderDate(stage.getCommissionDate());

                    // Two extract types take the first extracted order number. All others use the
                    // stage's primary order number.
                    if (EPdfExtractType.TELEKOM == pdfExtractType) {
                        invoice.setOrderNumber(invoicePdfExtraction.getOrderNumber1());
                    } else if (EPdfExtractType.STROMNETZ_BERLIN == pdfExtractType) {
                        invoice.setOrderNumber(invoicePdfExtraction.getOrderNumber1());
                    } else {
                        invoice.setOrderNumber(stage.getPrimaryOrderNumber());
                    }

                    // When both customers are present, the invoice customer's debtor account is
                    // written last and wins. With neither, the field keeps its earlier value.
                    Customer customer = stage.getCustomer();
                    Customer customerInvoice = stage.getCustomerInvoice();

                    if (null != customer) {
                        invoice.setFinanceDebtorAccountNumber(customer.getDebtorAccountNumber());
                    }
                    if (null != customerInvoice) {
                        invoice.setFinanceDebtorAccountNumber(customerInvoice.getDebtorAccountNumber());
                    }

                    // The address link is set even when null. The text fields are copied only for
                    // a present address, so with null they keep their earlier values.
                    Address customerInvoiceAddress = stage.getCustomerInvoiceAddress();
                    invoice.setInvoiceAddress(customerInvoiceAddress);
                    if (null != customerInvoiceAddress) {
                        invoice.setInvoiceName(trimToEmpty(customerInvoiceAddress.getName()));
                        invoice.setInvoiceAddressSuffix(trimToEmpty(customerInvoiceAddress.getAddressSuffix()));
                        invoice.setInvoicePoBox(trimToEmpty(customerInvoiceAddress.getPoBox()));
                        invoice.setInvoiceStreet(trimToEmpty(customerInvoiceAddress.getStreet()));
                        invoice.setInvoiceStreetNo(trimToEmpty(customerInvoiceAddress.getStreetNo()));
                        invoice.setInvoiceZip(trimToEmpty(customerInvoiceAddress.getZipCode()));
                        invoice.setInvoiceCity(trimToEmpty(customerInvoiceAddress.getCity()));
                        invoice.setInvoiceRemarks(trimToEmpty(customerInvoiceAddress.getRemarks()));
                        invoice.setInvoiceEmail(trimToEmpty(customerInvoiceAddress.getEmail()));
                        invoice.setInvoicePortal(trimToEmpty(customerInvoiceAddress.getPortal()));
                    }

                    // The agent invoice address fills the reference address in the same way: link
                    // always, text fields only when present.
                    Address agentInvoiceAddress = stage.getAgentInvoiceAddress();
                    invoice.setInvoiceRefAddress(agentInvoiceAddress);
                    if (null != agentInvoiceAddress) {
                        invoice.setInvoiceRefName(trimToEmpty(agentInvoiceAddress.getName()));
                        invoice.setInvoiceRefAddressSuffix(trimToEmpty(agentInvoiceAddress.getAddressSuffix()));
                        invoice.setInvoiceRefPoBox(trimToEmpty(agentInvoiceAddress.getPoBox()));
                        invoice.setInvoiceRefStreet(trimToEmpty(agentInvoiceAddress.getStreet()));
                        invoice.setInvoiceRefStreetNo(trimToEmpty(agentInvoiceAddress.getStreetNo()));
                        invoice.setInvoiceRefZip(trimToEmpty(agentInvoiceAddress.getZipCode()));
                        invoice.setInvoiceRefCity(trimToEmpty(agentInvoiceAddress.getCity()));
                        invoice.setInvoiceRefRemarks(trimToEmpty(agentInvoiceAddress.getRemarks()));
                        invoice.setInvoiceRefEmail(trimToEmpty(agentInvoiceAddress.getEmail()));
                        invoice.setInvoiceRefPortal(trimToEmpty(agentInvoiceAddress.getPortal()));
                    }

                    // Payment terms are copied from the stage without trimming.
                    invoice.setFinanceAccountingText(stage.getFinanceAccountingText());
                    invoice.setFinanceTimeForPayment(stage.getFinanceTimeForPayment());
                    invoice.setFinanceCashDiscountTime1(stage.getFinanceCashDiscountTime1());
                    invoice.setFinanceCashDiscount1(stage.getFinanceCashDiscount1());
                    invoice.setFinanceCashDiscountTime2(stage.getFinanceCashDiscountTime2());
                    invoice.setFinanceCashDiscount2(stage.getFinanceCashDiscount2());
                    invoice.setFinanceRoutingReferenceId(stage.getFinanceRoutingReferenceId());

                    // Tax key value and account come from the candidate only when it is present.
                    // The VAT percent is always taken from the extraction.
                    TaxKey financeTaxKey = taxKeyCandidate.orElse(null);
                    invoice.setFinanceTaxKey(financeTaxKey);

                    if (null != financeTaxKey) {
                        invoice.setFinanceTaxKeyValue(financeTaxKey.getTaxKey());
                        invoice.setFinanceAccount(financeTaxKey.getAccount());
                    }

                    invoice.setVatPercent(invoicePdfExtraction.getVatPercent());

                    // Both discounts are taken from the stage, so later total calculations start
                    // from the stage's percentages.
                    invoice.setGeneralDiscount(stage.getGeneralDiscount());
                    invoice.setOtherDiscount(stage.getOtherDiscount());
                }
            }
            // Positions get their back reference before they are copied into the new set that
            // replaces the invoice's positions.
            for (InvoicePosition invoicePosition : invoicePositions) {
                invoicePosition.setInvoice(invoice);
            }
            invoice.setInvoicePositions(Sets.newHashSet(invoicePositions));
        }

        // Retention flag, percents and values are reset to false and zero regardless of any
        // earlier data.
        invoice.setFlagSecurityRetention(false);
        invoice.setWarrantySecurityRetentionPercent(BigDecimal.ZERO);
        invoice.setWarrantySecurityRetentionValue(BigDecimal.ZERO);
        invoice.setFulfillmentSecurityRetentionPercent(BigDecimal.ZERO);
        invoice.setFulfillmentSecurityRetentionValue(BigDecimal.ZERO);

        // The state timestamp is set to now just before the state itself.
        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.IN_ACCOUNTING);
        invoice.setInvoiceSource(EInvoiceSource.VOUCHER);
        invoice.setInvoiceType(invoiceType);

        return invoice;
    }

    /**
     * Maps each import result in order. The count given to the list response equals the number of
     * results.
     */
    @Nonnull
    public CreditVoucherImportResultListCommon mapVoucherImportResults(@NonNull final Iterable<CreditVoucherImportResult> creditVoucherImportResults) {

        ImmutableList<CreditVoucherImportResultCommon> commons = Streams.stream(creditVoucherImportResults)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
        return new CreditVoucherImportResultListCommon(commons.size(), commons);
    }

    /**
     * The file, invoice, extract type and result type must all be present because each is
     * dereferenced. The errors are copied into an immutable list.
     */
    @Nonnull
    private CreditVoucherImportResultCommon map(@NonNull final CreditVoucherImportResult creditVoucherImportResult) {

        MultipartFile multipartFile = creditVoucherImportResult.getMultipartFile();
        Invoice invoice = creditVoucherImportResult.getInvoice();
        EPdfExtractType pdfExtractType = creditVoucherImportResult.getPdfExtractType();
        Iterable<String> errors = creditVoucherImportResult.getErrors();

        String originalFilename = multipartFile.getOriginalFilename();
        Long invoiceId = invoice.getId();
        String pdfExtractTypeName = pdfExtractType.name();

        EImportResultType importResultType = creditVoucherImportResult.getImportResultType();
        String importResultTypeTxt = importResultType.name();

        return CreditVoucherImportResultCommon.of(
                importResultTypeTxt,
                originalFilename,
                invoiceId,
                pdfExtractTypeName,
                ImmutableList.copyOf(errors));
    }

    /**
     * Maps each invoice with the same selection function. The count equals the number of mapped
     * items.
     */
    @Nonnull
    public ClosingInvoiceListCommon mapClosingInvoice(@NonNull final Iterable<Invoice> entities,
                                                      @NonNull final Function<Invoice, Boolean> closingInvoiceFN) {

        List<ClosingInvoiceCommon> commons = Streams.stream(entities)
                .map(item -> this.mapClosingInvoice(item, closingInvoiceFN))
                .collect(ImmutableList.toImmutableList());

        return new ClosingInvoiceListCommon(Iterables.size(commons), commons);
    }

    /**
     * selected comes straight from closingInvoiceFN, so a function returning null gives a null
     * flag. State and type use UNKNOWN when null, while the invoice number is passed untrimmed.
     */
    @Nonnull
    public ClosingInvoiceCommon mapClosingInvoice(@NonNull final Invoice entity,
                                                  @NonNull final Function<Invoice, Boolean> closingInvoiceFN) {

        ClosingInvoiceCommon common = new ClosingInvoiceCommon();
        common.setId(entity.getId());
        common.setInvoiceNumber(entity.getInvoiceNumber());

        Boolean selected = closingInvoiceFN.apply(entity);
        common.setSelected(selected);

        EInvoiceState invoiceState = MoreObjects.firstNonNull(entity.getInvoiceState(), EInvoiceState.UNKNOWN);
        common.setInvoiceState(invoiceState.name());

        EInvoiceType invoiceType = MoreObjects.firstNonNull(entity.getInvoiceType(), EInvoiceType.UNKNOWN);
        common.setInvoiceType(invoiceType.name());

        common.setInvoiceTypeComment(entity.getInvoiceTypeComment());
        return common;
    }

    /**
     * Turns 'to' into a customer voucher copy of 'from' and returns 'to'. Numbering, accounting,
     * printing, export, closing and reference data are cleared, the dates are set to today and the
     * state to IN_ACCOUNTING. Child collections are rebuilt from fresh entities: measurement links
     * point to the same measurements, while positions, addendum discounts and supplements are
     * field copies attached to 'to', so 'from' keeps its own children.
     */
    @Nonnull
    public Invoice mergeAsVoucher(@NonNull final Invoice from, @NonNull final Invoice to) {

        // Source, state and state timestamp are set the same way as in the PDF-import merge.
        to.setInvoiceSource(EInvoiceSource.VOUCHER);
        to.setInvoiceStateSince(DateTimeHelper.now());
        to.setInvoiceState(EInvoiceState.IN_ACCOUNTING);

        // Invoice and posting dates are both today, whatever dates 'from' carries.
        to.setInvoiceDate(DateTimeHelper.today());
        to.setPostingDate(DateTimeHelper.today());

        to.setQuotation(from.getQuotation());

        // Every number field is cleared, so the voucher carries no number taken over from the
        // source.
        to.setInvoiceNumber(null);
        to.setSequentialNumber(null);
        to.setInternalPartialNumber(null);
        to.setInternalPartialFinalNumber(null);
        to.setCumulativeNumber(null);
        to.setAccountedByUser(null);

        to.setPaymentConditions(from.getPaymentConditions());

        to.setPrimaryResponsibleUser(from.getPrimaryResponsibleUser());
        to.setAssignedSquad(from.getAssignedSquad());
        to.setCostCenter(from.getCostCenter());

        to.setInvoiceType(EInvoiceType.CUSTOMER_VOUCHER);
        // The type comment is a fixed prefix followed by the source invoice number. Under Java
        // string concatenation a null number appears as the text null.
        to.setInvoiceTypeComment("Kundengutschrift zu: " + from.getInvoiceNumber());

        to.setContactPerson(from.getContactPerson());
        to.setOrderDate(from.getOrderDate());
        to.setOrderDescription(from.getOrderDescription());
        to.setOrderNumber(from.getOrderNumber());

        // Voucher and credit voucher numbers are cleared rather than copied.
        to.setVoucherNumber(null);
        to.setCreditVoucherNumber(null);

        to.setConstructionSite(from.getConstructionSite());
        to.setProjectExecutionStartDate(from.getProjectExecutionStartDate());
        to.setProjectExecutionEndDate(from.getProjectExecutionEndDate());

        // Address links and text copies are both taken over from the source.
        to.setInvoiceName(from.getInvoiceName());
        to.setInvoiceAddress(from.getInvoiceAddress());
        to.setInvoiceAddressSuffix(from.getInvoiceAddressSuffix());
        to.setInvoicePoBox(from.getInvoicePoBox());
        to.setInvoiceStreet(from.getInvoiceStreet());
        to.setInvoiceStreetNo(from.getInvoiceStreetNo());
        to.setInvoiceZip(from.getInvoiceZip());
        to.setInvoiceCity(from.getInvoiceCity());
        to.setInvoiceCountry(from.getInvoiceCountry());
        to.setInvoiceEmail(from.getInvoiceEmail());
        to.setInvoicePortal(from.getInvoicePortal());
        to.setInvoiceRemarks(from.getInvoiceRemarks());

        to.setInvoiceRefName(from.getInvoiceRefName());
        to.setInvoiceRefAddress(from.getInvoiceRefAddress());
        to.setInvoiceRefAddressSuffix(from.getInvoiceRefAddressSuffix());
        to.setInvoiceRefPoBox(from.getInvoiceRefPoBox());
        to.setInvoiceRefStreet(from.getInvoiceRefStreet());
        to.setInvoiceRefStreetNo(from.getInvoiceRefStreetNo());
        to.setInvoiceRefZip(from.getInvoiceRefZip());
        to.setInvoiceRefCity(from.getInvoiceRefCity());
        to.setInvoiceRefCountry(from.getInvoiceRefCountry());
        to.setInvoiceRefEmail(from.getInvoiceRefEmail());
        to.setInvoiceRefPortal(from.getInvoiceRefPortal());
        to.setInvoiceRefRemarks(from.getInvoiceRefRemarks());

        to.setAdditionalInfoHeader1(from.getAdditionalInfoHeader1());
        to.setAdditionalInfoDetail1(from.getAdditionalInfoDetail1());

        to.setAdditionalInfoHeader2(from.getAdditionalInfoHeader2());
        to.setAdditionalInfoDetail2(from.getAdditionalInfoDetail2());

        to.setAdditionalInfoHeader3(from.getAdditionalInfoHeader3());
        to.setAdditionalInfoDetail3(from.getAdditionalInfoDetail3());

        to.setAttachments(from.getAttachments());
        to.setAdditionalAttachments(from.getAdditionalAttachments());

        to.setFooterText(from.getFooterText());

        // Finance fields, totals, VAT and retention values are copied unchanged, so the voucher
        // starts with the source's figures.
        to.setFinanceCompanyNumber(from.getFinanceCompanyNumber());
        to.setFinanceAccountingText(from.getFinanceAccountingText());
        to.setFinanceTimeForPayment(from.getFinanceTimeForPayment());
        to.setFinanceCashDiscountTime1(from.getFinanceCashDiscountTime1());
        to.setFinanceCashDiscount1(from.getFinanceCashDiscount1());
        to.setFinanceCashDiscountTime2(from.getFinanceCashDiscountTime2());
        to.setFinanceCashDiscount2(from.getFinanceCashDiscount2());
        to.setFinanceDebtorAccountNumber(from.getFinanceDebtorAccountNumber());
        to.setFinanceTaxKeyValue(from.getFinanceTaxKeyValue());
        to.setFinanceAccount(from.getFinanceAccount());

        to.setFinanceRoutingReferenceId(from.getFinanceRoutingReferenceId());

        to.setSubtotalWithoutDiscountValueNet(from.getSubtotalWithoutDiscountValueNet());
        to.setSubtotalWithDiscountValueNet(from.getSubtotalWithDiscountValueNet());
        to.setTotalDiscountValueNet(from.getTotalDiscountValueNet());
        to.setTotalValueNet(from.getTotalValueNet());
        to.setTotalValueGross(from.getTotalValueGross());
        to.setVatPercent(from.getVatPercent());
        to.setVatValue(from.getVatValue());

        to.setInvoiceDueValueGross(from.getInvoiceDueValueGross());
        to.setWarrantySecurityRetentionPercent(from.getWarrantySecurityRetentionPercent());
        to.setWarrantySecurityRetentionValue(from.getWarrantySecurityRetentionValue());
        to.setFulfillmentSecurityRetentionPercent(from.getFulfillmentSecurityRetentionPercent());
        to.setFulfillmentSecurityRetentionValue(from.getFulfillmentSecurityRetentionValue());
        to.setFulfillmentSecurityRetentionCumulativeValue(from.getFulfillmentSecurityRetentionCumulativeValue());

        to.setGeneralDiscount(from.getGeneralDiscount());
        to.setOtherDiscount(from.getOtherDiscount());

        // The expected PDF figures and cost center are copied together with the totals.
        to.setExpectedPDFValueOverallNet(from.getExpectedPDFValueOverallNet());
        to.setExpectedPDFVAT(from.getExpectedPDFVAT());
        to.setExpectedPDFValueOverallVAT(from.getExpectedPDFValueOverallVAT());
        to.setExpectedPDFValueOverallGross(from.getExpectedPDFValueOverallGross());
        to.setExpectedPDFCostCenter(from.getExpectedPDFCostCenter());

        // The tax key link is copied in addition to the tax key value and account strings above.
        to.setFinanceTaxKey(from.getFinanceTaxKey());

        to.setCancellationRemarks(from.getCancellationRemarks());
        to.setCancellationDebitNote(from.getCancellationDebitNote());
        to.setCancellationDate(from.getCancellationDate());
        to.setCancellationPeriod(from.getCancellationPeriod());

        to.setFlagSecurityRetention(from.getFlagSecurityRetention());
        to.setWarrantySecurityRetentionPercent(from.getWarrantySecurityRetentionPercent());
        to.setWarrantySecurityRetentionValue(from.getWarrantySecurityRetentionValue());
        to.setFulfillmentSecurityRetentionPercent(from.getFulfillmentSecurityRetentionPercent());
        to.setFulfillmentSecurityRetentionValue(from.getFulfillmentSecurityRetentionValue());

        // The import fields become empty strings, not null.
        to.setImportErrors("");
        to.setImportFileName("");

        // The measurement number text is copied; the link entities for the measurements are
        // rebuilt below.
        to.setMeasurementNumbers(from.getMeasurementNumbers());

        // Export, printing, closing and reference data are all cleared so the voucher starts
        // unprocessed.
        to.setEr2ExportedBy(null);
        to.setEr2ExportedOn(null);

        to.setPrintedByUser(null);
        to.setPrintedOn(null);

        // The closed flag is set to null, not false. map(Invoice, ...) reads null as false.
        to.setFlagClosed(null);
        to.setClosedOn(null);
        to.setClosedByInvoice(null);
        to.setClosedByUser(null);

        to.setReferencedByInvoice(null);

        to.setOptionPrint13bParagraph(from.getOptionPrint13bParagraph());
        to.setOptionPrintSubcontractorParagraph(from.getOptionPrintSubcontractorParagraph());
        to.setOptionPrintStromnetzParagraph(from.getOptionPrintStromnetzParagraph());
        to.setOptionCumulativePrint(from.getOptionCumulativePrint());
        to.setOptionMeasurementPrint(from.getOptionMeasurementPrint());
        to.setOptionMeasurementCumulativePrint(from.getOptionMeasurementCumulativePrint());

        // New link entities point to the same measurements as the source links, so a measurement
        // ends up linked to both invoices.
        Iterable<InvoiceMeasurement> originalInvoiceMeasurements = MoreObjects.firstNonNull(from.getInvoiceMeasurements(), ImmutableSet.of());
        Set<InvoiceMeasurement> voucherInvoiceMeasurements = Sets.newHashSet();
        originalInvoiceMeasurements.forEach(item -> {
            InvoiceMeasurement invoiceMeasurement = this.entityFactory.invoiceMeasurement();
            invoiceMeasurement.setInvoice(to);
            invoiceMeasurement.setMeasurement(item.getMeasurement());
            voucherInvoiceMeasurements.add(invoiceMeasurement);
        });
        to.setInvoiceMeasurements(voucherInvoiceMeasurements);

        Iterable<InvoicePosition> originalInvoicePositions = MoreObjects.firstNonNull(from.getInvoicePositions(), ImmutableSet.of());
        Set<InvoicePosition> voucherInvoicePositions = Sets.newHashSet();
        // Each position is copied into a new entity by the private position merge and attached to
        // 'to'.
        originalInvoicePositions.forEach(item -> {
            InvoicePosition invoicePosition = this.entityFactory.invoicePosition();
            InvoicePosition invoicePositionMerged = this.merge(item, invoicePosition);
            invoicePositionMerged.setInvoice(to);
            voucherInvoicePositions.add(invoicePositionMerged);
        });
        to.setInvoicePositions(voucherInvoicePositions);

        // The voucher closes no invoices.
        to.setClosedInvoices(Sets.newHashSet());

        // A fresh empty set is assigned first so the loop can add through the getter. Each copy
        // gets its back reference after joining the set.
        to.setInvoiceAddendumDiscounts(Sets.newHashSet());
        final Set<InvoiceAddendumDiscount> fromInvoiceAddendumDiscounts =
                MoreObjects.firstNonNull(from.getInvoiceAddendumDiscounts(), ImmutableSet.of());
        for (InvoiceAddendumDiscount fromInvoiceAddendumDiscount : fromInvoiceAddendumDiscounts) {
            final InvoiceAddendumDiscount toInvoiceAddendumDiscount = this.entityFactory.invoiceAddendumDiscount();
            this.merge(fromInvoiceAddendumDiscount, toInvoiceAddendumDiscount);
            to.getInvoiceAddendumDiscounts().add(toInvoiceAddendumDiscount);
            toInvoiceAddendumDiscount.setInvoice(to);
        }

        // Supplements are copied the same way as the addendum discounts, with a fresh set and one
        // new entity per source item.
        to.setInvoiceSupplements(Sets.newHashSet());
        final Set<InvoiceSupplement> fromInvoiceSupplements = MoreObjects.firstNonNull(from.getInvoiceSupplements(), ImmutableSet.of());
        for (InvoiceSupplement fromInvoiceSupplement : fromInvoiceSupplements) {
            final InvoiceSupplement toInvoiceSupplement = this.entityFactory.invoiceSupplement();
            this.merge(fromInvoiceSupplement, toInvoiceSupplement);
            to.getInvoiceSupplements().add(toInvoiceSupplement);
            toInvoiceSupplement.setInvoice(to);
        }
        return to;
    }

    /**
     * Copies the four value fields. The id, audit fields and invoice reference are left to the
     * caller.
     */
    private void merge(@NonNull final InvoiceAddendumDiscount from,
                       @NonNull final InvoiceAddendumDiscount to) {
        to.setAddendumNumber(from.getAddendumNumber());
        to.setDiscountableValueNet(from.getDiscountableValueNet());
        to.setPercent(from.getPercent());
        to.setValueNet(from.getValueNet());
    }

    /**
     * Copies name, percent and value, but no id or invoice reference.
     */
    private void merge(@NonNull final InvoiceSupplement from,
                       @NonNull final InvoiceSupplement to) {
        to.setName(from.getName());
        to.setPercent(from.getPercent());
        to.setValue(from.getValue());
    }

    /**
     * Copies every value field of a position, including the aggregates and discount results, but
     * not the id or the invoice reference. The caller sets the invoice.
     */
    @Nonnull
    private InvoicePosition merge(@NonNull final InvoicePosition from,
                                  @NonNull final InvoicePosition to) {

        to.setInvoicePositionType(from.getInvoicePositionType());
        to.setSequenceNumber(from.getSequenceNumber());
        to.setMeasurementPosition(from.getMeasurementPosition());
        to.setPositionNumber(from.getPositionNumber());

        to.setAmount(from.getAmount());
        to.setFactor1(from.getFactor1());
        to.setFactor2(from.getFactor2());
        to.setFactor3(from.getFactor3());
        to.setProduct(from.getProduct());

        to.setUnit(from.getUnit());
        to.setShortText(from.getShortText());
        to.setRemarks(from.getRemarks());

        to.setMaterialPurchasePricePerUnit(from.getMaterialPurchasePricePerUnit());
        to.setMaterialPurchasePriceAgg(from.getMaterialPurchasePriceAgg());
        to.setMaterialSellingPricePerUnit(from.getMaterialSellingPricePerUnit());
        to.setMaterialSellingPriceAggregated(from.getMaterialSellingPriceAggregated());
        to.setMaterialFactor(from.getMaterialFactor());

        to.setPricePerUnit(from.getPricePerUnit());
        to.setPriceAggregated(from.getPriceAggregated());

        to.setAddendumNumber(from.getAddendumNumber());
        to.setDiscount(from.getDiscount());

        to.setDiscountValueAggregated(from.getDiscountValueAggregated());
        to.setPriceAggregatedWithDiscount(from.getPriceAggregatedWithDiscount());

        to.setFlagFeePosition(from.getFlagFeePosition());

        return to;
    }

    /**
     * Maps each invoice-and-cumulative-total pair in order into an immutable list of export rows.
     */
    @Nonnull
    public Iterable<DailySaleOutInvoice> mapXLS(@NonNull final Iterable<Pair<Invoice, BigDecimal>> invoices) {

        return Streams.stream(invoices)
                .map(this::mapXLS)
                .collect(ImmutableList.toImmutableList());

    }

    /**
     * Builds one export row from an invoice and its cumulative gross total. For a CANCELLED
     * invoice, apply multiplies the money values by minus one. Example: a total net of 100 on a
     * cancelled invoice becomes -100, and a null value becomes zero. The cumulative gross from the
     * pair is copied without that sign change.
     */
    @Nonnull
    public DailySaleOutInvoice mapXLS(@NonNull final Pair<Invoice, BigDecimal> pair) {
        final Invoice entity = pair.getLeft();

        // InvoiceHelper computes the cost unit from the invoice and the configured prefix.
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();
        final String costUnit = InvoiceHelper.costUnitEnaio(entity, stageOrEntityNumberPrefix);

        final BigDecimal totalValueGrossCumulative = pair.getRight();

        // Only CANCELLED flips the sign; every other state, including null, keeps factor one.
        final boolean negate = entity.getInvoiceState() == EInvoiceState.CANCELLED;
        final BigDecimal factor = negate ? BigDecimal.ONE.negate() : BigDecimal.ONE;

        // Accounting and posting dates are derived by InvoiceHelper rather than read straight from
        // the entity fields.
        final LocalDate accountingDate = InvoiceHelper.accountingDate(entity);
        final LocalDate postingDate = InvoiceHelper.postingDate(entity);

        final DailySaleOutInvoice item = new DailySaleOutInvoice();
        item.setDebtorAccountNumber(trimToEmpty(entity.getFinanceDebtorAccountNumber()));
        item.setInvoiceNumber(trimToEmpty(entity.getInvoiceNumber()));
        item.setAccountingDate(accountingDate);
        item.setPostingDate(postingDate);
        item.setFinanceAccount(trimToEmpty(entity.getFinanceAccount()));
        item.setCostCenter(trimToEmpty(entity.getCostCenter()));
        item.setCostUnit(costUnit);
        item.setVoucherNumber(trimToEmpty(entity.getVoucherNumber()));

        apply(factor, entity::getSubtotalWithoutDiscountValueNet, item::setSubtotalWithoutDiscountValueNet);
        apply(factor, entity::getSubtotalWithDiscountValueNet, item::setSubtotalWithDiscountValueNet);
        apply(factor, entity::getTotalDiscountValueNet, item::setTotalDiscountValueNet);
        apply(factor, entity::getTotalValueNet, item::setTotalValueNet);
        apply(factor, entity::getTotalValueGross, item::setTotalValueGross);
        apply(factor, entity::getVatValue, item::setVatValue);
        apply(factor, entity::getInvoiceDueValueGross, item::setInvoiceDueValueGross);

        // The factor is applied to the warranty retention percent as well, while the VAT percent
        // is copied with its sign unchanged.
        apply(factor, entity::getWarrantySecurityRetentionPercent, item::setWarrantySecurityRetentionPercent);
        apply(factor, entity::getWarrantySecurityRetentionValue, item::setWarrantySecurityRetentionValue);
        apply(factor, entity::getFulfillmentSecurityRetentionValue, item::setFulfillmentSecurityRetentionValue);

        item.setVatPercent(entity.getVatPercent());
        item.setFlagSecurityRetention(entity.getFlagSecurityRetention());

        item.setTotalValueGrossCumulative(totalValueGrossCumulative);

        item.setFinanceAccountingText(trimToEmpty(entity.getFinanceAccountingText()));
        // A null payment time becomes 0. The cash discount fields are copied as given.
        item.setFinanceTimeForPayment(MoreObjects.firstNonNull(entity.getFinanceTimeForPayment(), 0));
        item.setFinanceCashDiscountTime1(entity.getFinanceCashDiscountTime1());
        item.setFinanceCashDiscount1(entity.getFinanceCashDiscount1());
        item.setFinanceCashDiscountTime2(entity.getFinanceCashDiscountTime2());
        item.setFinanceCashDiscount2(entity.getFinanceCashDiscount2());
        // A null VAT percent becomes zero here, and this value replaces the one set above.
        item.setVatPercent(MoreObjects.firstNonNull(entity.getVatPercent(), BigDecimal.ZERO));

        item.setZipCode(trimToEmpty(entity.getInvoiceZip()));
        item.setCity(trimToEmpty(entity.getInvoiceCity()));

        item.setInvoiceName(trimToEmpty(entity.getInvoiceName()));
        item.setInvoiceAddressSuffix(trimToEmpty(entity.getInvoiceAddressSuffix()));

        // Bank code and material selling price are fixed to an empty string and zero.
        item.setBankCode("");

        item.setMaterialSellingPriceOverall(BigDecimal.ZERO);

        // Measurement numbers go into an immutable set, so duplicates collapse. Links without a
        // measurement and measurements without a number are skipped.
        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(entity.getInvoiceMeasurements(), ImmutableSet.of());
        final ImmutableSet<String> measurementNumbers = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement).filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber).filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        item.setMeasurementNumbers(measurementNumbers);

        return item;
    }

    /**
     * Multiplies the supplied value by the factor, treating null as zero, and passes the product
     * to the setter. Example: factor -1 and 25.50 give -25.50. BigDecimal.multiply adds the
     * scales, so 1 times 25.50 stays 25.50.
     */
    private void apply(@NonNull final BigDecimal factor, @NonNull final Supplier<BigDecimal> source, @NonNull final Consumer<BigDecimal> setter) {
        final BigDecimal value = factor.multiply(MoreObjects.firstNonNull(source.get(), BigDecimal.ZERO));
        setter.accept(value);
    }

    /**
     * Builds one item per quotation and one per measurement, then sorts all items by measurement
     * number, ignoring case. Quotation items get no measurement number here. Java's sorted on an
     * ordered stream is stable, so items with equal keys keep their input order, quotations before
     * measurements.
     */
    @Nonnull
    public NewInvoiceAutoCompleteResponse mapNewInvoiceAutoComplete(@NonNull final Iterable<Quotation> quotations,
                                                                    @NonNull final Iterable<Measurement> measurements) {

        ImmutableList.Builder<NewInvoiceAutoCompleteItemCommon> commonBuilder = ImmutableList.builder();
        for (Quotation quotation : quotations) {
            NewInvoiceAutoCompleteItemCommon common = new NewInvoiceAutoCompleteItemCommon();

            common.setQuotationId(quotation.getId());
            common.setQuotationNumber(quotation.getQuotationNumber());

            common.setStageId(quotation.getId());
            common.setAlias(quotation.getAlias());
            common.setQentityNumber(quotation.getQNumber());

            quotation.getOrigin();

            final String qNumber = quotation.getQNumber();
            final String alias = quotation.getAlias();
            // When the alias is not blank and differs from the number ignoring case, the text
            // shows both. Example: alias North and number Q1 give North / Q1, while alias q1 with
            // number Q1 gives just Q1.
            if (StringUtils.isNotBlank(alias) && !StringUtils.equalsIgnoreCase(qNumber, alias)) {
                common.setText(String.format("%s / %s", alias, qNumber));
            } else {
                common.setText(String.format("%s", qNumber));
            }

            commonBuilder.add(common);
        }

        for (Measurement measurement : measurements) {
            NewInvoiceAutoCompleteItemCommon common = new NewInvoiceAutoCompleteItemCommon();

            // Each measurement must have a quotation, because its fields are read without a null
            // check.
            Quotation quotation = measurement.getQuotation();

            common.setQuotationId(quotation.getId());
            common.setQuotationNumber(quotation.getQuotationNumber());

            common.setStageId(quotation.getId());
            common.setAlias(quotation.getAlias());
            common.setQentityNumber(quotation.getQNumber());

            common.setMeasurementId(measurement.getId());
            common.setMeasurementNumber(measurement.getMeasurementNumber());

            // A measurement item shows its measurement number as the text.
            common.setText(measurement.getMeasurementNumber());
            commonBuilder.add(common);
        }

        ImmutableList<NewInvoiceAutoCompleteItemCommon> autoCompleteItems = commonBuilder.build();
        ImmutableList<NewInvoiceAutoCompleteItemCommon> autoCompleteItemsSorted = autoCompleteItems.stream()
                .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getMeasurementNumber(), r.getMeasurementNumber()))
                .collect(ImmutableList.toImmutableList());

        // The count is the number of items built from both inputs on this call.
        return new NewInvoiceAutoCompleteResponse(autoCompleteItemsSorted.size(), autoCompleteItemsSorted);
    }

    /**
     * BaseMapper.map supplies totalElements before totalPages to the lambda, which reorders them
     * because PageCommon takes total pages first.
     */
    @Nonnull
    public PageCommon<InvoiceSearchItem> mapToSearchItem(final Page<InvoiceSearchItemBucket> buckets) {
        return BaseMapper.map(buckets, this::mapToSearchItem,
                (pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon<>(pageNumber, pageSize,
                        totalPages, totalElements, items));
    }

    /**
     * Builds a search hit. The detail highlight must be non-null because its field is read
     * directly. The field label comes from MessageService with company name and prefix as
     * arguments, and the raw field name is passed alongside.
     */
    @Nonnull
    public InvoiceSearchItem mapToSearchItem(@NonNull final InvoiceSearchItemBucket bucket) {

        final InvoiceIndexEntry invoice = bucket.getInvoice();
        final String details = bucket.getDetails();
        final Highlight rootHighlight = bucket.getRootHighlight();
        final Highlight detailHighlight = bucket.getDetailHighlight();
        final String companyName = this.companyConfig.getCompanyName();
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();
        final IndexField field = detailHighlight.getField();
        final String fieldName = this.messageService.get(field, new Object[]{companyName, stageOrEntityNumberPrefix});
        final Iterable<HighlightCommon> rootHighlightCommon = this.highlightMapper.map(rootHighlight);
        final Iterable<HighlightCommon> detailHighlightCommon = this.highlightMapper.map(detailHighlight);

        final String invoiceNumber = invoice.getInvoiceNumber();
        final String effectiveInvoiceNumber;
        // The shown number is the invoice number when it is not blank, otherwise the trimmed stage
        // number. Example: a blank invoice number with stage number " S12 " shows S12.
        if (StringUtils.isNotBlank(invoiceNumber)) {
            effectiveInvoiceNumber = invoiceNumber;
        } else {
            effectiveInvoiceNumber = StringUtils.trimToEmpty(invoice.getStageNumber());
        }

        return InvoiceSearchItem.of(invoice.getId(), effectiveInvoiceNumber,
                rootHighlightCommon, details, field.fieldName(), fieldName, detailHighlightCommon
        );
    }

    /**
     * Maps each attachment in order. The count equals the number of mapped items.
     */
    @Nonnull
    public InvoiceAttachmentListCommon mapInvoiceAttachments(@NonNull final Iterable<InvoiceAttachment> invoiceAttachments) {
        List<InvoiceAttachmentCommon> commons = Streams.stream(invoiceAttachments)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
        return new InvoiceAttachmentListCommon(Iterables.size(commons), commons);
    }

    /**
     * Null links give null ids rather than unset fields. The type defaults to UNKNOWN and the
     * print option to false.
     */
    @Nonnull
    public InvoiceAttachmentCommon map(@NonNull final InvoiceAttachment invoiceAttachment) {
        InvoiceAttachmentCommon common = new InvoiceAttachmentCommon();
        BaseMapper.map(invoiceAttachment, common);
        common.setId(invoiceAttachment.getId());

        EInvoiceAttachmentType attachmentType = MoreObjects.firstNonNull(invoiceAttachment.getInvoiceAttachmentType(), EInvoiceAttachmentType.UNKNOWN);
        common.setAttachmentType(attachmentType.name());

        common.setName(StringUtils.trimToEmpty(invoiceAttachment.getName()));
        common.setTtl(invoiceAttachment.getTtl());

        Invoice invoice = invoiceAttachment.getInvoice();
        Long invoiceId = null != invoice ? invoice.getId() : null;
        common.setInvoiceId(invoiceId);

        FileStore fileStore = invoiceAttachment.getFileStore();
        Long fileStoreId = null != fileStore ? fileStore.getId() : null;
        common.setFileStoreId(fileStoreId);

        // A null print option becomes false so the client always receives a boolean.
        common.setOptionPrint(MoreObjects.firstNonNull(invoiceAttachment.getOptionPrint(), false));

        FileStore fileStorePDF = invoiceAttachment.getFileStorePDF();
        Long fileStorePDFId = null != fileStorePDF ? fileStorePDF.getId() : null;
        common.setFileStorePDFId(fileStorePDFId);

        return common;
    }

    /**
     * Fills the same fields as mapFromListingItem, but from a search index entry. State and type
     * are enums here and are turned into their names, with null kept as null rather than UNKNOWN.
     * Alias, entity number, responsible user name and measurement numbers come from index getters
     * with different names.
     */
    @Nonnull
    private InvoiceCommon mapFromIndexEntry(@NonNull final InvoiceIndexEntry e) {
        InvoiceCommon invoiceCommon = new InvoiceCommon();
        // created/updated
        invoiceCommon.setId(e.getId());
        invoiceCommon.setCreatedOn(e.getCreatedOn());
        invoiceCommon.setCreatedBy(e.getCreatedBy());
        invoiceCommon.setUpdatedOn(e.getUpdatedOn());
        invoiceCommon.setUpdatedBy(e.getUpdatedBy());
        // entity state
        if (null != e.getEntityState()) {
            invoiceCommon.setEntityState(e.getEntityState().name());
        }
        invoiceCommon.setInvoiceState(null != e.getInvoiceState() ? e.getInvoiceState().name() : null);
        invoiceCommon.setInvoiceStateSince(e.getInvoiceStateSince());
        invoiceCommon.setInvoiceType(null != e.getInvoiceType() ? e.getInvoiceType().name() : null);
        invoiceCommon.setInvoiceTypeComment(e.getInvoiceTypeComment());
        invoiceCommon.setInvoiceSource(e.getInvoiceSource());
        invoiceCommon.setInvoiceNumber(trimToEmpty(e.getInvoiceNumber()));
        invoiceCommon.setInternalPartialNumber(e.getInternalPartialNumber());
        invoiceCommon.setCumulativeNumber(e.getCumulativeNumber());
        invoiceCommon.setQuotationId(e.getStageId());
        invoiceCommon.setQuotationNumber(e.getQuotationNumber());
        invoiceCommon.setStageId(e.getStageId());
        invoiceCommon.setAlias(e.getStageAlias());
        invoiceCommon.setQentityNumber(e.getEntityNumber());
        invoiceCommon.setStageVersion(e.getStageVersion());
        // The project is built only when the entry has a project id, with empty-string defaults
        // for name, reference id and cost bearer.
        if (null != e.getProjectId()) {
            ProjectCommon projectCommon = new ProjectCommon();

            projectCommon.setId(e.getProjectId());
            projectCommon.setName(MoreObjects.firstNonNull(e.getProjectName(), ""));
            projectCommon.setReferenceId(MoreObjects.firstNonNull(e.getProjectReferenceId(), ""));
            projectCommon.setCostBearer(MoreObjects.firstNonNull(e.getProjectCostBearer(), ""));

            invoiceCommon.setProject(projectCommon);
        }
        invoiceCommon.setInvoiceDate(e.getInvoiceDate());
        invoiceCommon.setPostingDate(e.getPostingDate());
        invoiceCommon.setOrderDate(e.getOrderDate());
        invoiceCommon.setProjectExecutionStartDate(e.getProjectExecutionStartDate());
        invoiceCommon.setProjectExecutionEndDate(e.getProjectExecutionEndDate());
        invoiceCommon.setCancellationDate(e.getCancellationDate());
        invoiceCommon.setCancellationPeriod(e.getCancellationPeriod());
        invoiceCommon.setContactPerson(e.getContactPerson());
        invoiceCommon.setOrderDescription(e.getOrderDescription());
        invoiceCommon.setOrderNumber(e.getOrderNumber());
        invoiceCommon.setConstructionSite(e.getConstructionSite());
        invoiceCommon.setCostCenter(e.getCostCenter());
        invoiceCommon.setPaymentConditions(trimToEmpty(e.getPaymentConditions()));
        invoiceCommon.setVoucherNumber(e.getVoucherNumber());
        invoiceCommon.setCreditVoucherNumber(e.getCreditVoucherNumber());

        invoiceCommon.setInvoiceAddressId(e.getInvoiceAddressId());
        invoiceCommon.setInvoiceName(e.getInvoiceName());
        invoiceCommon.setInvoiceAddressSuffix(e.getInvoiceAddressSuffix());
        invoiceCommon.setInvoicePoBox(e.getInvoicePoBox());
        invoiceCommon.setInvoiceStreet(e.getInvoiceStreet());
        invoiceCommon.setInvoiceStreetNo(e.getInvoiceStreetNo());
        invoiceCommon.setInvoiceZip(e.getInvoiceZip());
        invoiceCommon.setInvoiceCity(e.getInvoiceCity());
        invoiceCommon.setInvoiceCountry(e.getInvoiceCountry());
        invoiceCommon.setInvoiceEmail(e.getInvoiceEmail());
        invoiceCommon.setInvoicePortal(e.getInvoicePortal());
        invoiceCommon.setInvoiceRemarks(e.getInvoiceRemarks());

        invoiceCommon.setInvoiceRefAddressId(e.getInvoiceRefAddressId());
        invoiceCommon.setInvoiceRefName(e.getInvoiceRefName());
        invoiceCommon.setInvoiceRefAddressSuffix(e.getInvoiceRefAddressSuffix());
        invoiceCommon.setInvoiceRefPoBox(e.getInvoiceRefPoBox());
        invoiceCommon.setInvoiceRefStreet(e.getInvoiceRefStreet());
        invoiceCommon.setInvoiceRefStreetNo(e.getInvoiceRefStreetNo());
        invoiceCommon.setInvoiceRefZip(e.getInvoiceRefZip());
        invoiceCommon.setInvoiceRefCity(e.getInvoiceRefCity());
        invoiceCommon.setInvoiceRefCountry(e.getInvoiceRefCountry());
        invoiceCommon.setInvoiceRefEmail(e.getInvoiceRefEmail());
        invoiceCommon.setInvoiceRefPortal(e.getInvoiceRefPortal());
        invoiceCommon.setInvoiceRefRemarks(e.getInvoiceRefRemarks());

        invoiceCommon.setAdditionalInfoHeader1(e.getAdditionalInfoHeader1());
        invoiceCommon.setAdditionalInfoDetail1(e.getAdditionalInfoDetail1());
        invoiceCommon.setAdditionalInfoHeader2(e.getAdditionalInfoHeader2());
        invoiceCommon.setAdditionalInfoDetail2(e.getAdditionalInfoDetail2());
        invoiceCommon.setAdditionalInfoHeader3(e.getAdditionalInfoHeader3());
        invoiceCommon.setAdditionalInfoDetail3(e.getAdditionalInfoDetail3());

        invoiceCommon.setAttachments(e.getAttachments());
        invoiceCommon.setAdditionalAttachments(e.getAdditionalAttachments());
        invoiceCommon.setFooterText(e.getFooterText());

        invoiceCommon.setImportErrors(e.getImportErrors());
        invoiceCommon.setImportFileName(e.getImportFileName());

        invoiceCommon.setFinanceCompanyNumber(e.getFinanceCompanyNumber());
        invoiceCommon.setFinanceAccountingText(e.getFinanceAccountingText());
        invoiceCommon.setFinanceTimeForPayment(e.getFinanceTimeForPayment());
        invoiceCommon.setFinanceCashDiscountTime1(e.getFinanceCashDiscountTime1());
        invoiceCommon.setFinanceCashDiscount1(e.getFinanceCashDiscount1());
        invoiceCommon.setFinanceCashDiscountTime2(e.getFinanceCashDiscountTime2());
        invoiceCommon.setFinanceCashDiscount2(e.getFinanceCashDiscount2());
        invoiceCommon.setFinanceDebtorAccountNumber(e.getFinanceDebtorAccountNumber());
        invoiceCommon.setFinanceRoutingReferenceId(e.getFinanceRoutingReferenceId());
        invoiceCommon.setFinanceTaxKeyId(e.getFinanceTaxKeyId());
        invoiceCommon.setFinanceTaxKeyValue(e.getFinanceTaxKeyValue());
        invoiceCommon.setFinanceAccount(e.getFinanceAccount());
        invoiceCommon.setVatPercent(e.getVatPercent());
        invoiceCommon.setVatValue(e.getVatValue());

        invoiceCommon.setFlagSecurityRetention(MoreObjects.firstNonNull(e.getFlagSecurityRetention(), Boolean.FALSE));
        invoiceCommon.setSubtotalWithoutDiscountValueNet(e.getSubtotalWithoutDiscountValueNet());
        invoiceCommon.setSubtotalWithDiscountValueNet(e.getSubtotalWithDiscountValueNet());
        invoiceCommon.setTotalDiscountValueNet(e.getTotalDiscountValueNet());
        invoiceCommon.setTotalValueNet(e.getTotalValueNet());
        invoiceCommon.setTotalValueGross(e.getTotalValueGross());
        invoiceCommon.setInvoiceDueValueGross(e.getInvoiceDueValueGross());

        invoiceCommon.setWarrantySecurityRetentionPercent(e.getWarrantySecurityRetentionPercent());
        invoiceCommon.setWarrantySecurityRetentionValue(e.getWarrantySecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionPercent(e.getFulfillmentSecurityRetentionPercent());
        invoiceCommon.setFulfillmentSecurityRetentionValue(e.getFulfillmentSecurityRetentionValue());
        invoiceCommon.setFulfillmentSecurityRetentionCumulativeValue(e.getFulfillmentSecurityRetentionCumulativeValue());

        invoiceCommon.setInternalWageOverall(e.getInternalWageOverall());
        invoiceCommon.setSquadWageOverall(e.getSquadWageOverall());
        invoiceCommon.setCompanyWageOverall(e.getCompanyWageOverall());
        invoiceCommon.setMaterialPurchasePriceOverall(e.getMaterialPurchasePriceOverall());
        invoiceCommon.setMaterialSellingPriceOverall(e.getMaterialSellingPriceOverall());
        invoiceCommon.setExternalServicePurchasePriceOverall(e.getExternalServicePurchasePriceOverall());
        invoiceCommon.setExternalServiceSellingPriceOverall(e.getExternalServiceSellingPriceOverall());
        invoiceCommon.setExpectPDFValueOverallNet(e.getExpectPDFValueOverallNet());
        invoiceCommon.setExpectPDFVAT(e.getExpectPDFVAT());
        invoiceCommon.setExpectPDFValueOverallVAT(e.getExpectPDFValueOverallVAT());
        invoiceCommon.setExpectPDFValueOverallGross(e.getExpectPDFValueOverallGross());

        invoiceCommon.setGeneralDiscount(e.getGeneralDiscount());
        invoiceCommon.setOtherDiscount(e.getOtherDiscount());

        // As in the other mappings, the closed flag defaults to false and the closed-by labels
        // default to empty strings.
        invoiceCommon.setFlagClosed(MoreObjects.firstNonNull(e.getFlagClosed(), false));
        invoiceCommon.setClosedOn(e.getClosedOn());
        invoiceCommon.setClosedByInvoiceId(e.getClosedByInvoiceId());
        invoiceCommon.setClosedByInvoiceNumber(MoreObjects.firstNonNull(e.getClosedByInvoiceNumber(), ""));
        invoiceCommon.setClosedByUserId(e.getClosedByUserId());
        invoiceCommon.setClosedByUserFullName(MoreObjects.firstNonNull(e.getClosedByUserFullName(), ""));

        invoiceCommon.setReferenceInvoiceId(e.getReferenceInvoiceId());
        invoiceCommon.setReferenceInvoiceType(e.getReferenceInvoiceType());
        invoiceCommon.setReferenceInvoiceNumber(e.getReferenceInvoiceNumber());
        invoiceCommon.setCancellationRemarks(e.getCancellationRemarks());
        invoiceCommon.setCancellationDebitNote(e.getCancellationDebitNote());

        invoiceCommon.setOptionPrint13bParagraph(e.getOptionPrint13bParagraph());
        invoiceCommon.setOptionPrintSubcontractorParagraph(e.getOptionPrintSubcontractorParagraph());
        invoiceCommon.setOptionPrintStromnetzParagraph(e.getOptionPrintStromnetzParagraph());
        invoiceCommon.setOptionCumulativePrint(e.getOptionCumulativePrint());
        invoiceCommon.setOptionMeasurementPrint(e.getOptionMeasurementPrint());
        invoiceCommon.setOptionMeasurementCumulativePrint(e.getOptionMeasurementCumulativePrint());

        invoiceCommon.setPrimaryResponsibleUserId(e.getPrimaryResponsibleUserId());
        invoiceCommon.setPrimaryResponsibleUserFullName(e.getPrimaryResponsibleFulLName());

        invoiceCommon.setAssignedSquadId(e.getAssignedSquadId());
        invoiceCommon.setAssignedSquadFullName(e.getAssignedSquadFullName());

        // printing user
        invoiceCommon.setPrintedByUserId(e.getPrintedByUserId());
        invoiceCommon.setPrintedByUserFullName(e.getPrintedByUserFullName());
        invoiceCommon.setPrintedOn(e.getPrintedOn());
        // accounting user
        invoiceCommon.setAccountedByUserId(e.getAccountedByUserId());
        invoiceCommon.setAccountedByUserFullName(e.getAccountedByUserFullName());
        // er2 user
        invoiceCommon.setEr2ExportedByUserId(e.getEr2ExportedByUserId());
        invoiceCommon.setEr2ExportedByUserFullName(e.getEr2ExportedByUserFullName());
        invoiceCommon.setEr2ExportedOn(e.getEr2ExportedOn());

        invoiceCommon.setMeasurementNumbers(e.getMeasurementNumbersString());

        // Nested discounts and supplements are mapped inline from the entry. A null list leaves
        // the response field unset.
        if (null != e.getInvoiceAddendumDiscounts()) {
            final List<InvoiceAddendumDiscountCommon> discounts = e.getInvoiceAddendumDiscounts().stream()
                    .map(d -> {
                        InvoiceAddendumDiscountCommon c = new InvoiceAddendumDiscountCommon();
                        c.setId(d.getId());
                        c.setCreatedOn(d.getCreatedOn());
                        c.setCreatedBy(d.getCreatedBy());
                        c.setUpdatedOn(d.getUpdatedOn());
                        c.setUpdatedBy(d.getUpdatedBy());
                        c.setAddendumNumber(d.getAddendumNumber());
                        c.setPercent(d.getPercent());
                        c.setValueNet(d.getValueNet());
                        return c;
                    })
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setInvoiceAddendumDiscounts(discounts);
        }

        if (null != e.getInvoiceSupplements()) {
            final List<InvoiceSupplementCommon> supplements = e.getInvoiceSupplements().stream()
                    .map(s -> {
                        InvoiceSupplementCommon c = new InvoiceSupplementCommon();
                        c.setId(s.getId());
                        c.setCreatedOn(s.getCreatedOn());
                        c.setCreatedBy(s.getCreatedBy());
                        c.setUpdatedOn(s.getUpdatedOn());
                        c.setUpdatedBy(s.getUpdatedBy());
                        c.setName(s.getName());
                        c.setPercent(s.getPercent());
                        c.setValue(s.getValue());
                        return c;
                    })
                    .collect(ImmutableList.toImmutableList());
            invoiceCommon.setInvoiceSupplements(supplements);
        }

        return invoiceCommon;
    }

    /**
     * Page number and size come from the original search request, and the totals from the result.
     * Each hit's index entry goes through mapFromIndexEntry in hit order.
     */
    @Nonnull
    public InvoicePageCommon map(final InvoiceIndexSearchResult invoiceIndexSearchResult) {
        final InternalSearchRequest searchRequest = invoiceIndexSearchResult.getSearchRequest();
        int page = searchRequest.getPage();
        int size = searchRequest.getSize();

        long totalElements = invoiceIndexSearchResult.getTotalHits();
        int totalPages = invoiceIndexSearchResult.getTotalPages();

        final ImmutableList<InvoiceCommon> invoiceCommons = invoiceIndexSearchResult.getItems().stream()
                .map(SearchResultItem::getIndexEntry)
                .map(this::mapFromIndexEntry)
                .collect(ImmutableList.toImmutableList());

        return new InvoicePageCommon(page, size, totalPages, totalElements, invoiceCommons);
    }

}

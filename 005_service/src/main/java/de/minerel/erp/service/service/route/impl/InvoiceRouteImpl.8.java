package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.common.request.invoice.InvoiceCancelRequest;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.internal.invoice.CumulativePrintBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintConfiguration;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintInfo;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.InvoicePrintMapper;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.InvoiceService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.pdf.ZugferdService;
import de.minerel.erp.service.service.service.print.InvoicePrintService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.validator.Validators;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class InvoiceRouteImpl implements InvoiceRoute {

    /**
     * Null entries are skipped rather than printed as "null".
     */
    static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();
    static final Set<EInvoiceType> CUMULATIVE_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE,
            EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceType.FINAL_INVOICE);

    private final ApplicationConfig applicationConfig;
    private final DateTimeHelperService dateTimeHelperService;

    private final MessageService messageService;

    private final InvoiceHandler handler;

    private final ConfigurationCompanyHandler configurationCompanyHandler;

    private final InvoiceService service;
    private final InvoicePrintService invoicePrintService;
    private final InvoicePrintMapper invoicePrintMapper;

    private final StageHandler stageHandler;

    private final UserService userService;

    private final ZugferdService zugferdService;
    private final Validators validators;

    private final PDFHelperService pdfHelperService;

    @Nonnull
    private Pair<String, byte[]> generateInvoice(@NonNull final Invoice invoice,
                                                 final boolean optionPrint13bParagraph,
                                                 final boolean optionPrintSubcontractorParagraph,
                                                 final boolean optionPrintStromnetzParagraph,
                                                 final boolean optionCumulativePrint, final boolean optionMeasurementPrint,
                                                 @NonNull final String optionAttachments, @NonNull final String optionAdditionalAttachments,
                                                 @NonNull final String footerText, final boolean optionsPrintCumulativeMeasurements, final boolean optionsPrintCumulativeMeasurementsConsiderRemarks,
                                                 final boolean optionIgnoreAddendum,
                                                 @NonNull final Iterable<Long> attachmentIds) {
        final long invoiceId = invoice.getId();

        final EInvoiceType invoiceType = invoice.getInvoiceType();
        // Cumulative printing is honoured only for partial, partial-final and final invoices; for
        // any other type the flag is ignored and an empty bucket is used, so no quotations are
        // loaded.
        final boolean safeOptionCumulativePrint = optionCumulativePrint && Iterables.contains(CUMULATIVE_INVOICE_TYPES, invoiceType);
        final Quotation stage = invoice.getQuotation();
        final Iterable<Quotation> allQuotationsInInvoice = safeOptionCumulativePrint ? this.stageHandler.allQuotationsByQuotationNumberFailing(stage) : ImmutableList.of();
        final CumulativePrintBucket cumulativePrintBucket = safeOptionCumulativePrint ? secondaryInvoices(invoice, allQuotationsInInvoice, optionCumulativePrint, optionsPrintCumulativeMeasurementsConsiderRemarks) : CumulativePrintBucket.empty();

        final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();
        final InvoicePrintInfo printInfo = this.invoicePrintMapper.invoicePrintInfo(configurationCompany, invoice, cumulativePrintBucket, optionPrint13bParagraph, optionPrintSubcontractorParagraph, optionPrintStromnetzParagraph, optionMeasurementPrint, optionAttachments, optionAdditionalAttachments, footerText, optionsPrintCumulativeMeasurements, optionIgnoreAddendum);
        final InvoicePrintConfiguration printConfiguration = InvoicePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] invoicePDF = this.invoicePrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final List<byte[]> measurementDocuments = Lists.newArrayList();
        if (optionMeasurementPrint) {
            // Plain measurement printing ignores remarks; the cumulative variant below passes the
            // remarks option through.
            final byte[] measurementPDF = printAllMeasurements(invoice, false, false).getRight();
            measurementDocuments.add(measurementPDF);
        }
        if (optionsPrintCumulativeMeasurements) {
            final byte[] measurementPDF = printAllMeasurements(invoice, true, optionsPrintCumulativeMeasurementsConsiderRemarks).getRight();
            measurementDocuments.add(measurementPDF);
        }

        final List<byte[]> otherAttachmentDocuments = determineAttachments(invoice, attachmentIds);

        final String invoiceNumber = invoice.getInvoiceNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        final String fileName = this.messageService.get(EExportFileName.INVOICE_AS_PDF, dateForFile, invoiceNumber, invoiceId);

        try {
            final List<byte[]> documentsToMerge = Lists.newArrayList();
            documentsToMerge.add(invoicePDF);
            documentsToMerge.addAll(measurementDocuments);
            documentsToMerge.addAll(otherAttachmentDocuments);
            final User user = invoice.getAccountedByUser();
            // An invoice without an accounting user still merges, with an empty name instead of
            // null.
            final String fullName = null != user ? StringUtils.trimToEmpty(user.getFullName()) : "";
            // Order matters: the invoice itself comes first, then the measurement documents, then
            // the selected attachments. Copying into an ImmutableSet keeps that order but drops
            // byte arrays only when they are the same array instance, since arrays compare by
            // identity.
            final byte[] mergedBuffer = this.pdfHelperService.merge(fileName, fileName, fullName, ImmutableSet.copyOf(documentsToMerge));

            // inject the ZUGFeRD data into the merged PDF
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mergedBuffer);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The e-invoice data is embedded after merging, so it ends up in the single final PDF
            // that is returned rather than in one of the parts.
            this.zugferdService.inject(byteArrayInputStream, byteArrayOutputStream, configurationCompany, invoice);
            final byte[] zugferdBuffer = byteArrayOutputStream.toByteArray();

            return Pair.of(fileName, zugferdBuffer);
        }
        catch (final SQLException | IOException e) {
            throw new PDFGenerationException(String.format("Could not merge Invoice and Measurements: %s", e.getMessage()));
        }
    }

    @Nonnull
    private CumulativePrintBucket secondaryInvoices(@NonNull final Invoice primaryInvoice, @NonNull final Iterable<Quotation> allQuotationsInInvoice, final boolean optionCumulativePrint, final boolean optionCumulativePrintConsiderRemarks) {
        // The primary invoice is not part of this list; the handler supplies only the other
        // invoices of the same quotations.
        final Iterable<Invoice> secondaryInvoicesWithoutPrimary = optionCumulativePrint ? this.handler.cumulativeInvoices(primaryInvoice, allQuotationsInInvoice) : ImmutableList.of();
        return CumulativePrintBucket.of(optionCumulativePrint, optionCumulativePrintConsiderRemarks, secondaryInvoicesWithoutPrimary, allQuotationsInInvoice);
    }

    @Nonnull
    private Invoice applyAccountingState(final long id, @NonNull final InvoiceAccountRequest request) {
        final Invoice invoice = this.handler.byIdFailing(id);
        // Missing state or type is treated as UNKNOWN so validation always receives non-null
        // values.
        final EInvoiceState invoiceStateOld = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final EInvoiceType invoiceTypeOld = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);
        final EInvoiceType invoiceTypeNew = MoreObjects.firstNonNull(invoice.getInvoiceType(), EInvoiceType.UNKNOWN);
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);
        final Iterable<Invoice> finalInvoices = this.handler.finalInvoices(ImmutableList.of(invoice.getQuotation()), this.applicationConfig.getValidationDoubleFinalInvoiceValidationMinDate());
        final InvoiceValidationBucket invoiceValidationBucket = InvoiceValidationBucket.of(invoice, invoiceStateOld, EInvoiceState.ACCOUNTED, invoiceTypeOld, invoiceTypeNew, measurements, finalInvoices);
        // Validation runs before any field is changed, so a rejected request leaves the invoice
        // untouched.
        final Iterable<ValidationResult> validationErrors = this.validators.invoiceValidation(invoiceValidationBucket).validateUpdate().validateStateChange().validate();
        if (!Iterables.isEmpty(validationErrors)) {
            // All message keys of all failed validations are resolved to text and joined with ", "
            // into one exception message.
            final Iterable<String> allErrors = Streams.stream(validationErrors).map(ValidationResult::getMessages).flatMap(Streams::stream).map(this.messageService::get).collect(ImmutableList.toImmutableList());
            final String messages = COMMA_JOINER.join(allErrors);
            throw new BusinessRuleValidationException(messages, ImmutableList.of());
        }

        final LocalDate invoiceDate = DateTimeHelper.today();
        // Without a requested posting date, today is used, which later becomes the first of the
        // current month.
        final LocalDate postingDate = MoreObjects.firstNonNull(request.getPostingDate(), invoiceDate);
        // A missing attachment selection means no attachment is printed, since every attachment's
        // print flag is then set to false.
        final Set<Long> invoiceAttachmentIds = MoreObjects.firstNonNull(request.getOptionPrintInvoiceAttachmentIds(), ImmutableSet.of());

        return applyAccountingAndPersist(invoice, postingDate, invoiceCB -> {
            // Every print option that is absent in the request is stored as false, never left as
            // it was.
            invoiceCB.setOptionPrint13bParagraph(MoreObjects.firstNonNull(request.getOptionPrint13bParagraph(), false));
            invoiceCB.setOptionPrintSubcontractorParagraph(MoreObjects.firstNonNull(request.getOptionPrintSubcontractorParagraph(), false));
            invoiceCB.setOptionPrintStromnetzParagraph(MoreObjects.firstNonNull(request.getOptionPrintStromnetzParagraph(), false));
            invoiceCB.setOptionCumulativePrint(MoreObjects.firstNonNull(request.getOptionCumulativePrint(), false));
            invoiceCB.setOptionMeasurementPrint(MoreObjects.firstNonNull(request.getOptionMeasurementPrint(), false));
            invoiceCB.setOptionMeasurementCumulativePrint(MoreObjects.firstNonNull(request.getOptionCumulativeMeasurementPrint(), false));
            invoiceCB.setOptionIgnoreAddendum(MoreObjects.firstNonNull(request.getOptionAddendumPositionWording(), false));
            invoiceCB.setAttachments(StringUtils.trimToEmpty(request.getAttachments()));
            invoiceCB.setAdditionalAttachments(StringUtils.trimToEmpty(request.getAdditionalAttachments()));
            invoiceCB.setFooterText(StringUtils.trimToEmpty(request.getFooterText()));
            final Set<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoiceCB.getInvoiceAttachments(), ImmutableSet.of());
            // Each existing attachment is switched on or off by whether its id was selected;
            // selected ids that match no attachment are ignored.
            invoiceAttachments.forEach(ia -> ia.setOptionPrint(Iterables.contains(invoiceAttachmentIds, ia.getId())));
        });
    }

    @Nonnull
    private Invoice applyAccountingAndPersist(@NonNull final Invoice invoice, @NonNull final LocalDate postingDate, @NonNull final Consumer<Invoice> callback) {
        final EInvoiceState invoiceStateOld = invoice.getInvoiceState();

        // Accounting is a one-time step: an invoice that is already accounted, or already carries
        // a non-blank invoice number, is returned unchanged without validation side effects, a new
        // number or running the callback, so calling this twice cannot consume a second number.
        if (EInvoiceState.ACCOUNTED == invoiceStateOld || StringUtils.isNotBlank(invoice.getInvoiceNumber())) {
            // invoice already accounted or already numbered
            return invoice;
        }

        final User authenticatedUser = this.userService.authenticatedUser();

        final Quotation stage = invoice.getQuotation();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.ACCOUNTED);
        invoice.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);

        final LocalDate invoiceDate = DateTimeHelper.today();
        invoice.setInvoiceDate(invoiceDate);
        final YearMonth postingMonth = YearMonth.from(postingDate);
        // The posting date is stored as the first day of its month, so a posting date of 17 March
        // 2024 is saved as 1 March 2024; only the month of the requested date counts.
        invoice.setPostingDate(postingMonth.atDay(1));
        // reuse a free invoice number if there is one, otherwise take the next one
        final Optional<String> openInvoiceNumber = this.service.findHoles(invoiceType, invoiceDate);
        if (openInvoiceNumber.isPresent()) {
            final String invoiceNumber = openInvoiceNumber.get();
            invoice.setInvoiceNumber(invoiceNumber);
        }
        else {
            final String invoiceNumber = this.service.determineNextInvoiceNumber(invoiceType, invoiceDate);
            invoice.setInvoiceNumber(invoiceNumber);
        }
        invoice.setAccountedByUser(authenticatedUser);

        if (invoiceType == EInvoiceType.PARTIAL_INVOICE) {
            final Integer currentPartialNumber = this.handler.currentPartialNumber(invoice);
            // The partial counter starts at 1 when no previous partial invoice exists and
            // otherwise continues from the current highest, so the third partial invoice gets "3.
            // TR" as its type comment.
            final int nextPartialNumber = null == currentPartialNumber ? 1 : 1 + currentPartialNumber;
            invoice.setInternalPartialNumber(nextPartialNumber);
            final String invoiceTypeComment = String.format("%s. TR", nextPartialNumber);
            invoice.setInvoiceTypeComment(invoiceTypeComment);
        }
        else if (invoiceType == EInvoiceType.PARTIAL_FINAL_INVOICE) {
            final Integer currentPartialFinalNumber = this.handler.currentPartialFinalNumber(invoice);
            // Same counting rule as for partial invoices, but with its own counter and the "TSR"
            // suffix, so partial-final invoices are numbered independently of plain partial
            // invoices.
            final int nextPartialFinalNumber = null == currentPartialFinalNumber ? 1 : 1 + currentPartialFinalNumber;
            invoice.setInternalPartialFinalNumber(nextPartialFinalNumber);
            final String invoiceTypeComment = String.format("%s. TSR", nextPartialFinalNumber);
            invoice.setInvoiceTypeComment(invoiceTypeComment);
        }

        final Integer currentSequentialNumber = this.handler.currentSequentialNumber(invoice);
        // Every accounted invoice gets the next sequential number regardless of type, starting at
        // 1 when none exists yet.
        final int nextSequentialNumber = null == currentSequentialNumber ? 1 : 1 + currentSequentialNumber;
        invoice.setSequentialNumber(nextSequentialNumber);

        // applying update
        callback.accept(invoice);

        // apply last / final invoice to stage
        this.stageHandler.applyLastInvoice(stage, invoice);
        if (invoiceType == EInvoiceType.FINAL_INVOICE) {
            this.stageHandler.applyFinalInvoice(stage, invoice);
        }

        return updateAndEmitMessage(invoice);
    }

    @Nonnull
    private Invoice applyCancelState(@NonNull final Invoice invoice, @NonNull final InvoiceCancelRequest request) {
        final EInvoiceState invoiceStateOld = invoice.getInvoiceState();

        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.CANCELLED);
        // The export markers are cleared so the cancelled invoice is picked up again by that
        // export.
        invoice.setEr2ExportedOn(null);
        invoice.setEr2ExportedBy(null);
        // Cancelling an already cancelled invoice refreshes state time and export states but keeps
        // the first cancellation's remarks, debit note, date and period.
        if (EInvoiceState.CANCELLED != invoiceStateOld) {
            invoice.setCancellationRemarks(request.getCancellationRemarks());
            invoice.setCancellationDebitNote(request.getCancellationDebitNote());
            final LocalDate cancellationDate = DateTimeHelper.today();
            invoice.setCancellationDate(cancellationDate);
            // Without a requested period, the value from thisMonth() is used as the cancellation
            // period.
            final LocalDate cancellationPeriod = MoreObjects.firstNonNull(request.getCancellationPeriod(), DateTimeHelper.thisMonth());
            invoice.setCancellationPeriod(cancellationPeriod);
        }
        // All three export states are reset so the changed invoice is exported again.
        invoice.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoice.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);

        return updateAndEmitMessage(invoice);
    }

    @Nonnull
    private Invoice applyClosingInvoices(@NonNull final Invoice invoice) {
        final User authenticatedUser = this.userService.authenticatedUser();

        final EInvoiceState invoiceState = invoice.getInvoiceState();
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        // Only accounted and cancelled invoices change here; for any other state the invoice is
        // returned without saving.
        if (invoiceState == EInvoiceState.ACCOUNTED) {
            if (EInvoiceType.FINAL_INVOICE == invoiceType) {
                final Quotation quotation = invoice.getQuotation();

                // Only an accounted final invoice closes other invoices: all closing candidates of
                // its quotation are marked closed by it and recorded on it.
                final Set<Invoice> invoicesToBeClosed = ImmutableSet.copyOf(this.handler.closingInvoices(ImmutableSet.of(quotation)));
                if (null == invoice.getClosedInvoices()) {
                    invoice.setClosedInvoices(Sets.newHashSet());
                }
                final Set<Invoice> closedInvoices = invoice.getClosedInvoices();

                invoicesToBeClosed.forEach(item -> {
                    item.setFlagClosed(Boolean.TRUE);
                    item.setClosedOn(DateTimeHelper.now());
                    item.setClosedByUser(authenticatedUser);
                    item.setClosedByInvoice(invoice);
                });

                closedInvoices.addAll(invoicesToBeClosed);

                // The closed invoices are saved individually, before the final invoice itself is
                // saved.
                invoicesToBeClosed.forEach(this.handler::update);
            }
            return updateAndEmitMessage(invoice);
        }
        else if (invoiceState == EInvoiceState.CANCELLED) {
            // On cancellation only the types in INVOICE_TYPES__UNCLOSE_ON_CANCELLATION reopen the
            // invoices they had closed.
            if (Iterables.contains(EInvoiceType.INVOICE_TYPES__UNCLOSE_ON_CANCELLATION, invoiceType)) {
                if (null == invoice.getClosedInvoices()) {
                    invoice.setClosedInvoices(Sets.newHashSet());
                }
                // A copy is taken because the live set is cleared below while the reopened
                // invoices still need saving afterwards.
                final Set<Invoice> closedInvoices = ImmutableSet.copyOf(invoice.getClosedInvoices());

                closedInvoices.forEach(item -> {
                    item.setFlagClosed(Boolean.FALSE);
                    item.setClosedOn(null);
                    item.setClosedByUser(null);
                    item.setClosedByInvoice(null);
                });

                // The link is removed on both sides: each reopened invoice loses its closing
                // invoice and this invoice forgets them.
                invoice.getClosedInvoices().clear();

                closedInvoices.forEach(this.handler::update);
            }

            return updateAndEmitMessage(invoice);
        }

        return invoice;
    }

}

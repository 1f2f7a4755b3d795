package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.common.response.invoice.CreditVoucherImportResultListCommon;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.internal.invoice.CreditVoucherImportResult;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceAttachmentType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.calculator.invoice.InvoiceCalculators;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.InvoiceAttachmentHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.service.pdf.PdfExtractor;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.Streams.stream;
import static de.lanneria.common.helper.DateTimeHelper.now;
import static de.minerel.erp.service.model.internal.invoice.EImportResultType.INFO;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceAttachmentType.ATTACHMENT;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState.NOT_EXPORTED;
import static de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType.MEASUREMENT_POSITION;
import static org.apache.commons.lang3.StringUtils.replace;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@Log4j2
@Service
@RequiredArgsConstructor
public class InvoiceRouteImpl implements InvoiceRoute {

    private final InvoiceAttachmentHandler                 invoiceAttachmentHandler;
    private final ApplicationConfig                        applicationConfig;
    private final EntityFactory                            entityFactory;
    private final FileStoreHandler                         fileStoreHandler;
    private final FileStoreMapper                          fileStoreMapper;
    private final InvoiceMapper                            mapper;
    private final InvoiceHandler                           handler;
    private final TaxKeyHandler                            taxKeyHandler;
    private final InvoiceCalculators                       invoiceCalculators;
    private final StageHandler                             stageHandler;
    private final MeasurementHandler                       measurementHandler;
    private final PdfExtractor                             pdfExtractor;

    @Override
    @Transactional
    @Nonnull
    public InvoiceAttachmentListCommon deleteAttachment(final long invoiceId, final long attachmentId) {
        // Both lookups throw if the id is unknown, so a bad invoice or attachment id aborts the
        // transaction before anything is detached.
        final Invoice invoice = this.handler.byIdFailing(invoiceId);
        final InvoiceAttachment invoiceAttachment = this.invoiceAttachmentHandler
            .byIdFailing(attachmentId);
        final Set<InvoiceAttachment> invoiceAttachments = invoice.getInvoiceAttachments();
        // A null attachment set is replaced with an empty one so the remove below cannot fail;
        // removing an attachment that is not in the set leaves it unchanged.
        if (null == invoiceAttachments) {
            invoice.setInvoiceAttachments(Sets.newHashSet());
        }

        // The link is cut from both sides: the attachment leaves the invoice's set and loses its
        // invoice reference.
        invoice.getInvoiceAttachments().remove(invoiceAttachment);
        invoiceAttachment.setInvoice(null);
        // The attachment is not deleted here. Its ttl is set to the current time, so it becomes
        // eligible for cleanup right away rather than after the configured hours used for new
        // uploads.
        invoiceAttachment.setTtl(now());
        this.invoiceAttachmentHandler.update(invoiceAttachment);

        final Invoice invoiceUpdated = this.handler.update(invoice);

        // The result lists the attachments left on the updated invoice, not the one that was
        // removed.
        return this.mapper.mapInvoiceAttachments(invoiceUpdated.getInvoiceAttachments());
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public InvoiceAttachmentListCommon listAttachments(final long invoiceId) {
        final Invoice invoice = this.handler.byIdFailing(invoiceId);
        // An invoice with no attachment set is reported as having an empty list.
        final Set<InvoiceAttachment> invoiceAttachments = firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.of());
        return this.mapper.mapInvoiceAttachments(invoiceAttachments);
    }

    /**
     * Each file gets its own result, and the output keeps the upload order. Everything runs in one
     * transaction, so an unchecked exception from any file rolls back the invoices already built
     * from earlier files.
     */
    @Override
    @Transactional
    @Nonnull
    public CreditVoucherImportResultListCommon fromFile(@NonNull final MultipartFile[] multiPartFiles) {
        final ImmutableList.Builder<CreditVoucherImportResult> creditVoucherImportResultBuilder = ImmutableList.builder();

        for (final MultipartFile multipartFile : multiPartFiles) {
            final CreditVoucherImportResult creditVoucherImportResult = handleMultiPart(multipartFile);
            creditVoucherImportResultBuilder.add(creditVoucherImportResult);
        }

        final ImmutableList<CreditVoucherImportResult> creditVoucherImportResults = creditVoucherImportResultBuilder.build();
        return this.mapper.mapVoucherImportResults(creditVoucherImportResults);
    }

    /**
     * Builds one internal voucher invoice from one uploaded PDF. Extraction failures, validation
     * that leaves no usable measurement, and read errors are returned as error results instead of
     * being thrown.
     */
    @Nonnull
    private CreditVoucherImportResult handleMultiPart(@NonNull final MultipartFile multiPartFile) {

        final EInvoiceType supposedInvoiceType = EInvoiceType.INTERNAL_VOUCHER;

        try {
            final String originalFilename = trimToEmpty(multiPartFile.getOriginalFilename());
            final byte[] fileContent = multiPartFile.getBytes();
            final InvoicePdfExtraction invoicePdfExtraction = this.pdfExtractor.extract(fileContent);

            // Only an INFO extraction goes on to measurement lookup; any other result type is
            // reported with the extractor's own error message.
            if (INFO == invoicePdfExtraction.getImportResultType()) {

                final EPdfExtractType pdfExtractType = invoicePdfExtraction.getPdfExtractType();
                final List<String> measurementNumbers = invoicePdfExtraction.getMeasurementNumbers();

                final Iterable<Measurement> measurements = this.measurementHandler.allRelevant(pdfExtractType, measurementNumbers);

                final UploadValidationResult uploadValidationResult = validate(measurements, invoicePdfExtraction);

                final Iterable<UploadMeasurementValidationResult> uploadMeasurementValidationResults = uploadValidationResult
                    .getUploadMeasurementValidationResults();

                // Only measurements marked available become invoice content. Messages from
                // unavailable ones still reach the result through validationErrors.
                final Iterable<Measurement> measurementsAvailable = stream(uploadMeasurementValidationResults)
                    .filter(UploadMeasurementValidationResult::isAvailable)
                    .map(UploadMeasurementValidationResult::getMeasurement)
                    .collect(ImmutableList.toImmutableList());

                final Iterable<String> globalValidationErrors = uploadValidationResult.getMessages();
                final Iterable<String> measurementValidationErrors = stream(uploadMeasurementValidationResults)
                    .flatMap(item -> stream(item.getMessages()))
                    .collect(ImmutableList.toImmutableList());

                // Global messages come first, followed by per-measurement messages in measurement
                // order.
                final Iterable<String> validationErrors = Iterables.concat(globalValidationErrors, measurementValidationErrors);

                final Invoice invoice = this.entityFactory.invoice();

                // Without at least one available measurement no invoice is saved, and the upload
                // is returned as an error carrying the validation messages.
                if (!Iterables.isEmpty(measurementsAvailable)) {
                    // The quotation, customer and tax key are taken from the first available
                    // measurement only.
                    final Quotation stage = measurementsAvailable.iterator().next().getQuotation();
                    final BigDecimal vat = invoicePdfExtraction.getVatPercent();

                    final Customer customer = stage.getCustomer();
                    // Customer flags left null count as false when the tax key is chosen.
                    final Boolean flagSubContractorAsExternalServiceAccounting = firstNonNull(customer.getFlagSubContractorAsExternalServiceAccounting(), false);
                    final Boolean flagCompanyGroup = firstNonNull(customer.getFlagCompanyGroup(), false);

                    // The tax key is passed on as an Optional, so a missing match does not stop
                    // the import here.
                    final Optional<TaxKey> taxKey = this.taxKeyHandler.byInvoiceTypeAndVAT(supposedInvoiceType, vat, flagSubContractorAsExternalServiceAccounting, flagCompanyGroup);

                    final ImmutableList.Builder<InvoicePosition> invoicePositionsBuilder = ImmutableList.builder();
                    // Positions are collected per measurement, in iteration order. Each
                    // measurement numbers its positions from 0, so sequence numbers repeat across
                    // measurements.
                    measurementsAvailable.forEach(item -> invoicePositionsBuilder.addAll(invoicePositions(item)));
                    final ImmutableList<InvoicePosition> invoicePositions = invoicePositionsBuilder.build();


                    final ImmutableList.Builder<InvoiceAttachment> invoiceAttachmentBuilder = ImmutableList.builder();

                    // THIS TRANSMIT VOUCHER ATTACHMENTS
                    invoiceAttachmentBuilder.add(createInvoiceAttachmentsFromVoucherUpload(multiPartFile));

                    final ImmutableList<InvoiceAttachment> invoiceAttachments = invoiceAttachmentBuilder.build();

                    final Invoice invoiceMerged = this.mapper.merge(
                            originalFilename,
                            invoicePdfExtraction,
                            taxKey,
                            measurementsAvailable,
                            invoice,
                            invoicePositions,
                            validationErrors,
                            supposedInvoiceType,
                            invoiceAttachments
                    );

                    // A new import starts as not exported to any of the three export targets.
                    invoiceMerged.setDmsExportState(NOT_EXPORTED);
                    invoiceMerged.setDmsCompanyGroupExportState(NOT_EXPORTED);
                    invoiceMerged.setFileStoreExportState(NOT_EXPORTED);

                    // Cumulative invoices are looked up from invoice, not invoiceMerged. This
                    // depends on the merge having set the quotation on that same instance.
                    final Iterable<Invoice> cumulativeInvoices = cumulativeInvoices(invoice);
                    // Totals are calculated after merging so the positions, tax key and related
                    // cumulative invoices are all in place.
                    this.invoiceCalculators.standard().calculateAndApply(invoiceMerged, cumulativeInvoices, false);

                    final Invoice invoiceUpdated = updateAndEmitMessage(invoiceMerged);
                    // Measurement states are derived from the saved invoice, with an empty second
                    // list, and then each measurement is persisted.
                    final Iterable<Measurement> measurementsWithNewState = applyMeasurementState(invoiceUpdated, ImmutableList.of());
                    measurementsWithNewState.forEach(this.measurementHandler::update);

                    return CreditVoucherImportResult.success(multiPartFile, invoiceUpdated, validationErrors, invoicePdfExtraction.getPdfExtractType());
                } else {
                    return CreditVoucherImportResult.error(multiPartFile, validationErrors, invoicePdfExtraction.getPdfExtractType());
                }
            } else {
                return CreditVoucherImportResult.error(multiPartFile, ImmutableList.of(invoicePdfExtraction.getErrorMessage()), invoicePdfExtraction.getPdfExtractType());
            }
        } catch (final IOException e) {
            log.error("Error Handling PDF: {}", e.getMessage(), e);
            return CreditVoucherImportResult.error(multiPartFile, ImmutableList.of(e.getMessage()), EPdfExtractType.NONE);
        }
    }

    @Nonnull
    private Iterable<Invoice> cumulativeInvoices(@NonNull final Invoice invoice) {
        final Quotation stage = invoice.getQuotation();
        // Collects every quotation sharing this stage's quotation number; the handler throws if
        // none can be resolved.
        final List<Quotation> allRelatedStages = this.stageHandler.allQuotationsByQuotationNumberFailing(stage);
        return this.handler.cumulativeInvoices(invoice, allRelatedStages);
    }

    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromAttachmentUpload(@NonNull final MultipartFile multiPartFile)
        throws IOException {
        return createInvoiceAttachmentsFromUpload(multiPartFile, ATTACHMENT, this.applicationConfig.getInvoiceAttachmentCleanupTTLHours());
    }

    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromVoucherUpload(@NonNull final MultipartFile multiPartFile)
        throws IOException {
        return createInvoiceAttachmentsFromUpload(multiPartFile, EInvoiceAttachmentType.PDF_VOUCHER_UPLOAD, this.applicationConfig.getInvoiceAttachmentCleanupTTLHours());
    }

    /**
     * The file is stored first, and the attachment is returned unsaved with no invoice link. Its
     * ttl is now plus ttlHours, which gives the cleanup deadline.
     */
    @Nonnull
    private InvoiceAttachment createInvoiceAttachmentsFromUpload(@NonNull final MultipartFile multiPartFile, @NonNull final EInvoiceAttachmentType invoiceAttachmentType, final long ttlHours)
        throws IOException {
        final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), multiPartFile);
        final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);
        final String originalFilename = multiPartFile.getOriginalFilename();

        final InvoiceAttachment invoiceAttachment = this.entityFactory.invoiceAttachment();

        // The attachment references the FileStore instance passed to update, not the instance
        // update returns.
        invoiceAttachment.setFileStore(fileStore);
        invoiceAttachment.setTtl(now().plusHours(ttlHours));
        invoiceAttachment.setInvoiceAttachmentType(invoiceAttachmentType);
        invoiceAttachment.setOptionPrint(true);
        invoiceAttachment.setName(originalFilename);

        return invoiceAttachment;
    }

    @Nonnull
    private InvoiceAttachment patchInvoiceAttachment(@NonNull final InvoiceAttachment invoiceAttachment, final byte[] buffer)
        throws IOException {
        final FileStore rootFileStore = invoiceAttachment.getFileStore();
        // Dots in the original name are replaced with underscores before ".pdf" is appended. For
        // example, "scan.tif" becomes "scan_tif.pdf", so the stored name has exactly one
        // extension.
        final String originalName = replace(rootFileStore.getUploadOriginalFilename(), ".", "_");
        final String fileName = String.format("%s.pdf", originalName);

        final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), fileName, originalName, "application/pdf", buffer);
        final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);

        invoiceAttachment.setFileStorePDF(fileStore);

        return invoiceAttachment;
    }

    @Nonnull
    private Iterable<InvoicePosition> invoicePositions(@NonNull final Measurement measurement) {

        final ImmutableList.Builder<InvoicePosition> invoicePositionMeasurementBuilder = ImmutableList.builder();
        // A measurement without positions adds no invoice positions.
        final List<MeasurementPosition> measurementPositions = firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        // AtomicInteger is used here only as a mutable counter; positions are numbered 0, 1, 2 in
        // list order.
        final AtomicInteger atomicInteger = new AtomicInteger(0);

        for (final MeasurementPosition measurementPosition : measurementPositions) {
            final InvoicePosition invoicePositionMeasurement = this.entityFactory.invoicePosition();
            invoicePositionMeasurement.setInvoicePositionType(MEASUREMENT_POSITION);
            invoicePositionMeasurement.setSequenceNumber(atomicInteger.getAndIncrement());
            invoicePositionMeasurement.setMeasurementPosition(measurementPosition);
            invoicePositionMeasurementBuilder.add(invoicePositionMeasurement);
        }
        return invoicePositionMeasurementBuilder.build();
    }

}

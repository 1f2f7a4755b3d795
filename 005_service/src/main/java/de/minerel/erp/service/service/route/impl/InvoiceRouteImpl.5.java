package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.configuration.FileStoreConfig;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSResult;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreResult;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.DMSService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.FileStoreService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.pdf.ZugferdService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InvoiceRouteImpl implements InvoiceRoute {

    private static final Logger log = LogManager.getLogger(InvoiceRouteImpl.class);
    /**
     * Trims whitespace around each comma-separated part, so "3, 7" yields "3" and "7". Empty parts
     * are not dropped by this splitter.
     */
    static final Splitter INVOICE_ATTACHMENT_IDS_SPLITTER = Splitter.on(',').trimResults();
    /**
     * The DMS push and the file-store push share the same allowed states. Any other state,
     * including null, skips the push.
     */
    private static final Set<EInvoiceState> DMS_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED,
            EInvoiceState.CANCELLED);
    private static final Set<EInvoiceState> STORE_PUSH__INVOICE_STATES = ImmutableSet.of(EInvoiceState.ACCOUNTED,
            EInvoiceState.CANCELLED);
    private final EnaioConfig enaioConfig;
    private final FileStoreConfig fileStoreConfig;
    private final StageHelperService stageHelperService;
    private final ConfigService configService;
    private final DateTimeHelperService dateTimeHelperService;
    private final MessageService messageService;
    private final InvoiceHandler handler;
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    private final UserService userService;
    private final DMSService dmsService;
    private final FileStoreService fileStoreService;
    private final ZugferdService zugferdService;
    /**
     * Single-entry set, checked by folderPath to choose the credit-voucher folder.
     */
    private static final Iterable<EInvoiceType> CREDIT_VOUCHER_INVOICE_TYPES = ImmutableSet.of(EInvoiceType.CREDIT_VOUCHER);
    @Nonnull
    private Invoice pushToDMSCompanyGroup(@Nonnull @NonNull final Invoice invoice) {
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final Address invoiceAddress = invoice.getInvoiceAddress();
        final Customer customer = invoiceAddress.getCustomer();
        // A null company-group flag counts as false, so such customers never get the company-group
        // copy.
        final boolean currentInvoiceCustomerIsCompanyGroup = MoreObjects.firstNonNull(customer.getFlagCompanyGroup(), false);

        // ### pushConfigurationCompanyGroup (DMS) ###
        final Path folderPathCompanyGroup = folderPath(invoiceType, true);

        // All four conditions must hold: the copy is enabled in config, the customer is flagged as
        // a company group, the state is ACCOUNTED or CANCELLED, and the type is in the DMS type
        // set.
        final boolean externalCompanyGroupCopyRulesOkay = this.enaioConfig.isCompanyGroupCopyEnabled() &&
                currentInvoiceCustomerIsCompanyGroup &&
                DMS_PUSH__INVOICE_STATES.contains(invoiceState) &&
                DMS_PUSH__INVOICE_TYPES.contains(invoiceType);

        if (externalCompanyGroupCopyRulesOkay) {
            // Push to DMS
            final InvoiceDMSResult invoiceDMSResult = this.pushToDMS(invoice, folderPathCompanyGroup);
            // pushSilent reports the outcome through isStored rather than by throwing. Only a
            // stored result records the accounting user, time, trimmed path and net value.
            if (invoiceDMSResult.isStored()) {
                // DMS push was successful
                return this.handler.patchDMSCompanyGroupStore(invoice,
                        invoice.getAccountedByUser(),
                        DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceDMSResult.getFullPath()),
                        invoice.getTotalValueNet(),
                        EInvoiceExportState.EXPORTED);
            }
        }
        // Reached when the rules are not met or the DMS reports nothing stored. Either way the
        // invoice is patched as NOT_EXPORTED.
        return this.handler.patchDMSCompanyGroupStore(invoice, EInvoiceExportState.NOT_EXPORTED);
    }

    @Nonnull
    private InvoiceDMSResult pushToDMS(@Nonnull @NonNull final Invoice invoice,
                                       @Nonnull @NonNull final Path folderPathCompanyGroup) {
        final Pair<String, byte[]> invoicePDF = this.generateInvoiceWithStoredParams(invoice);
        final InvoiceDMSBucket invoiceDMSBucket = this.invoiceDMSBucket(invoice, invoicePDF);
        // The PDF is generated from the stored print parameters before the push, so every DMS
        // attempt renders the document again.
        return this.dmsService.pushSilent(invoiceDMSBucket,
                folderPathCompanyGroup);
    }

    @Nonnull
    private Path folderPath(@Nonnull @NonNull final EInvoiceType invoiceType, final boolean companyGroupLogic) {
        log.info("folderPath for InvoiceType: {}, CompanyGroupLogic: {}", invoiceType, companyGroupLogic);
        // The company-group flag takes precedence over the invoice type. With it set, credit
        // vouchers also go to the company-group copy folder.
        if (companyGroupLogic) {
            return this.enaioConfig.getFolderPathCompanyGroupCopy();
        }
        // Only CREDIT_VOUCHER selects the credit-voucher folder. Every other type falls through to
        // the standard folder.
        if (Iterables.contains(CREDIT_VOUCHER_INVOICE_TYPES, invoiceType)) {
            return this.enaioConfig.getFolderPathCreditVoucher();
        }
        return this.enaioConfig.getFolderPathStandard();
    }

    /**
     * Pushes an invoice to a central file-store
     *
     * @param invoice currently handled invoice
     * @return the patched invoice after push process
     */
    @Nonnull
    private Invoice pushToStore(@Nonnull @NonNull final Invoice invoice) {
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final boolean externalInvoiceStoreRulesOkay = this.fileStoreConfig.isInvoiceFileStoreEnabled() &&
                STORE_PUSH__INVOICE_STATES.contains(invoiceState) &&
                STORE_PUSH__INVOICE_TYPES.contains(invoiceType);

        if (externalInvoiceStoreRulesOkay) {
            // Generate Document and store it with file store service
            final Pair<String, byte[]> invoicePDF = this.generateInvoiceWithStoredParams(invoice);

            // Push to Storage
            final InvoiceFileStoreBucket invoiceFileStoreBucket = this.invoiceFileStoreBucket(invoice, invoicePDF);

            final InvoiceFileStoreResult invoiceFileStoreResult = this.fileStoreService.pushSilent(invoiceFileStoreBucket);

            // Only a stored result records the timestamp and the trimmed path.
            if (invoiceFileStoreResult.isStored()) {
                // Store was successful
                return this.handler.patchFileStore(invoice,
                        DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceFileStoreResult.getFullPath()),
                        EInvoiceExportState.EXPORTED);
            }
        }
        // Reached when the store rules are not met or the store reports nothing stored. The patch
        // here carries no path or timestamp.
        return this.handler.patchFileStore(invoice, EInvoiceExportState.EXPORTED);
    }

    @Nonnull
    private InvoiceDMSBucket invoiceDMSBucket(@Nonnull @NonNull final Invoice invoice,
                                              @Nonnull @NonNull final Pair<String, byte[]> invoicePDF) {

        // The prefix is read from config on each call, so a config change applies to the next
        // bucket built.
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // prepare invoice PDF
        final String originalFileName = invoicePDF.getLeft();
        final byte[] buffer = invoicePDF.getRight();

        // Prepare values
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        // The text fields are trimmed and null becomes an empty string, so the buckets get no null
        // strings.
        final String invoiceName = StringUtils.trimToEmpty(invoice.getInvoiceName());
        final String invoiceAddressSuffix = StringUtils.trimToEmpty(invoice.getInvoiceAddressSuffix());
        final String debtorAccountNumber = StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
        final String invoiceNumber = StringUtils.trimToEmpty(invoice.getInvoiceNumber());
        // A null state is passed on as UNKNOWN, so the bucket never receives a null state.
        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final LocalDate invoiceDate = invoice.getInvoiceDate();

        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal totalValueGross = invoice.getTotalValueGross();
        final BigDecimal vatValue = invoice.getVatValue();
        final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
        // The cost unit depends on the configured stage or entity number prefix fetched above.
        final String costUnit = InvoiceHelper.costUnitEnaio(invoice, stageOrEntityNumberPrefix);
        final String orderNumber = StringUtils.trimToEmpty(invoice.getOrderNumber());

        // A null measurement set is treated as empty. Links without a Measurement are dropped, and
        // collecting into an ImmutableSet removes duplicate measurement numbers while keeping
        // first-seen order.
        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<String> measurementNumbers = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber)
                .collect(ImmutableSet.toImmutableSet());

        // The DMS bucket gets the order number and description after they pass through
        // stageHelperService.costUnit. The file-store bucket gets the trimmed order number
        // unchanged.
        final String oderNumberMod = this.stageHelperService.costUnit(orderNumber);
        final String orderDescriptionMod = this.stageHelperService.costUnit(StringUtils.trimToEmpty(invoice.getOrderDescription()));

        return InvoiceDMSBucket.of(invoiceType, originalFileName, buffer, invoiceName, invoiceAddressSuffix, debtorAccountNumber,
                invoiceNumber, invoiceState, invoiceDate, totalValueNet, vatValue, totalValueGross, costCenter, costUnit,
                oderNumberMod, measurementNumbers, oderNumberMod, orderDescriptionMod);
    }

    @Nonnull
    private InvoiceFileStoreBucket invoiceFileStoreBucket(@Nonnull @NonNull final Invoice invoice,
                                                          @Nonnull @NonNull final Pair<String, byte[]> invoicePDF) {

        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // prepare invoice PDF
        final String originalFileName = invoicePDF.getLeft();
        final byte[] buffer = invoicePDF.getRight();

        // Prepare values
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final String invoiceName = StringUtils.trimToEmpty(invoice.getInvoiceName());
        final String invoiceAddressSuffix = StringUtils.trimToEmpty(invoice.getInvoiceAddressSuffix());
        final String debtorAccountNumber = StringUtils.trimToEmpty(invoice.getFinanceDebtorAccountNumber());
        final String invoiceNumber = StringUtils.trimToEmpty(invoice.getInvoiceNumber());
        // A null state is passed on as UNKNOWN, as in the DMS bucket.
        final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
        final LocalDate invoiceDate = invoice.getInvoiceDate();

        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal totalValueGross = invoice.getTotalValueGross();
        final BigDecimal vatValue = invoice.getVatValue();
        final String costCenter = StringUtils.trimToEmpty(invoice.getCostCenter());
        final String costUnit = InvoiceHelper.costUnitEnaio(invoice, stageOrEntityNumberPrefix);
        final String orderNumber = StringUtils.trimToEmpty(invoice.getOrderNumber());

        // Same measurement-number rules as the DMS bucket: null set is empty, links without a
        // Measurement are skipped, duplicates collapse.
        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<String> measurementNumbers = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber)
                .collect(ImmutableSet.toImmutableSet());

        // The file-store bucket takes one argument fewer than the DMS bucket, with no order
        // description.
        return InvoiceFileStoreBucket.of(invoiceType, originalFileName, buffer, invoiceName, invoiceAddressSuffix, debtorAccountNumber,
                invoiceNumber, invoiceState, invoiceDate, totalValueNet, vatValue, totalValueGross, costCenter, costUnit,
                orderNumber, measurementNumbers, orderNumber);
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> print(final long id,
                                      final boolean optionPrint13bParagraph,
                                      final boolean optionPrintSubcontractorParagraph,
                                      final boolean optionPrintStromnetzParagraph,
                                      final boolean optionCumulativePrint,
                                      final boolean optionMeasurementPrint,
                                      @Nonnull @NonNull final String attachments,
                                      @Nonnull @NonNull final String additionalAttachments,
                                      @Nonnull @NonNull final String footerText,
                                      final boolean optionsPrintCumulativeMeasurements,
                                      final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                      final boolean optionAddendumPositionWording,
                                      @Nonnull @NonNull final String optionPrintInvoiceAttachmentIds) {

        // The comma-separated id string is turned into ids here, before delegating to the private
        // overload that takes an Iterable.
        final Iterable<Long> attachmentIDs = InvoiceRouteImpl.extractIds(optionPrintInvoiceAttachmentIds, INVOICE_ATTACHMENT_IDS_SPLITTER);

        return this.print(id,
                optionPrint13bParagraph,
                optionPrintSubcontractorParagraph,
                optionPrintStromnetzParagraph,
                optionCumulativePrint,
                optionMeasurementPrint,
                attachments,
                additionalAttachments,
                footerText,
                optionsPrintCumulativeMeasurements,
                optionMeasurementCumulativePrintConsiderRemarks,
                optionAddendumPositionWording,
                attachmentIDs);
    }

    @Nonnull
    private Pair<String, byte[]> print(final long id,
                                       final boolean optionPrint13bParagraph,
                                       final boolean optionPrintSubcontractorParagraph,
                                       final boolean optionPrintStromnetzParagraph,
                                       final boolean optionCumulativePrint,
                                       final boolean optionMeasurementPrint,
                                       @Nonnull @NonNull final String attachments,
                                       @Nonnull @NonNull final String additionalAttachments,
                                       @Nonnull @NonNull final String footerText,
                                       final boolean optionsPrintCumulativeMeasurements,
                                       final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                       final boolean optionAddendumPositionWording,
                                       @Nonnull @NonNull final Iterable<Long> optionPrintInvoiceAttachmentIds) {

        // The class-level lock serialises every print and printAsZip call across all instances, so
        // the printed-by/printed-on update and the document generation of one request never
        // interleave with another's.
        synchronized (InvoiceRouteImpl.class) {

            // Access is checked before the invoice is loaded or changed, so a denied caller leaves
            // no print timestamp behind.
            this.validateReadAccess();

            // set latest printing date
            final User authenticatedUser = this.userService.authenticatedUser();
            // byIdFailing is used so that an unknown id stops the request instead of printing
            // nothing.
            final Invoice invoice = this.handler.byIdFailing(id);
            invoice.setPrintedByUser(authenticatedUser);
            invoice.setPrintedOn(DateTimeHelper.now());
            // The print user and time are persisted before the PDF is generated.
            this.updateAndEmitMessage(invoice);

            // generate PDF
            return this.generateInvoice(invoice,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionMeasurementCumulativePrintConsiderRemarks,
                    optionAddendumPositionWording,
                    optionPrintInvoiceAttachmentIds);
        }
    }

    @Override
    @Nonnull
    public Pair<String, byte[]> printAsZip(final long id,
                                           final boolean optionPrint13bParagraph,
                                           final boolean optionPrintSubcontractorParagraph,
                                           final boolean optionPrintStromnetzParagraph,
                                           final boolean optionCumulativePrint,
                                           final boolean optionMeasurementPrint,
                                           @Nonnull @NonNull final String attachments,
                                           @Nonnull @NonNull final String additionalAttachments,
                                           @Nonnull @NonNull final String footerText,
                                           final boolean optionsPrintCumulativeMeasurements,
                                           final boolean optionMeasurementCumulativePrintConsiderRemarks,
                                           final boolean optionAddendumPositionWording,
                                           @Nonnull @NonNull final String optionPrintInvoiceAttachmentIds)
            throws IOException, SQLException {

        synchronized (InvoiceRouteImpl.class) {

            this.validateReadAccess();

            // set latest printing date
            final User authenticatedUser = this.userService.authenticatedUser();
            Invoice invoice = this.handler.byIdFailing(id);
            invoice.setPrintedByUser(authenticatedUser);
            invoice.setPrintedOn(DateTimeHelper.now());
            // The PDF and XML are generated from the entity that was loaded, while the file names
            // take the invoice number from the entity returned by the update.
            final Invoice invoiceUpdated = this.updateAndEmitMessage(invoice);

            // get configuration company
            final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();

            // Ids are parsed inside the lock with the same splitter the public print uses.
            final Iterable<Long> attachmentIds = InvoiceRouteImpl.extractIds(optionPrintInvoiceAttachmentIds, InvoiceRouteImpl.INVOICE_ATTACHMENT_IDS_SPLITTER);

            final Pair<String, byte[]> invoiceAsPDF = this.generateInvoice(invoice,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionMeasurementCumulativePrintConsiderRemarks,
                    optionAddendumPositionWording,
                    attachmentIds);

            // generate XML
            final byte[] invoiceAsXML = this.zugferdService.xml(configurationCompany, invoice);

            // generate zip
            final Long invoiceId = invoice.getId();
            final String invoiceNumber = StringUtils.trimToEmpty(invoiceUpdated.getInvoiceNumber());
            // All three names get the same date, invoice number and id, so the PDF, the XML and
            // the zip carrying them match.
            final String dateForFile = this.dateTimeHelperService.dateForFile();
            final String pdfFileName = this.messageService.get(EExportFileName.INVOICE_AS_PDF, dateForFile, invoiceNumber, invoiceId);
            final String xmlFileName = this.messageService.get(EExportFileName.INVOICE_AS_XML, dateForFile, invoiceNumber, invoiceId);
            final String zipFileName = this.messageService.get(EExportFileName.INVOICE_AS_ZIP, dateForFile, invoiceNumber, invoiceId);

            // Everything is built in memory, so the whole PDF and XML are held twice while the zip
            // is written.
            try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // The inner try closes the ZipOutputStream before bos.toByteArray() runs below.
                // Closing writes the archive's central directory, so reading the buffer earlier
                // would give an incomplete zip.
                try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                    final String invoiceName = invoiceAsPDF.getLeft();
                    final byte[] pdfAsByte = invoiceAsPDF.getRight();

                    // The PDF entry is written first, then the XML entry. Each putNextEntry closes
                    // the entry before it.
                    final ZipEntry pdfZipEntry = new ZipEntry(pdfFileName);
                    zipOut.putNextEntry(pdfZipEntry);
                    zipOut.write(pdfAsByte);

                    final ZipEntry xmlZipEntry = new ZipEntry(xmlFileName);
                    zipOut.putNextEntry(xmlZipEntry);
                    zipOut.write(invoiceAsXML);

                }

                // Read only after the zip stream has been closed, so the buffer holds the complete
                // archive.
                final byte[] zipBuffer = bos.toByteArray();

                return Pair.of(zipFileName, zipBuffer);
            }
        }
    }
}

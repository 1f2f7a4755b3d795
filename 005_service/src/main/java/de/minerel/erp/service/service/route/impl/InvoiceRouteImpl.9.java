package de.minerel.erp.service.service.route.impl;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Longs;
import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.configuration.FileStoreConfig;
import de.minerel.erp.service.helper.FileStoreHelper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.exception.request.MissingPrivilegeException;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.calculator.invoice.InvoiceCalculators;
import de.minerel.erp.service.service.calculator.measurement.MeasurementCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.InvoiceAttachmentHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.InvoiceSupplementHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.mapper.InvoicePrintMapper;
import de.minerel.erp.service.service.mapper.MeasurementCumulativePrintMapper;
import de.minerel.erp.service.service.mapper.MeasurementMapper;
import de.minerel.erp.service.service.route.ER2Route;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.DMSService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.FileStoreService;
import de.minerel.erp.service.service.service.InvoiceService;
import de.minerel.erp.service.service.service.MeasurementService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.pdf.ImageToPdfConverter;
import de.minerel.erp.service.service.service.pdf.PdfExtractor;
import de.minerel.erp.service.service.service.pdf.ZugferdService;
import de.minerel.erp.service.service.service.print.InvoicePrintService;
import de.minerel.erp.service.service.service.print.MeasurementCumulativePrintService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.xls.EndOfDayXlsExportService;
import de.minerel.erp.service.service.validator.Validators;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.val;

import org.apache.commons.compress.utils.Lists;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import static com.google.common.base.CharMatcher.inRange;

@Service
@AllArgsConstructor
public class InvoiceRouteImpl implements InvoiceRoute {

    /**
     * Precomputed once because the matcher is reused for every token in extractIds.
     */
    static final CharMatcher DIGIT_MATCHER = inRange('0', '9').precomputed();

    private final EnaioConfig enaioConfig;
    private final FileStoreConfig fileStoreConfig;
    private final StageHelperService stageHelperService;
    private final InvoiceAttachmentHandler invoiceAttachmentHandler;
    private final InvoiceSupplementHandler invoiceSupplementHandler;
    private ApplicationEventPublisher applicationEventPublisher;
    private final ApplicationConfig applicationConfig;
    private final ConfigService configService;
    private final DateTimeHelperService dateTimeHelperService;
    private final EntityFactory entityFactory;
    private final MessageService messageService;
    private final FileStoreHandler fileStoreHandler;
    private final FileStoreMapper fileStoreMapper;
    private final InvoiceMapper mapper;
    private final InvoiceHandler handler;
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    private final MeasurementMapper measurementMapper;
    private final TaxKeyHandler taxKeyHandler;
    private final InvoiceService service;
    private final InvoiceCalculators invoiceCalculators;
    private final InvoicePrintService invoicePrintService;
    private final InvoicePrintMapper invoicePrintMapper;
    private final MeasurementCumulativePrintMapper measurementCumulativePrintMapper;
    private final MeasurementCumulativePrintService measurementCumulativePrintService;
    private final MeasurementCalculators measurementCalculators;
    private final MeasurementService measurementService;
    private final StageHandler stageHandler;
    private final UserService userService;
    private final DMSService dmsService;
    private final FileStoreService fileStoreService;
    private final EndOfDayXlsExportService endOfDayXlsService;
    private final ZugferdService zugferdService;
    private final Validators validators;
    private final AddressHandler addressHandler;
    private final MeasurementHandler measurementHandler;
    private final UserHandler userHandler;
    private final PdfExtractor pdfExtractor;
    private final ER2Route er2Route;
    private final PDFHelperService pdfHelperService;
    private final HistoryItemRoute historyItemRoute;
    private final ImageToPdfConverter imageToPdfConverter;

    @Nonnull
    private Iterable<Measurement> applyMeasurementState(
            @NonNull final Invoice invoice,
            @NonNull final Iterable<Measurement> measurementsToReset
    ) {

        val invoiceState = invoice.getInvoiceState();

        // Only ACCOUNTED and IN_ACCOUNTING carry over to the measurements. CANCELLED and every
        // other invoice state put the invoice's measurements back to TEMPORARY.
        val measurementStateNew = invoiceState == EInvoiceState.ACCOUNTED ?
                EMeasurementState.ACCOUNTED :
                invoiceState == EInvoiceState.IN_ACCOUNTING ?
                        EMeasurementState.IN_ACCOUNTING :
                        invoiceState == EInvoiceState.CANCELLED ?
                                EMeasurementState.TEMPORARY :
                                EMeasurementState.TEMPORARY;

        // A null measurement set on the invoice is treated as empty, so only the reset loop has
        // any effect.
        val invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.<InvoiceMeasurement>of());
        val measurements = InvoiceHelper.measurements(invoiceMeasurements);

        // Measurements on the invoice get the derived state and are bound to it. The reset loop
        // runs afterwards, so a measurement in both groups ends up TEMPORARY with no invoice.
        for (val measurementToAccount : measurements) {
            this.switchMeasurementState(invoice, measurementToAccount, measurementStateNew);
        }
        for (val measurementToReset: measurementsToReset) {
            this.switchMeasurementState(null, measurementToReset, EMeasurementState.TEMPORARY);
        }

        // A lazy view over both inputs, not a copy. A measurement in both groups appears twice, so
        // callers that update each element will update it twice.
        return Iterables.concat(measurements, measurementsToReset);
    }

    /**
     * The snapshot must be taken before the state switch and the invoice assignment. Otherwise the
     * history item would record no difference. A null invoice detaches the measurement.
     */
    private void switchMeasurementState(@Nullable final Invoice invoice, @NonNull final Measurement measurement, @NonNull final EMeasurementState measurementStateNew) {
        // track the changes done to the measurement:
        val snapShot = this.historyItemRoute.snapShot(measurement);

        this.measurementService.switchMeasurementState(measurement, measurementStateNew, EMeasurementStateReason.ACCOUNTING);
        measurement.setInvoice(invoice);

        // and log the history item:
        this.historyItemRoute.persistChanges(snapShot, measurement);
    }

    /**
     * Matches invoices by id against this invoice's closed invoices, with null treated as none. A
     * closed invoice with a null id makes the immutable set collection throw.
     */
    @Nonnull
    private Function<Invoice, Boolean> closedInvoiceFN(@NonNull final Invoice invoice) {
        val closedInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), ImmutableSet.<Invoice>of());
        // Ids are captured now, so later changes to the closed invoices are not seen by the
        // returned function.
        val closedInvoicesIds = closedInvoices.stream()
                .map(Invoice::getId)
                .collect(ImmutableSet.toImmutableSet());

        return this.closedInvoiceFN(closedInvoicesIds);
    }

    @Nonnull
    private Function<Invoice, Boolean> closedInvoiceFN(@NonNull final Iterable<Long> invoiceIds) {
        // Matching is by id only. An item with a null id never matches, because the collected set
        // cannot contain null.
        return item -> Iterables.contains(invoiceIds, item.getId());
    }

    /**
     * Returns normally only when the authenticated user holds INVOICE__READ. Otherwise it throws
     * MissingPrivilegeException with a technical text and a user-facing message.
     */
    private void validateReadAccess() {

        val user = this.userService.authenticatedUser();
        val readInvoice = this.userService.hasPrivilege(EPrivilege.INVOICE__READ);
        if (readInvoice) {
            return;
        }

        // The message text is only resolved on the failure path.
        val privDE = this.messageService.getDE(EPrivilege.INVOICE__READ);

        throw new MissingPrivilegeException(
                String.format("Missing Privilege: %s to read Invoice for User: %s", EPrivilege.INVOICE__READ, user),
                Message.of(EMessageKey.SECURITY__INVOICE_READ__NOT_ALLOWED, privDE),
                EPrivilege.INVOICE__READ
        );
    }

    /**
     * Same contract as validateReadAccess, but for INVOICE__WRITE.
     */
    private void validateWriteAccess() {

        val user = this.userService.authenticatedUser();
        val writeInvoice = this.userService.hasPrivilege(EPrivilege.INVOICE__WRITE);
        if (writeInvoice) {
            return;
        }

        val privDE = this.messageService.getDE(EPrivilege.INVOICE__WRITE);

        throw new MissingPrivilegeException(
                String.format("Missing Privilege: %s to write Invoice for User: %s", EPrivilege.INVOICE__WRITE, user),
                Message.of(EMessageKey.SECURITY__INVOICE_WRITE__NOT_ALLOWED, privDE),
                EPrivilege.INVOICE__WRITE
        );
    }

    /**
     * The write check comes first so that nothing is changed for a user without the privilege.
     * Each step takes the invoice returned by the previous one. The measurement state is therefore
     * derived from the state after accounting and closing. No measurements are reset here.
     */
    @Nonnull
    private Invoice account(final long id, @NonNull final InvoiceAccountRequest request) {
        this.validateWriteAccess();

        val invoiceUpdated = this.applyAccountingState(id, request);
        val invoiceUpdated2nd = this.applyClosingInvoices(invoiceUpdated);
        val measurementsWithNewState = this.applyMeasurementState(invoiceUpdated2nd, ImmutableList.of());
        // Persists every measurement touched by applyMeasurementState, including any that are
        // reset.
        measurementsWithNewState.forEach(this.measurementHandler::update);

        return invoiceUpdated2nd;
    }

    /**
     * Per-measurement upload check result. The measurement and messages are never null, which
     * Lombok enforces in the generated factory.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    private static class UploadMeasurementValidationResult {
        private final boolean available;
        @NonNull
        private final Measurement measurement;
        @NonNull
        private final Iterable<String> messages;
    }

    /**
     * Collects file bytes for the invoice attachments whose id is in attachmentIds, in the order
     * the invoice yields them. Requested ids that are not on the invoice are ignored. An
     * attachment with no file store, or whose fetch yields nothing, is skipped silently. The
     * returned list may therefore be shorter than attachmentIds.
     */
    @Nonnull
    private static List<byte[]> determineAttachments(@NonNull final Invoice invoice, @NonNull final Iterable<Long> attachmentIds) {

        // A null attachment set is treated as empty, which gives an empty list.
        val invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.<InvoiceAttachment>of());
        List<byte[]> otherAttachmentDocuments = Lists.newArrayList();
        for (val invoiceAttachment : invoiceAttachments) {
            val invoiceAttachmentId = invoiceAttachment.getId();
            // Linear lookup when attachmentIds is not a collection.
            val optionPrint = Iterables.contains(attachmentIds, invoiceAttachmentId);

            if (optionPrint) {
                val fileStore = invoiceAttachment.getFileStore();
                val fileStorePDF = invoiceAttachment.getFileStorePDF();

                // the PDF version takes precedence over the original file
                if (null != fileStorePDF) {
                    FileStoreHelper.fetchBytes(fileStorePDF).ifPresent(otherAttachmentDocuments::add);
                } else if (null != fileStore) {
                    FileStoreHelper.fetchBytes(fileStore).ifPresent(otherAttachmentDocuments::add);
                }
            }
        }

        return otherAttachmentDocuments;
    }

    /**
     * Aggregate upload check result with overall messages and per-measurement results. Both are
     * non-null.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    private static class UploadValidationResult {
        @NonNull
        private final Iterable<String> messages;
        @NonNull
        private final Iterable<UploadMeasurementValidationResult> uploadMeasurementValidationResults;
    }

    /**
     * Splits the candidate string and keeps only the digits of each token before parsing. With a
     * comma splitter, "12, 3a4,,x,12" gives {12, 34}. The empty token and "x" become "", which
     * tryParse rejects, and the second 12 collapses into the set. A digit run too long for a long
     * also fails tryParse and is dropped rather than thrown.
     */
    @Nonnull
    private static Iterable<Long> extractIds(@NonNull final String currentClosingInvoicesIdsCandidate, @NonNull final Splitter splitter) {
        val stringStream = splitter.splitToStream(currentClosingInvoicesIdsCandidate);
        return stringStream
                .map(DIGIT_MATCHER::retainFrom)
                .map(Longs::tryParse)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }

}

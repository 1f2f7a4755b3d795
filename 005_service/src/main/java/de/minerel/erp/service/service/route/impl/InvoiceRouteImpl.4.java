package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.common.request.invoice.InvoiceCancelRequest;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteResponse;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteResponse;
import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSResult;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;
import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.validator.Validators;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InvoiceRouteImpl implements InvoiceRoute {

    private static final Set<EInvoiceState> DMS_PUSH__INVOICE_STATES = ImmutableSet.of(
            EInvoiceState.ACCOUNTED,
            EInvoiceState.CANCELLED
    );

    /**
     * Valid target states can be added here
     */
    static final Set<EInvoiceState> INVOICE_DELETABLE_STATES = ImmutableSet.of(EInvoiceState.IN_ACCOUNTING);


    /**
     * Invoice cancellations, depending on the invoice type result in a voucher beeing created in turn.
     */
    static final Set<EInvoiceType> INVOICE_CANCELLATION__VOUCHER_CREATE_INVOICE_TYPES = ImmutableSet.of(
            EInvoiceType.PARTIAL_INVOICE,
            EInvoiceType.PARTIAL_FINAL_INVOICE,
            EInvoiceType.FINAL_INVOICE,
            EInvoiceType.INVOICE
    );

    /**
     * Callback that does nothing, used where accounting needs no extra step.
     */
    static final Consumer<Invoice> NO_OP = x -> {};

    private final EnaioConfig enaioConfig;

    private final EntityFactory entityFactory;

    private final MessageService messageService;

    private final InvoiceMapper mapper;

    private final InvoiceHandler handler;

    private final StageHandler stageHandler;

    private final Validators validators;

    private final MeasurementHandler measurementHandler;

    /**
     * Checks an uploaded voucher PDF against the given measurements. Errors collect rather than
     * throw, giving global errors plus a result per measurement.
     */
    @Nonnull
    private UploadValidationResult validate(
            @NonNull final Iterable<Measurement> measurements,
            @NonNull final InvoicePdfExtraction invoicePdfExtraction
    ) {
        final ImmutableList.Builder<String> errorsBuilder = ImmutableList.builder();
        final ImmutableList.Builder<UploadMeasurementValidationResult> uploadMeasurementValidationResultBuilder =
                ImmutableList.builder();

        // (1) check value
        BigDecimal valueNetInMeasurements = BigDecimal.ZERO;
        for (final Measurement measurement : measurements) {
            valueNetInMeasurements = valueNetInMeasurements.add(measurement.getValueOverall());
        }

        final BigDecimal valueNetInVoucher = invoicePdfExtraction.getValueOverallNet();

        // Net values must match exactly; compareTo ignores scale, so 100.0 and 100.00 count as
        // equal, while a difference of 0.01 is reported.
        final BigDecimal valueNetDifference = valueNetInVoucher.subtract(valueNetInMeasurements);
        if (valueNetDifference.compareTo(BigDecimal.ZERO) != 0) {
            errorsBuilder.add(String.format("Preis stimmt nicht: Preis in Gutschrift: %s, Aufmaße: %s, Differenz: %s",
                                            BigDecimalHelper.asString(valueNetInVoucher, 2),
                                            BigDecimalHelper.asString(valueNetInMeasurements, 2),
                                            BigDecimalHelper.asString(valueNetDifference, 2)
            ));
        }

        // VAT and cost center are checked against the first measurement only, so all uploaded
        // measurements are assumed to share its quotation and assigned user. An empty input skips
        // these checks but still runs the value check against zero.
        if (!Iterables.isEmpty(measurements)) {
            final Measurement firstMeasurement = measurements.iterator().next();
            final Quotation quotation = firstMeasurement.getQuotation();

            // (2) check vat
            final BigDecimal vatInQuotation = MoreObjects.firstNonNull(quotation.getVatPercent(), BigDecimal.ZERO);
            final BigDecimal vatInVoucher = MoreObjects.firstNonNull(invoicePdfExtraction.getVatPercent(), BigDecimal.ZERO);

            final BigDecimal vatDifference = vatInVoucher.subtract(vatInQuotation);
            if (vatDifference.compareTo(BigDecimal.ZERO) != 0) {
                errorsBuilder.add(String.format("Steuersatz stimmt nicht; Gutschrift: %s, Angebot: %s, " +
                                                        "Differenz: %s",
                                                BigDecimalHelper.asString(vatInVoucher, 2),
                                                BigDecimalHelper.asString(vatInQuotation, 2),
                                                BigDecimalHelper.asString(vatDifference, 2)
                ));
            }

            // (3) check cost center
            final String costCenterInPDF = StringUtils.trimToEmpty(invoicePdfExtraction.getCostCenter());
            final LocalDate projectExecutionStartDate = firstMeasurement.getProjectExecutionStartDate();
            final User assignedUser = firstMeasurement.getAssignedUser();
            // When no cost center is found for the user at the execution start date, "n/a" is
            // used, so any non-blank cost center in the PDF is then reported as a mismatch.
            final String costCenterOfUser = StringUtils.trimToEmpty(
                    EmployeeHelper.currentCostCenterNotFailing(assignedUser, projectExecutionStartDate).orElse("n/a")
            );
            final String measurementNumber = firstMeasurement.getMeasurementNumber();
            // A blank cost center in the PDF skips the check; the comparison ignores case.
            if (StringUtils.isNotBlank(costCenterInPDF) && !StringUtils.equalsIgnoreCase(costCenterInPDF,
                                                                                         costCenterOfUser
            )) {
                errorsBuilder.add(String.format("Kostenstelle stimmt nicht; Gutschrift: %s, Aufmaß (%s): %s",
                                                costCenterInPDF,
                                                measurementNumber,
                                                costCenterOfUser
                ));
            }
        }

        // (4) check uploaded measurements
        for (final Measurement measurement : measurements) {
            final MeasurementState measurementState = measurement.getMeasurementState();
            final EMeasurementState eMeasurementState = measurementState.getMeasurementState();
            final String measurementStateDE = messageService.getDE(eMeasurementState);

            // A measurement in a state outside AVAILABLE_FOR_INVOICE_NON_B2B is recorded as
            // unavailable with its own message, not as a global error, and is left out of the
            // invoice validation below.
            if (!EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B.contains(eMeasurementState)) {
                final String message = String.format("Aufmaß: %s nicht zur Fakturierung verfügbar, Status: %s",
                                                     measurement.getMeasurementNumber(),
                                                     measurementStateDE
                );
                uploadMeasurementValidationResultBuilder.add(UploadMeasurementValidationResult.of(false,
                                                                                                  measurement,
                                                                                                  ImmutableList.of(
                                                                                                          message)
                ));
                continue;
            }

            uploadMeasurementValidationResultBuilder.add(UploadMeasurementValidationResult.of(true,
                                                                                              measurement,
                                                                                              ImmutableList.of()
            ));
        }

        // (5) match measurement numbers (expected vs actual)
        final ImmutableSet<String> measurementNumbersInVoucher =
                ImmutableSet.copyOf(invoicePdfExtraction.getMeasurementNumbers());
        final Set<String> measurementNumbersExisting =
                Streams.stream(measurements)
                       .map(Measurement::getMeasurementNumber)
                       .collect(Collectors.toSet());

        // Only numbers named in the PDF but missing from the uploaded measurements are reported;
        // uploaded measurements not named in the PDF raise no error here.
        final Sets.SetView<String> measurementNumberDifference =
                Sets.difference(measurementNumbersInVoucher, measurementNumbersExisting);
        if (!measurementNumberDifference.isEmpty()) {
            final ImmutableSet<String> measurementNumbersNotFound = measurementNumberDifference.immutableCopy();
            final String measurementNumbersNotFoundText = Joiner.on(", ")
                                                                .skipNulls()
                                                                .join(measurementNumbersNotFound);
            errorsBuilder.add(String.format("Aufmaße nicht gefunden: %s", measurementNumbersNotFoundText));
        }

        // (6) validate invoice
        final ImmutableList<UploadMeasurementValidationResult> measurementValidationResults =
                uploadMeasurementValidationResultBuilder.build();

        final Iterable<Measurement> measurementAvailable =
                measurementValidationResults.stream()
                                            .filter(UploadMeasurementValidationResult::isAvailable)
                                            .map(UploadMeasurementValidationResult::getMeasurement)
                                            .collect(ImmutableList.toImmutableList());

        // The bucket has no invoice and uses IN_ACCOUNTING and INTERNAL_VOUCHER as both old and
        // new values, so the PDF validation runs with no state or type change.
        final InvoiceValidationBucket invoiceValidationBucket =
                InvoiceValidationBucket.of(null,
                                           EInvoiceState.IN_ACCOUNTING, // old
                                           EInvoiceState.IN_ACCOUNTING, // new
                                           EInvoiceType.INTERNAL_VOUCHER, // old
                                           EInvoiceType.INTERNAL_VOUCHER, // new
                                           measurementAvailable,
                                           ImmutableList.of()
                );
        final Iterable<ValidationResult> validationErrors =
                validators.invoiceValidation(invoiceValidationBucket)
                          .validatePDF()
                          .validate();
        // Validator messages are keys that messageService turns into text; they are appended after
        // the checks above.
        Streams.stream(validationErrors)
               .map(ValidationResult::getMessages)
               .flatMap(Streams::stream)
               .map(messageService::get)
               .forEach(errorsBuilder::add);

        final ImmutableList<String> globalErrors = errorsBuilder.build();
        return UploadValidationResult.of(globalErrors, measurementValidationResults);
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public InvoiceMeasurementAutoCompleteResponse availableMeasurements(
            @Nullable final Long stageId,
            @NonNull final String filterText
    ) {
        Quotation stage = null;
        // A null stageId searches with no stage filter; an unknown id fails in byIdFailing.
        if (null != stageId) {
            stage = stageHandler.byIdFailing(stageId);
        }
        final Iterable<Quotation> stages = (null != stage) ? ImmutableSet.of(stage) : ImmutableSet.of();

        final Page<Measurement> availableMeasurements = measurementHandler.availableInvoiceMeasurements(stages, filterText);

        return mapper.mapAutoComplete(availableMeasurements);
    }

    @Transactional(readOnly = true)
    @Nonnull
    @Override
    public NewInvoiceAutoCompleteResponse newInvoiceAutoComplete(
            @NonNull final String filterText
    ) {
        final Iterable<Quotation> quotations = stageHandler.newInvoiceAutoCompleteByText(filterText);
        final Iterable<Measurement> measurements = measurementHandler.newInvoiceAutoCompleteByText(filterText);

        return mapper.mapNewInvoiceAutoComplete(quotations, measurements);
    }

    /**
     * Only invoices in INVOICE_DELETABLE_STATES may be deleted. Links are cleared and the invoice
     * is marked DELETED and saved before handler.delete runs.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon delete(final long id) {
        validateWriteAccess();
        final Invoice invoice = handler.byIdFailing(id);

        final EInvoiceState invoiceState = invoice.getInvoiceState();

        // can only delete state IN_ACCOUNTING
        if (!INVOICE_DELETABLE_STATES.contains(invoiceState)) {
            throw new BusinessRuleValidationException("Rechnungen können nur im Status 'In Faktura' gelöscht werden",
                                                      ImmutableList.of()
            );
        }

        // remove invoice references
        final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(), Sets.newHashSet());
        final Iterable<InvoiceMeasurement> invoiceMeasurements =
                MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(),
                                                                                 Sets.newHashSet()
        );
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

        invoiceMeasurements.forEach(item -> item.setMeasurement(null));  // remove measurements links
        // This calls clear() on the getter itself, so a null collection throws here even though
        // null was replaced by an empty set above.
        invoice.getInvoiceMeasurements().clear(); // remove invoice measurements

        // Invoices closed by this one are reopened, and all their closing fields are reset
        // together.
        closingInvoices.forEach(item -> {
            item.setClosedOn(null);
            item.setClosedByUser(null);
            item.setFlagClosed(false);
            item.setClosedByInvoice(null);
        });
        invoice.getClosedInvoices().clear();

        invoice.setInvoiceState(EInvoiceState.DELETED);
        final Invoice invoiceUpdated = handler.update(invoice);

        // Freed measurements lose their invoice and go back to TEMPORARY so they can be invoiced
        // again.
        measurements.forEach(item -> {
            item.setInvoice(null);
            switchMeasurementState(null, item, EMeasurementState.TEMPORARY);
        });
        measurementHandler.update(measurements);

        final Invoice invoiceDeleted = handler.delete(invoiceUpdated);

        return mapper.map(invoiceDeleted, x -> false);
    }

    /**
     * revert invoice state, removing any invoice links
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon reset(final long id) {
        validateWriteAccess();

        final Invoice invoice = handler.byIdFailing(id);
        final Iterable<InvoiceMeasurement> invoiceMeasurements =
                MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(),
                                                                                 ImmutableList.of()
        );
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

        // (a) invoice
        invoice.setInvoiceStateSince(DateTimeHelper.now());
        invoice.setInvoiceState(EInvoiceState.IN_ACCOUNTING);
        // Resetting clears earlier import errors along with the state.
        invoice.setImportErrors("");

        // (b) invoice - invoice measurement links
        invoiceMeasurements.forEach(item -> {
            item.setInvoice(null);
            item.setMeasurement(null);
        });
        invoice.setInvoiceMeasurements(Sets.newHashSet());

        // (c) measurement - invoice measurement link
        measurements.forEach(item -> {
            item.setInvoice(null);
            item.setInvoiceMeasurements(Sets.newHashSet());
        });
        measurementHandler.update(measurements);

        final Invoice invoiceUpdated = handler.update(invoice);

        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated);

        return mapper.map(invoiceUpdated, closedInvoiceFN);
    }

    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon accountById(
            final long id,
            @NonNull final InvoiceAccountRequest request
    ) {
        // The lock is on the class object, so every accountById and accountAndPrintById call in
        // this JVM runs account one at a time, whichever invoice it targets. It does not serialise
        // other JVM instances sharing the database.
        synchronized (InvoiceRouteImpl.class) {
            final Invoice invoiceUpdated3rd = account(id, request);

            final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated3rd);

            return mapper.map(invoiceUpdated3rd, closedInvoiceFN);
        }
    }

    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> accountAndPrintById(
            final long id,
            @NonNull final InvoiceAccountRequest request
    ) {
        // Shares the class-wide lock with accountById, so accounting and printing cannot
        // interleave with another accounting in this JVM. Printing runs inside the lock, so a slow
        // print holds up every other accounting call.
        synchronized (InvoiceRouteImpl.class) {
            Invoice invoice = account(id, request);

            final boolean optionPrint13bParagraph = MoreObjects.firstNonNull(invoice.getOptionPrint13bParagraph(),
                                                                             false
            );
            final boolean optionPrintSubcontractorParagraph =
                    MoreObjects.firstNonNull(invoice.getOptionPrintSubcontractorParagraph(), false);
            final boolean optionPrintStromnetzParagraph = MoreObjects.firstNonNull(
                    invoice.getOptionPrintStromnetzParagraph(),
                    false
            );
            final boolean optionCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionCumulativePrint(), false);
            final boolean optionMeasurementPrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementPrint(),
                                                                            false
            );
            final boolean optionsPrintCumulativeMeasurements = MoreObjects.firstNonNull(
                    invoice.getOptionMeasurementCumulativePrint(),
                    false
            );
            final boolean optionsPrintCumulativeMeasurementsConsiderRemarks = MoreObjects.firstNonNull(
                    invoice.getOptionMeasurementCumulativePrintConsiderRemarks(),
                    false
            );
            final boolean optionIgnoreAddendum = MoreObjects.firstNonNull(invoice.getOptionIgnoreAddendum(), false);

            final String attachments = StringUtils.trimToEmpty(invoice.getAttachments());
            final String additionalAttachments = StringUtils.trimToEmpty(invoice.getAdditionalAttachments());

            final String footerText = StringUtils.trimToEmpty(invoice.getFooterText());

            final Iterable<Long> attachmentIds = MoreObjects.firstNonNull(request.getOptionPrintInvoiceAttachmentIds(), ImmutableSet.of());

            return print(
                    id,
                    optionPrint13bParagraph,
                    optionPrintSubcontractorParagraph,
                    optionPrintStromnetzParagraph,
                    optionCumulativePrint,
                    optionMeasurementPrint,
                    attachments,
                    additionalAttachments,
                    footerText,
                    optionsPrintCumulativeMeasurements,
                    optionsPrintCumulativeMeasurementsConsiderRemarks,
                    optionIgnoreAddendum,
                    attachmentIds
            );
        }
    }

    /**
     * Cancels an invoice in a chosen period. For voucher-creating types, when the request asks for
     * it, a customer voucher is created, linked both ways and accounted.
     */
    @Override
    @Transactional
    @Nonnull
    public InvoiceCommon cancelById(
            final long id,
            @NonNull final InvoiceCancelRequest request
    ) {
        validateWriteAccess();

        final Invoice invoice = handler.byIdFailing(id);
        final EInvoiceType invoiceType = invoice.getInvoiceType();

        final LocalDate postingDate = invoice.getPostingDate();
        // The range is closed at both ends, from the posting date to the current month. A null
        // posting date makes Range.closed throw.
        final Range<LocalDate> allowedCancellationPeriod = Range.closed(postingDate, DateTimeHelper.thisMonth());

        // A missing period defaults to the current month, which always lies at the top of the
        // allowed range.
        final LocalDate cancellationPeriod = MoreObjects.firstNonNull(request.getCancellationPeriod(),
                                                                      DateTimeHelper.thisMonth()
        );
        // A period before the posting date or after the current month is refused.
        if (!allowedCancellationPeriod.contains(cancellationPeriod)) {
            throw new BusinessRuleValidationException("Stornoperiode muss im Bereich [BuchungsDatum - Heute] liegen",
                                                      ImmutableList.of()
            );
        }

        final Invoice invoiceUpdated = applyCancelState(invoice, request);

        // remove references to closed invoices
        final Invoice invoiceUpdated2nd = applyClosingInvoices(invoiceUpdated);

        final boolean optionCreateCustomerVoucher =
                MoreObjects.firstNonNull(request.getOptionCreateCustomerVoucher(), false);

        // Both the request option and the invoice type must allow a voucher; other types are
        // cancelled without one.
        if (optionCreateCustomerVoucher && INVOICE_CANCELLATION__VOUCHER_CREATE_INVOICE_TYPES.contains(invoiceType)) {
            // create a new voucher
            final Invoice voucher = entityFactory.invoice();

            // merge the cancelled invoice into the voucher and link both
            final Invoice voucherMerged = mapper.mergeAsVoucher(invoiceUpdated2nd, voucher);
            // The cancelled invoice and the voucher reference each other.
            invoiceUpdated2nd.setReferencedByInvoice(voucherMerged);
            voucherMerged.setReferencedByInvoice(invoiceUpdated2nd);

            final Invoice voucherUpdated = handler.update(voucher);

            // The voucher is accounted with today's date and no extra step.
            applyAccountingAndPersist(voucherUpdated, DateTimeHelper.today(), NO_OP);
        }

        // cancel the invoice
        final Invoice invoiceUpdated3rd = handler.update(invoiceUpdated2nd);

        // apply the new state to the invoice's measurements (if any)
        final Iterable<Measurement> measurementsWithNewState = applyMeasurementState(invoiceUpdated3rd,
                                                                                     ImmutableList.of()
        );
        // Each measurement is saved on its own, after the cancelled invoice is saved.
        measurementsWithNewState.forEach(measurementHandler::update);

        final Function<Invoice, Boolean> closedInvoiceFN = closedInvoiceFN(invoiceUpdated3rd);

        return mapper.map(invoiceUpdated3rd, closedInvoiceFN);
    }

    /**
     * If {@link Invoice} needs to be sent to the DMS, create it
     *
     * @param invoice invoice to be sent to the DMS
     * @return the invoice patched with its DMS export state
     */
    @Nonnull
    private Invoice pushToDMS(@NonNull final Invoice invoice) {
        final EInvoiceType invoiceType = invoice.getInvoiceType();
        final EInvoiceState invoiceState = invoice.getInvoiceState();

        final Quotation stage = invoice.getQuotation();
        // The return value is not used; the call only reads the stage's customer.
        stage.getCustomer();

        final Path folderPathNormal = folderPath(invoiceType, false);

        // Only enabled configuration, accounted or cancelled state, and a type in
        // DMS_PUSH__INVOICE_TYPES lead to a push. Otherwise, or when storing fails, the invoice is
        // marked NOT_EXPORTED.
        if (enaioConfig.isEnabled() &&
                DMS_PUSH__INVOICE_STATES.contains(invoiceState) &&
                DMS_PUSH__INVOICE_TYPES.contains(invoiceType)) {
            final InvoiceDMSResult invoiceDMSResult = pushToDMS(invoice, folderPathNormal);
            if (invoiceDMSResult.isStored()) {
                // Records who accounted the invoice, the time, the stored path and the net total
                // along with EXPORTED.
                return handler.patchDMSStore(
                        invoice, invoice.getAccountedByUser(), DateTimeHelper.now(),
                        StringUtils.trimToEmpty(invoiceDMSResult.getFullPath()),
                        invoice.getTotalValueNet(), EInvoiceExportState.EXPORTED
                );
            }
        }

        return handler.patchDMSStore(invoice, EInvoiceExportState.NOT_EXPORTED);
    }
}

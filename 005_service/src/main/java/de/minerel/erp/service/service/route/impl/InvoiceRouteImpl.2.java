package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.invoice.InvoicePositionUpdateItem;
import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionUpdateBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionsUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.invoice.InvoiceCalculators;
import de.minerel.erp.service.service.calculator.measurement.MeasurementCalculators;
import de.minerel.erp.service.service.handler.InvoiceAttachmentHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.mapper.MeasurementMapper;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.pdf.ImageToPdfConverter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@SuppressWarnings("UnstableApiUsage")
public class InvoiceRouteImpl implements InvoiceRoute {

    static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();

    private final InvoiceAttachmentHandler invoiceAttachmentHandler;
    private final MessageService messageService;
    private final InvoiceMapper mapper;
    private final InvoiceHandler handler;
    private final MeasurementMapper measurementMapper;
    private final InvoiceCalculators invoiceCalculators;
    private final MeasurementCalculators measurementCalculators;
    private final StageHandler stageHandler;
    private final MeasurementHandler measurementHandler;
    private final ImageToPdfConverter imageToPdfConverter;

    @Nonnull
    private InvoiceCommon updateInvoice(@NonNull final Invoice invoice, @NonNull final InvoiceUpdateRequest updateRequest) {
        final Quotation stage = this.stageHandler.byIdFailing(updateRequest.getQuotationId());

        // Accountability check
        this.validateAccountability(invoice, stage, updateRequest);

        // merge into JPA entity, and also fill missing MeasurementPositions
        final Map<InvoicePositionUpdateItem, MeasurementPosition> updateItemMeasurementPositionMap = this.createMissingMeasurementPositions(invoice, stage, updateRequest);
        // Built after createMissingMeasurementPositions so it sees the measurements and positions
        // that were just saved.
        final InvoiceUpdateBucket updateBucket = this.updateBucket(invoice, stage, updateRequest);
        // A new invoice has no id; creating one of type CUSTOMER_VOUCHER this way is rejected
        // before anything is merged or saved.
        if (null == invoice.getId() && EInvoiceType.CUSTOMER_VOUCHER == updateBucket.getInvoiceType()) {
            throw new BusinessRuleValidationException("Keine manuelle Erstellung von Kundengutschriften möglich", ImmutableList.of());
        }
        // A null position list is treated as empty, so an update without positions still runs the
        // merge and calculations.
        final List<InvoicePositionUpdateItem> invoicePositions = MoreObjects.firstNonNull(updateRequest.getInvoicePositions(), ImmutableList.of());
        final InvoicePositionsUpdateBucket invoicePositionsUpdateBucket = this.positionUpdateBuckets(updateBucket, updateItemMeasurementPositionMap, invoicePositions);
        final Invoice invoiceMerged = this.mapper.merge(updateBucket, invoicePositionsUpdateBucket);
        // very important: mark export as 'not exported'
        invoiceMerged.setDmsExportState(EInvoiceExportState.NOT_EXPORTED);
        invoiceMerged.setDmsCompanyGroupExportState(EInvoiceExportState.NOT_EXPORTED);
        invoiceMerged.setFileStoreExportState(EInvoiceExportState.NOT_EXPORTED);
        final Invoice invoiceUpdated = this.handler.update(invoiceMerged);

        // calculations
        final Iterable<Invoice> cumulativeInvoices = this.cumulativeInvoices(invoiceUpdated);
        this.invoiceCalculators.standard().calculateAndApply(invoiceUpdated, cumulativeInvoices, false);
        // This reads the state of the entity passed in, not invoiceUpdated; an invoice with no
        // state or UNKNOWN moves to IN_ACCOUNTING with the current time.
        final EInvoiceState currentInvoiceState = invoice.getInvoiceState();
        if (null == currentInvoiceState || Objects.equals(EInvoiceState.UNKNOWN, currentInvoiceState)) {
            invoice.setInvoiceState(EInvoiceState.IN_ACCOUNTING);
            invoice.setInvoiceStateSince(DateTimeHelper.now());
        }

        final Invoice invoiceEmitted = this.updateAndEmitMessage(invoiceUpdated);

        // Measurement states are derived from the emitted invoice, including measurements removed
        // from it, and each changed measurement is saved separately.
        final Iterable<Measurement> measurementsWithNewState = this.applyMeasurementState(invoiceEmitted, updateBucket.getMeasurementsToRemove());
        measurementsWithNewState.forEach(this.measurementHandler::update);

        // The mapper receives a function that decides per invoice whether it counts as closed
        // relative to this invoice.
        final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(invoiceEmitted);
        return this.mapper.map(invoiceEmitted, closedInvoiceFN);

    }

    /**
     * Throws BusinessRuleValidationException with a translated message when the stage type, the
     * stage state or any newly added measurement is not accountable; checks run in that order and
     * the first failure ends the call.
     */
    private void validateAccountability(@NonNull final Invoice invoice, @NonNull final Quotation stage, @NonNull final InvoiceUpdateRequest updateRequest) {
        final EQStageType stageType = stage.getStageType();
        final EQStageState stageState = stage.getStageState();
        final boolean isCommissionableType = Iterables.contains(EQStageType.INVOICE_ACCOUNTABLE_STAGE_TYPES, stageType);

        if (!isCommissionableType) {
            final String notValidStageTypeName = this.messageService.get(stageType);
            final ImmutableList<String> requiredStateTypes = Streams.stream(EQStageType.INVOICE_ACCOUNTABLE_STAGE_TYPES)
                    .map(this.messageService::get)
                    .collect(ImmutableList.toImmutableList());
            final String requiredNames = COMMA_JOINER.join(requiredStateTypes);

            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__NO_VALID_STAGE_TYPE, notValidStageTypeName, requiredNames);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        final boolean isCommissionableStageAndType = Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState);
        if (!isCommissionableStageAndType) {
            final String notValidStageStateName = this.messageService.get(stageState);
            final ImmutableList<String> requiredStateStates = Streams.stream(EQStageState.ACCOUNTABLE_STAGE_STATES)
                    .map(this.messageService::get)
                    .collect(ImmutableList.toImmutableList());
            final String requiredStateNames = COMMA_JOINER.join(requiredStateStates);

            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__NO_VALID_STAGE_STATE, notValidStageStateName, requiredStateNames);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        // A null B2B flag counts as non-B2B.
        final boolean flagB2B = Objects.equals(stage.getFlagB2B(), Boolean.TRUE);   // checks if B2B or not

        // measurements already assigned to the invoice
        final Set<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Set<Long> measurementIdsInInvoice = invoiceMeasurements.stream()
                .map(InvoiceMeasurement::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        final Set<Long> measurementIdsInRequest = ImmutableSet.copyOf(MoreObjects.firstNonNull(updateRequest.getMeasurementIds(), ImmutableList.of()));

        // Get only measurements which are not assigned yet
        final Set<Long> measurementIdsNew = Sets.difference(measurementIdsInRequest, measurementIdsInInvoice);
        final Iterable<Measurement> measurements = this.measurementHandler.allByIds(measurementIdsNew);

        final ImmutableList.Builder<Pair<String, EMeasurementState>> measurementNumbersNotAvailableBuilder = ImmutableList.builder();
        for (final Measurement measurement : measurements) {
            final MeasurementState measurementState = measurement.getMeasurementState();
            // Measurements without a state are not checked and count as accountable.
            if (null == measurementState) // TODO WARNING we skip check if there is no measurement state
                continue;
            final EMeasurementState eMeasurementState = measurementState.getMeasurementState();
            // The allowed states depend on whether the stage is B2B.
            final Iterable<EMeasurementState> allowedMeasurementStates = flagB2B ? EMeasurementState.AVAILABLE_FOR_INVOICE_B2B : EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B;
            if (!Iterables.contains(allowedMeasurementStates, eMeasurementState)) {
                measurementNumbersNotAvailableBuilder.add(Pair.of(measurement.getMeasurementNumber(), eMeasurementState));
            }
        }
        final ImmutableList<Pair<String, EMeasurementState>> measurementNumbersNotAvailable = measurementNumbersNotAvailableBuilder.build();
        if (!Iterables.isEmpty(measurementNumbersNotAvailable)) {
            // A linked set keeps the measurement order and drops identical "number: state"
            // entries.
            final Set<String> detailMessages = Sets.newLinkedHashSet();
            for (final Pair<String, EMeasurementState> pair : measurementNumbersNotAvailable) {
                final String measurementNumber = pair.getLeft();
                final EMeasurementState measurementState = pair.getRight();
                final String translatedMeasurementState = this.messageService.get(measurementState);
                detailMessages.add(String.format("%s: %s", measurementNumber, translatedMeasurementState));
            }
            final String detailMessage = COMMA_JOINER.join(detailMessages);
            final String message = this.messageService.get(EMessageKey.RULE_INVOICE__MEASUREMENTS_NOT_ACCOUNTABLE, detailMessage);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }
    }

    @Nonnull
    private Map<InvoicePositionUpdateItem, MeasurementPosition> createMissingMeasurementPositions(@NonNull final Invoice invoice, @NonNull final Quotation quotation, @NonNull final InvoiceUpdateRequest updateRequest) {

        final List<QuotationPosition> quotationPositions = this.stageHandler.allQuotationPositionsByQuotationNumberFailing(quotation, true);

        // The update bucket and position buckets are built once here only to find which
        // measurements need positions; updateInvoice builds them again afterwards with the
        // resolved position map.
        final InvoiceUpdateBucket updateBucket = this.updateBucket(invoice, quotation, updateRequest);
        final List<InvoicePositionUpdateItem> invoicePositions = MoreObjects.firstNonNull(updateRequest.getInvoicePositions(), ImmutableList.of());
        final InvoicePositionsUpdateBucket invoicePositionsUpdateBucket = this.positionUpdateBuckets(updateBucket, ImmutableMap.of(), invoicePositions);
        final Multimap<Measurement, InvoicePositionUpdateBucket> measurementInvoicePositionUpdateBuckets = invoicePositionsUpdateBucket.getMeasurementInvoicePositionUpdateBuckets();

        // ImmutableMap.Builder.build() throws on duplicate keys, so the same update item must not
        // appear under two measurements.
        final ImmutableMap.Builder<InvoicePositionUpdateItem, MeasurementPosition> allMeasurementPosBuilder = ImmutableMap.builder();

        // loop over all Measurements
        for (final Map.Entry<Measurement, Collection<InvoicePositionUpdateBucket>> entry : measurementInvoicePositionUpdateBuckets.asMap().entrySet()) {
            final Measurement measurement = entry.getKey();
            final Collection<InvoicePositionUpdateBucket> invoicePositionUpdateBuckets = entry.getValue();
            final ImmutableList.Builder<MeasurementPositionUpdateBucket> measurementPositionUpdateBucketsBuilder = ImmutableList.builder();

            // The three maxima are computed per measurement from the positions in this request
            // only, so numbering continues after the highest value seen among them, not across the
            // whole measurement.
            int maxSequenceNumberStandard = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getSequenceNumberMeasurementStandard)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);
            int maxSequenceNumberTransposed = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getSequenceNumberMeasurementTransposed)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);
            int maxColumnIndexTransposed = invoicePositionUpdateBuckets.stream()
                    .map(InvoicePositionUpdateBucket::getMeasurementPosition)
                    .filter(Objects::nonNull)
                    .map(MeasurementPosition::getColumnIndexTransposed)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);

            // prepare the measurement position create rquest
            final ImmutableMap.Builder<InvoicePositionUpdateItem, MeasurementPosition> localMeasurementPosBuilder = ImmutableMap.builder();
            for (final InvoicePositionUpdateBucket invoicePositionUpdateBucket : invoicePositionUpdateBuckets) {
                final InvoicePositionUpdateItem updateItem = invoicePositionUpdateBucket.getUpdateItem();
                // Every bucket taken from the measurement multimap is expected to carry a
                // MeasurementPosition here; a null one would fail on getId() below.
                final MeasurementPosition measurementPosition = invoicePositionUpdateBucket.getMeasurementPosition();
                // prepare the MeasurementPositionUpdateBucket

                final MeasurementPositionUpdateBucket measurementPositionUpdateBucket = MeasurementPositionUpdateBucket.of(
                        measurementPosition.getId(),
                        measurementPosition,
                        measurement.getAssignedUser(),
                        updateItem.getPositionId(),
                        updateItem.getSurrogatePositionNumber(),
                        updateItem.getAmount(),
                        updateItem.getFactor1(),
                        updateItem.getFactor2(),
                        updateItem.getFactor3(),
                        StringUtils.trimToEmpty(updateItem.getRemarks()),
                        measurementPosition.getAccountingMonth(),
                        MoreObjects.firstNonNull(measurementPosition.getSequenceNumberMeasurementStandard(), maxSequenceNumberStandard++),
                        MoreObjects.firstNonNull(measurementPosition.getSequenceNumberMeasurementTransposed(), maxSequenceNumberTransposed++),
                        MoreObjects.firstNonNull(measurementPosition.getColumnIndexTransposed(), maxColumnIndexTransposed++)
                );

                measurementPositionUpdateBucketsBuilder.add(measurementPositionUpdateBucket);

                localMeasurementPosBuilder.put(updateItem, measurementPosition);
            }

            final ImmutableMap<InvoicePositionUpdateItem, MeasurementPosition> localMeasurementPositions = localMeasurementPosBuilder.build();
            final ImmutableList<MeasurementPositionUpdateBucket> measurementPositionUpdateBuckets = measurementPositionUpdateBucketsBuilder.build();

            // Only update the measurement position, no record changes
            final MeasurementPositionsUpdateBucket measurementPositionsUpdateBucket = new MeasurementPositionsUpdateBucket();
            measurementPositionsUpdateBucket.setMeasurement(measurement);
            measurementPositionsUpdateBucket.setQuotationPositions(quotationPositions);
            measurementPositionsUpdateBucket.setAssignedUser(measurement.getAssignedUser());
            measurementPositionsUpdateBucket.setMeasurementPositionUpdateBuckets(measurementPositionUpdateBuckets);

            // reuse the measurement mapper for merging the positions
            this.measurementMapper.mergeMeasurementPositions(measurementPositionsUpdateBucket);
            // Recalculate after merging so the saved measurement carries totals that include the
            // positions added from the invoice.
            this.measurementCalculators.standard().calculateAndApply(measurement);

            final Measurement measurementUpdated = this.measurementHandler.update(measurement);

            final List<MeasurementPosition> measurementPositionsUpdated = MoreObjects.firstNonNull(measurementUpdated.getMeasurementPositions(), ImmutableList.of());
            // Maps.uniqueIndex throws if two updated positions share a referenceId or if one has a
            // null referenceId, so referenceIds must be unique and set after the measurement
            // update.
            final Map<String, MeasurementPosition> measurementPositionsByReferenceId = Maps.uniqueIndex(measurementPositionsUpdated, MeasurementPosition::getReferenceId);

            // The map is keyed by the request's update items so the invoice merge can link each
            // invoice position to the persisted measurement position rather than the pre-save
            // instance.
            localMeasurementPositions.forEach((updateItem, measurementPosition) -> {
                final String referenceId = measurementPosition.getReferenceId();
                // Positions whose referenceId is not found after the update are left out of the
                // result map, so later steps see no MeasurementPosition for that update item.
                if (measurementPositionsByReferenceId.containsKey(referenceId)) {
                    final MeasurementPosition measurementPositionUpdated = measurementPositionsByReferenceId.get(referenceId);
                    allMeasurementPosBuilder.put(updateItem, measurementPositionUpdated);
                }
            });

        }

        return allMeasurementPosBuilder.build();
    }

    @Override
    @Transactional
    @Nonnull
    public InvoiceAttachmentListCommon createAttachments(final long id, @NonNull final MultipartFile[] multiPartFiles) throws IOException {
        final Invoice invoice = this.handler.byIdFailing(id);

        final ImmutableList.Builder<InvoiceAttachment> invoiceAttachmentBuilder = ImmutableList.builder();
        for (final MultipartFile multiPartFile : multiPartFiles) {
            final String contentType = multiPartFile.getContentType();

            // case PDF
            if (StringUtils.equalsIgnoreCase("application/pdf", contentType)) {
                final InvoiceAttachment invoiceAttachment = this.createInvoiceAttachmentsFromAttachmentUpload(multiPartFile);
                invoiceAttachmentBuilder.add(invoiceAttachment);
            }
            // case JPEG
            else if (StringUtils.equalsIgnoreCase("image/jpeg", contentType)) {
                final InvoiceAttachment invoiceAttachment = this.createInvoiceAttachmentsFromAttachmentUpload(multiPartFile);
                final byte[] imageAsPDF = this.imageToPdfConverter.convertToPdf(multiPartFile);
                this.patchInvoiceAttachment(invoiceAttachment, imageAsPDF);
                invoiceAttachmentBuilder.add(invoiceAttachment);
            }
        }

        final ImmutableList<InvoiceAttachment> invoiceAttachmentsToBeAdded = invoiceAttachmentBuilder.build();
        // Attachments are persisted before being linked to the invoice; both sides of the relation
        // are set so the association is consistent in memory.
        final Iterable<InvoiceAttachment> invoiceAttachmentsUpdated = this.invoiceAttachmentHandler.update(invoiceAttachmentsToBeAdded);
        final Set<InvoiceAttachment> invoiceAttachments = invoice.getInvoiceAttachments();
        // A null attachment set is replaced before adding, so the forEach below can add without a
        // null check.
        if (null == invoiceAttachments) {
            invoice.setInvoiceAttachments(Sets.newHashSet());
        }
        invoiceAttachmentsUpdated.forEach(item -> {
            invoice.getInvoiceAttachments().add(item);
            item.setInvoice(invoice);
        });

        return this.mapper.mapInvoiceAttachments(invoice.getInvoiceAttachments());
    }

}

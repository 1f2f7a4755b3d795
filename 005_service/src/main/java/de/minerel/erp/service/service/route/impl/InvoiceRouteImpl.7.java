package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import de.minerel.erp.common.request.invoice.InvoicePositionCustomUpdateItem;
import de.minerel.erp.common.request.invoice.InvoicePositionMeasurementUpdateItem;
import de.minerel.erp.common.request.invoice.InvoicePositionUpdateItem;
import de.minerel.erp.common.request.invoice.InvoiceSupplementUpdateItem;
import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.eventbus.InvoiceChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoicePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceSupplementUpdateBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceUpdateBucket;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.route.InvoiceRoute;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InvoiceRouteImpl implements InvoiceRoute {

    static final Joiner POSITION_ID_ERROR_MSG_JOINER = Joiner.on(", ").skipNulls();
    private ApplicationEventPublisher applicationEventPublisher;
    private final EntityFactory entityFactory;
    private final InvoiceHandler handler;
    private final TaxKeyHandler taxKeyHandler;
    private final StageHandler stageHandler;
    private final AddressHandler addressHandler;
    private final MeasurementHandler measurementHandler;
    private final UserHandler userHandler;


    /**
     * Builds the update bucket for an invoice from a user provided request
     *
     * @param invoice       invoice entity
     * @param stage         related stage
     * @param updateRequest the update
     *
     * @return never-null update bucket
     */
    private @Nonnull
    InvoiceUpdateBucket updateBucket(@NonNull final Invoice invoice, @NonNull final Quotation stage, @NonNull final InvoiceUpdateRequest updateRequest) {
        final String invoiceTypeCandidate = StringUtils.trimToEmpty(updateRequest.getInvoiceType());
        final EInvoiceType invoiceType = EInvoiceType.lookupFailing(invoiceTypeCandidate);
        final Long primaryResponsibleUserId = updateRequest.getPrimaryResponsibleUserId();
        final User primaryResponsibleUser = (null != primaryResponsibleUserId) ? this.userHandler.byIdFailing(primaryResponsibleUserId) : null;
        final Long assignedSquadId = updateRequest.getAssignedSquadId();
        final User assignedSquad = (null != assignedSquadId) ? this.userHandler.byIdFailing(assignedSquadId) : null;
        final Long invoiceAddressId = updateRequest.getInvoiceAddressId();
        final Long invoiceRefAddressId = updateRequest.getInvoiceRefAddressId();
        final Address invoiceAddress = (null != invoiceAddressId) ? this.addressHandler.byIdFailing(invoiceAddressId) : null;
        final Address invoiceRefAddress = (null != invoiceRefAddressId) ? this.addressHandler.byIdFailing(invoiceRefAddressId) : null;
        final Long financeTaxKeyId = updateRequest.getFinanceTaxKeyId();
        final TaxKey taxKey = (null != financeTaxKeyId) ? this.taxKeyHandler.byIdFailing(financeTaxKeyId) : null;
        final Iterable<Long> measurementIds = updateRequest.getMeasurementIds();
        final Iterable<Measurement> measurements = ImmutableList.copyOf(this.measurementHandler.byIdsFailing(measurementIds));
        // A null list of closing invoice ids is treated as empty, so no lookup runs; measurement
        // ids get no such default and go to the handler as given.
        final Iterable<Long> closingInvoiceIds = MoreObjects.firstNonNull(updateRequest.getClosingInvoiceIds(), ImmutableList.of());
        final Iterable<Invoice> closingInvoices = ImmutableList.copyOf(this.handler.byIdsFailing(closingInvoiceIds));
        // A missing attachment set becomes an empty mutable set rather than null, so later steps
        // can iterate it.
        final Iterable<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), Sets.newHashSet());

        // invoice measurements
        final Iterable<InvoiceMeasurement> invoiceMeasurementsExisting = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableList.of());

        final Set<Measurement> measurementsNeeded = ImmutableSet.copyOf(measurements);
        final Set<Measurement> measurementsKnown = ImmutableSet.copyOf(InvoiceHelper.measurements(invoiceMeasurementsExisting));
        // uniqueIndex throws IllegalArgumentException if two existing invoice measurements point
        // at the same measurement, so the existing links must be one per measurement.
        final Map<Measurement, InvoiceMeasurement> invoiceMeasurementKnownByMeasurement = Maps.uniqueIndex(invoiceMeasurementsExisting, InvoiceMeasurement::getMeasurement);
        // Both differences are live views over immutable sets, so they stay stable while the
        // builder below is filled and can be handed on to the bucket.
        final Sets.SetView<Measurement> measurementsToAdd = Sets.difference(measurementsNeeded, measurementsKnown);
        final Sets.SetView<Measurement> measurementsToRemove = Sets.difference(measurementsKnown, measurementsNeeded);

        final ImmutableSet.Builder<InvoiceMeasurement> invoiceMeasurementBuilder = ImmutableSet.builder();
        // Existing links that are still wanted are reused as they are rather than recreated, so
        // each keeps its identity; only measurements new to the request get a fresh
        // InvoiceMeasurement.
        measurementsKnown
                .stream()
                .filter(item -> !measurementsToRemove.contains(item))
                .forEach(item -> {
                    final InvoiceMeasurement element = invoiceMeasurementKnownByMeasurement.get(item);
                    if (null != element) {
                        invoiceMeasurementBuilder.add(element);
                    }
                });
        // New links are wired to the invoice here, but nothing is persisted in this method; the
        // returned bucket carries them to whatever applies the update.
        measurementsToAdd.forEach(item -> {
            final InvoiceMeasurement invoiceMeasurement = this.entityFactory.invoiceMeasurement();
            invoiceMeasurement.setMeasurement(item);
            invoiceMeasurement.setInvoice(invoice);
            invoiceMeasurementBuilder.add(invoiceMeasurement);
        });
        final ImmutableSet<InvoiceMeasurement> invoiceMeasurements = invoiceMeasurementBuilder.build();

        // Discounts come from the stage, not the request, and are later looked up by addendum
        // number for each measurement position.
        final Iterable<AddendumDiscount> addendumDiscounts = this.stageHandler.allStageDiscounts(stage);

        final Iterable<InvoiceSupplementUpdateBucket> invoiceSupplements = this.invoiceSupplementBuckets(updateRequest);

        // The invoice is passed twice, filling two separate slots of the bucket.
        return InvoiceUpdateBucket.of(updateRequest,
                                      invoice, invoice, stage, primaryResponsibleUser, assignedSquad, invoiceType, invoiceAddress, invoiceRefAddress,
                                      taxKey, measurements, measurementsToAdd, measurementsToRemove, invoiceMeasurements, closingInvoices, invoiceAttachments,
                                      addendumDiscounts, invoiceSupplements);
    }

    private @Nonnull
    Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementBuckets(@NonNull final InvoiceUpdateRequest updateRequest) {
        // A null supplement list yields an empty result; each supplement keeps its request id,
        // which may be null for new entries.
        final List<InvoiceSupplementUpdateItem> invoiceSupplements = MoreObjects.firstNonNull(updateRequest.getInvoiceSupplements(), ImmutableList.of());
        return invoiceSupplements.stream()
                                 .map(item -> InvoiceSupplementUpdateBucket.of(item.getId(), item))
                                 .collect(ImmutableList.toImmutableList());
    }

    private @Nonnull
    InvoicePositionsUpdateBucket positionUpdateBuckets(@NonNull final InvoiceUpdateBucket updateBucket,
                                                       @NonNull final Map<InvoicePositionUpdateItem, MeasurementPosition> updateItemMeasurementPositionMap,
                                                       @NonNull final List<InvoicePositionUpdateItem> updateItems
    ) {
        final Invoice invoice = updateBucket.getEntity();
        final Iterable<InvoicePosition> invoicePositionsCustom = MoreObjects.firstNonNull(invoice.getInvoicePositions(), ImmutableSet.of());
        // Keys are the ids of positions already stored on the invoice; uniqueIndex fails if any
        // stored position has a null id.
        final Map<Long, InvoicePosition> invoicePositionsCustomById = Maps.uniqueIndex(invoicePositionsCustom, InvoicePosition::getId);
        final Iterable<AddendumDiscount> addendumDiscounts = updateBucket.getAddendumDiscounts();
        // Maps addendum number to discount, for example addendum 2 to its stage discount; numbers
        // without an entry fall back to zero below.
        final Map<Long, BigDecimal> addendumDiscountsByAddendumNumber = MapsHelper
                .mapKeyAndValue(addendumDiscounts,
                                AddendumDiscount::getAddendumNumber,
                                QuotationHelper::discount);
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(updateBucket.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);
        // Only measurements linked through the bucket's invoice measurements are indexed, so an
        // update item naming another measurement id is dropped silently in the loop.
        final Map<Long, Measurement> measurementsById = Maps.uniqueIndex(measurements, Measurement::getId);
        final List<MeasurementPosition> measurementPositions = Streams.stream(measurements)
                                                                      .filter(item -> null != item.getMeasurementPositions())
                                                                      .flatMap(item -> item.getMeasurementPositions().stream())
                                                                      .collect(Collectors.toList());
        final Map<Long, MeasurementPosition> measurementPositionsById = Maps.uniqueIndex(measurementPositions, MeasurementPosition::getId);
        // Items without an id are new positions and need no existing match; every non-null id must
        // belong to a position already on this invoice.
        final Set<Long> invoicePositionIdsRequired = ImmutableSet.copyOf(updateItems.stream()
                                                                                    .map(InvoicePositionUpdateItem::getId)
                                                                                    .filter(Objects::nonNull)
                                                                                    .iterator());
        final Set<Long> invoicePositionIdsExisting = invoicePositionsCustomById.keySet();
        final Sets.SetView<Long> invoicePositionCustomIdsNotPresent = Sets.difference(invoicePositionIdsRequired, invoicePositionIdsExisting);
        // All unknown ids are reported together, e.g. "12, 15", rather than failing on the first.
        if (!invoicePositionCustomIdsNotPresent.isEmpty()) {
            final String positionIds = POSITION_ID_ERROR_MSG_JOINER.join(invoicePositionCustomIdsNotPresent);
            throw ResourceNotFoundException.of(InvoicePosition.class.getSimpleName(),
                                               FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_POSITION), FieldNamesFactory.simpleFieldName(EField.ID)),
                                               positionIds);
        }
        // Same check for measurement positions: a referenced position must belong to one of the
        // linked measurements, else the whole update is rejected before any bucket is built.
        final Set<Long> measurementPositionIdsRequired = ImmutableSet.copyOf(updateItems.stream()
                                                                                        .filter(item -> item instanceof InvoicePositionMeasurementUpdateItem)
                                                                                        .map(item -> (InvoicePositionMeasurementUpdateItem) item)
                                                                                        .map(InvoicePositionMeasurementUpdateItem::getMeasurementPositionId)
                                                                                        .filter(Objects::nonNull)
                                                                                        .iterator());
        final Set<Long> measurementPositionIdsExisting = measurementPositionsById.keySet();
        final Sets.SetView<Long> measurementPositionIdsNotPresent = Sets.difference(measurementPositionIdsRequired, measurementPositionIdsExisting);
        if (!measurementPositionIdsNotPresent.isEmpty()) {
            final String positionIds = POSITION_ID_ERROR_MSG_JOINER.join(measurementPositionIdsNotPresent);
            throw ResourceNotFoundException.of(MeasurementPosition.class.getSimpleName(),
                                               FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_POSITIONS), FieldNamesFactory.simpleFieldName(EField.ID)),
                                               positionIds);
        }

        final ImmutableMultimap.Builder<Measurement, InvoicePositionUpdateBucket> measurementUpdateBucketsBuilder = ImmutableMultimap.builder();
        final ImmutableList.Builder<InvoicePositionUpdateBucket> invoicePositionMeasurementUpdateBucketBuilder = ImmutableList.builder();

        // Item order is kept within each measurement and within the custom list; items of any
        // other type are ignored.
        for (final InvoicePositionUpdateItem updateItem : updateItems) {
            final Long id = updateItem.getId();
            InvoicePositionUpdateBucket invoicePositionUpdateBucket;
            if (updateItem instanceof InvoicePositionMeasurementUpdateItem) {
                final InvoicePositionMeasurementUpdateItem invoicePositionMeasurementUpdateItem = (InvoicePositionMeasurementUpdateItem) updateItem;
                final Long measurementId = invoicePositionMeasurementUpdateItem.getMeasurementId();
                final Measurement measurement = measurementsById.get(measurementId);
                if (null != measurement) {
                    final Long measurementPositionId = invoicePositionMeasurementUpdateItem.getMeasurementPositionId();
                    // A null measurement position id means a new position is to be created.
                    final boolean createMeasurementPosition = (null == measurementPositionId);
                    final MeasurementPosition measurementPosition;
                    if (createMeasurementPosition) {
                        // A position prepared earlier for this exact item is reused, otherwise a
                        // fresh entity is made; either way it is forced to addendum 0.
                        measurementPosition = updateItemMeasurementPositionMap.containsKey(updateItem)
                                              ? updateItemMeasurementPositionMap.get(updateItem)
                                              : this.entityFactory.measurementPosition();
                        measurementPosition.setAddendumNumber(0L);
                    } else {
                        // Cannot be null here, because every non-null measurement position id was
                        // checked above.
                        measurementPosition = measurementPositionsById.get(measurementPositionId);
                    }
                    final Long addendumNumber = MeasurementHelper.addendumNumber(measurementPosition, false);
                    // Positions whose addendum has no stage discount get a discount of zero.
                    final BigDecimal discount = addendumDiscountsByAddendumNumber.getOrDefault(addendumNumber, BigDecimal.ZERO);
                    invoicePositionUpdateBucket = InvoicePositionUpdateBucket.of(id, EInvoicePositionType.MEASUREMENT_POSITION, measurementPosition,
                                                                                 invoicePositionMeasurementUpdateItem, createMeasurementPosition, addendumNumber, discount);
                    measurementUpdateBucketsBuilder.put(measurement, invoicePositionUpdateBucket);
                }
            } else if (updateItem instanceof InvoicePositionCustomUpdateItem) {
                final InvoicePositionCustomUpdateItem invoicePositionCustomUpdateItem = (InvoicePositionCustomUpdateItem) updateItem;
                // Custom positions have no measurement position, no addendum and always a zero
                // discount.
                invoicePositionUpdateBucket = InvoicePositionUpdateBucket.of(id, EInvoicePositionType.CUSTOM, null, invoicePositionCustomUpdateItem, false, null, BigDecimal.ZERO);
                invoicePositionMeasurementUpdateBucketBuilder.add(invoicePositionUpdateBucket);
            }
        }
        final ImmutableList<InvoicePositionUpdateBucket> customPositionUpdateBuckets = invoicePositionMeasurementUpdateBucketBuilder.build();

        final ImmutableMultimap<Measurement, InvoicePositionUpdateBucket> measurementUpdateBuckets = measurementUpdateBucketsBuilder.build();

        return InvoicePositionsUpdateBucket.of(invoice, customPositionUpdateBuckets, measurementUpdateBuckets);
    }

    private @Nonnull
    Invoice updateAndEmitMessage(@NonNull final Invoice entity) {
        // The event carries the entity returned by the handler, not the one passed in, so
        // listeners see the updated state.
        final Invoice itemUpdated = this.handler.update(entity);
        this.applicationEventPublisher.publishEvent(InvoiceChangeMessage.of(this, itemUpdated));
        return itemUpdated;
    }

    private @Nonnull
    Pair<String, byte[]> generateInvoiceWithStoredParams(@NonNull final Invoice invoice) {
        // Every unset print option defaults to false, so a null flag never reaches the generator.
        final Boolean optionPrint13bParagraph = MoreObjects.firstNonNull(invoice.getOptionPrint13bParagraph(), false);
        final Boolean optionPrintSubcontractorParagraph = MoreObjects.firstNonNull(invoice.getOptionPrintSubcontractorParagraph(), false);
        final Boolean optionPrintStromnetzParagraph = MoreObjects.firstNonNull(invoice.getOptionPrintStromnetzParagraph(), false);
        final Boolean optionCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionCumulativePrint(), false);
        final Boolean optionMeasurementPrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementPrint(), false);
        final Boolean optionMeasurementCumulativePrint = MoreObjects.firstNonNull(invoice.getOptionMeasurementCumulativePrint(), false);
        final Boolean optionMeasurementCumulativePrintConsiderRemarks = MoreObjects.firstNonNull(invoice.getOptionMeasurementCumulativePrintConsiderRemarks(), false);
        final Boolean optionIgnoreAddendum = MoreObjects.firstNonNull(invoice.getOptionIgnoreAddendum(), false);
        final String attachments = StringUtils.trimToEmpty(invoice.getAttachments());
        final String additionalAttachments = StringUtils.trimToEmpty(invoice.getAdditionalAttachments());
        final String footerText = StringUtils.trimToEmpty(invoice.getFooterText());
        final Set<InvoiceAttachment> invoiceAttachments = MoreObjects.firstNonNull(invoice.getInvoiceAttachments(), ImmutableSet.of());
        // Only attachments whose print flag is exactly Boolean.TRUE are included; null or false
        // flags are skipped. The identity comparison relies on the flag being the cached
        // Boolean.TRUE instance.
        final ImmutableSet<Long> attachmentIds = invoiceAttachments
                .stream()
                .filter(item -> Boolean.TRUE == item.getOptionPrint())
                .map(InvoiceAttachment::getId)
                .collect(ImmutableSet.toImmutableSet());

        return this.generateInvoice(invoice, optionPrint13bParagraph, optionPrintSubcontractorParagraph, optionPrintStromnetzParagraph, optionCumulativePrint,
                                    optionMeasurementPrint, attachments, additionalAttachments, footerText,
                                    optionMeasurementCumulativePrint, optionMeasurementCumulativePrintConsiderRemarks, optionIgnoreAddendum,
                                    attachmentIds);
    }

}

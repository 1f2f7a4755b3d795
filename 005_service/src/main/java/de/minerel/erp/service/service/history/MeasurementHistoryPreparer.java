/*
 * Builds the change history of a measurement. snapShot flattens a measurement into three maps
 * keyed by history field: its own fields, its release order, and one map per position keyed by
 * position id. difference takes a fresh snapshot of the same measurement and first adds notes for
 * creation, import, copy or a move to another quotation, judged by the two ids and the quotation
 * id. It then diffs the common fields, each position and the release order, in that order. Every
 * field diff passes through createIfChanged, which drops changes that disappear under a type-aware
 * comparison, and every item is filled in by createHistoryItem.
 */
package de.minerel.erp.service.service.history;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.HistoryHelper;
import de.minerel.erp.service.model.internal.history.EMeasurementHistoryField;
import de.minerel.erp.service.model.internal.history.MeasurementHistorySnapShot;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.history.type.EHistoryEntityAction;
import de.minerel.erp.service.model.jpa.history.type.EHistoryOperation;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose collaborators arrive through the constructor. Its fields never change after
 * construction, so snapshots exist only in the caller between the snapShot and difference calls.
 */
@Service
public class MeasurementHistoryPreparer
        extends HistoryPreparer<Measurement, MeasurementHistorySnapShot>
{
    /**
     * Supplies the HistoryItem instances that createHistoryItem fills; this is the only way items
     * are obtained here.
     */
    private final EntityFactory  entityFactory;
    private final MessageService messageService;

    public MeasurementHistoryPreparer(final EntityFactory entityFactory, final MessageService messageService)
    {
        this.entityFactory = entityFactory;
        this.messageService = messageService;
    }

    /**
     * Stores the ids and numbers of related objects in the maps, not the related objects
     * themselves. Each common key is put even when its value is null, so a missing user, quotation
     * or invoice appears as a null value rather than as a missing key.
     */
    @Override
    @Nonnull
    public MeasurementHistorySnapShot snapShot(@NonNull final Measurement measurement)
    {
        // common fields
        Map<EMeasurementHistoryField, Object> historyState = Maps.newLinkedHashMap();

        historyState.put(EMeasurementHistoryField.MEASUREMENT_NUMBER, measurement.getMeasurementNumber());

        final User assignedUser = measurement.getAssignedUser();

        // A null assigned user still yields all three user keys with null values. Assigning a user
        // later therefore shows as an UPDATE from an empty old value, not as an added key.
        historyState.put(EMeasurementHistoryField.ASSIGNED_USER__ID, (null != assignedUser) ? assignedUser.getId() : null);
        historyState.put(EMeasurementHistoryField.ASSIGNED_USER__USERNAME, (null != assignedUser) ? assignedUser.getUsername() : null);
        historyState.put(EMeasurementHistoryField.ASSIGNED_USER__FULL_NAME, (null != assignedUser) ? assignedUser.getFullName() : null);

        final Quotation quotation = measurement.getQuotation();

        // This id is what difference compares to detect that the measurement moved to another
        // quotation.
        historyState.put(EMeasurementHistoryField.QUOTATION__ID, (null != quotation) ? quotation.getId() : null);
        historyState.put(EMeasurementHistoryField.QUOTATION__QUOTATION_NUMBER, (null != quotation) ? quotation.getQuotationNumber() : null);

        final Invoice invoice = measurement.getInvoice();

        historyState.put(EMeasurementHistoryField.INVOICE__ID, (null != invoice) ? invoice.getId() : null);
        historyState.put(EMeasurementHistoryField.INVOICE__INVOICE_NUMBER, (null != invoice) ? invoice.getInvoiceNumber() : null);

        // A missing state object and a missing state value both end up as UNKNOWN, so this key
        // never holds null.
        MeasurementState measurementState = Optional.ofNullable(measurement.getMeasurementState()).orElse(new MeasurementState());
        EMeasurementState measurementStateE = Optional.ofNullable(measurementState.getMeasurementState()).orElse(EMeasurementState.UNKNOWN);
        historyState.put(EMeasurementHistoryField.MEASUREMENT_STATE__MEASUREMENT_STATE, measurementStateE);
        historyState.put(EMeasurementHistoryField.MEASUREMENT_TYPE, measurement.getMeasurementType());
        historyState.put(EMeasurementHistoryField.MEASUREMENT_VIEW_TYPE, measurement.getMeasurementViewType());
        historyState.put(EMeasurementHistoryField.REMARKS, measurement.getRemarks());
        historyState.put(EMeasurementHistoryField.REMARKS_INTERNAL, measurement.getRemarksInternal());
        historyState.put(EMeasurementHistoryField.CONSTRUCTION_SITE, measurement.getConstructionSite());
        historyState.put(EMeasurementHistoryField.PERSON_RESPONSIBLE_AT_CUSTOMER, measurement.getPersonResponsibleAtCustomer());
        historyState.put(EMeasurementHistoryField.CUSTOMER_AREA, measurement.getCustomerArea());
        historyState.put(EMeasurementHistoryField.PROJECT_EXECUTION_START_DATE, measurement.getProjectExecutionStartDate());
        historyState.put(EMeasurementHistoryField.PROJECT_EXECUTION_END_DATE, measurement.getProjectExecutionEndDate());
        historyState.put(EMeasurementHistoryField.ACCOUNTING_MONTH, measurement.getAccountingMonth());
        historyState.put(EMeasurementHistoryField.ACCOUNTING_MONTH_PLANNED, measurement.getAccountingMonthPlanned());
        historyState.put(EMeasurementHistoryField.SQUAD_WAGE_OVERALL, measurement.getSquadWageOverall());
        historyState.put(EMeasurementHistoryField.VALUE_OVERALL, measurement.getValueOverall());
        historyState.put(EMeasurementHistoryField.COMPANY_WAGE_OVERALL, measurement.getCompanyWageOverall());
        historyState.put(EMeasurementHistoryField.MATERIAL_PURCHASE_PRICE_OVERALL, measurement.getMaterialPurchasePriceOverall());

        // release order
        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();

        // Without a release order this map is empty. A release order attached later then shows up
        // as added keys and produces CREATE items.
        final Map<EMeasurementHistoryField, Object> releaseOrderState = (null != releaseOrder)
                ? releaseOrder(releaseOrder)
                : ImmutableMap.of();

        // measurement positions
        final List<MeasurementPosition> measurementPositions = measurement.getMeasurementPositions();

        // A null position list gives an empty map, which difference treats the same as a
        // measurement without positions.
        final Map<Long, Map<EMeasurementHistoryField, Object>> positionsState = (null != measurementPositions)
                ? positions(measurementPositions)
                : ImmutableMap.of();

        // The id may be null. difference reads a null previous id combined with a non-null current
        // id as the measurement having just been created.
        final Long id = measurement.getId();

        return MeasurementHistorySnapShot.of(id, historyState, releaseOrderState, positionsState);
    }

    /** *********************************************************************************************************************************
     *
     * DIFFERENCE
     *
     ***********************************************************************************************************************************/

    @Override
    @Nonnull
    public List<HistoryItem> difference(@NonNull final MeasurementHistorySnapShot measurementHistorySnapShotPrevious, @NonNull final Measurement measurement)
    {
        // The current state is captured with the same routine as the previous one, so the common
        // fields of both sides have the same key set.
        final MeasurementHistorySnapShot measurementHistorySnapShotCurrent = snapShot(measurement);

        // measurement state
        final Map<EMeasurementHistoryField, Object> measurementStatePrevious = measurementHistorySnapShotPrevious.getMeasurementState();
        final Map<EMeasurementHistoryField, Object> measurementStateCurrent = measurementHistorySnapShotCurrent.getMeasurementState();

        // common
        final Long                    measurementId     = measurement.getId();
        final ImmutableList.Builder<HistoryItem> historyItemBuilder = ImmutableList.builder();

        // ids of both snapshots
        final Long previousId = measurementHistorySnapShotPrevious.getId();
        final Long currentId  = measurementHistorySnapShotCurrent.getId();

        // Example: a snapshot taken while the id was null, followed by a current id of 42, first
        // writes an import note with the file name if one is set, then a create note with the
        // measurement number. If both ids are null, or the current id is null, no note is added
        // here, but the field diffs below still run.
        if (null == previousId && null != currentId)
        {
            String importFileName = measurement.getImportFileName();
            if (StringUtils.isNotBlank(importFileName))
            {
                historyItemBuilder.add(createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT__IMPORT, "",
                        EMeasurementHistoryField.NOTE, "", importFileName, ""));
            }

            // measurement has just been created
            historyItemBuilder.add(createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT__CREATE, "",
                    EMeasurementHistoryField.NOTE, "", measurement.getMeasurementNumber(), ""));
        }
        else if (null != previousId && null != currentId)
        {
            // The -1L default applies only when the key is missing from a map. A null stored under
            // the key is returned as null, and Objects.equals below treats two nulls as equal.
            final Object stageIdPrevious = measurementStatePrevious.getOrDefault(EMeasurementHistoryField.QUOTATION__ID, -1L);
            final Object stageIdCurrent  = measurementStateCurrent.getOrDefault(EMeasurementHistoryField.QUOTATION__ID, -1L);

            // The id check comes first. When the ids differ, the quotation comparison is skipped,
            // so copy and move are never both noted. Example: previous id 42 and current id 43
            // give a copy note going from the old to the new measurement number.
            if (!previousId.equals(currentId))
            {
                // different ids: the measurement has been copied
                final String measurementNumberPrevious = (String) measurementStatePrevious.getOrDefault(
                        EMeasurementHistoryField.MEASUREMENT_NUMBER, "");
                final String measurementNumberCurrent  = (String) measurementStateCurrent.getOrDefault(
                        EMeasurementHistoryField.MEASUREMENT_NUMBER, "");

                historyItemBuilder.add(
                        createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT__COPY, "",
                                EMeasurementHistoryField.NOTE, measurementNumberPrevious, measurementNumberCurrent, ""));
            }
            else if (!Objects.equals(stageIdPrevious, stageIdCurrent))
            {
                // measurement moved to another quotation
                final String stageNumberPrevious = (String) measurementStatePrevious.getOrDefault(
                        EMeasurementHistoryField.QUOTATION__QUOTATION_NUMBER, "");
                final String stageNumberCurrent  = (String) measurementStateCurrent.getOrDefault(
                        EMeasurementHistoryField.QUOTATION__QUOTATION_NUMBER, "");

                historyItemBuilder.add(
                        createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT__MOVE, "",
                                EMeasurementHistoryField.NOTE, stageNumberPrevious, stageNumberCurrent, ""));
            }
        }

        // 1st take care of the common fields
        historyItemBuilder.addAll(createHistoryItems(measurementId, "", "", measurementStatePrevious, measurementStateCurrent));

        // measurement positions
        final Map<Long, Map<EMeasurementHistoryField, Object>> positionsStatePrevious = measurementHistorySnapShotPrevious.getPositionsState();
        final Map<Long, Map<EMeasurementHistoryField, Object>> positionsStateCurrent  = measurementHistorySnapShotCurrent.getPositionsState();

        // The union visits added, removed and kept positions alike. Guava's view iterates the
        // previous ids first, then the ids found only in the current snapshot, which fixes the
        // order of the position items.
        final Sets.SetView<Long> allIDs = Sets.union(positionsStatePrevious.keySet(), positionsStateCurrent.keySet());

        for (final Long id : allIDs)
        {
            // The position id as text becomes the details of each field item, which tells apart
            // positions with the same SPN; a null id gives an empty string.
            final String details = Objects.toString(id, "");

            // A position missing on one side is compared against an empty map. As a result, all of
            // its non-blank fields become CREATE or DELETE items in createHistoryItems.
            final Map<EMeasurementHistoryField, Object> positionStatePrevious = positionsStatePrevious.getOrDefault(id, ImmutableMap.of());
            final Map<EMeasurementHistoryField, Object> positionStateCurrent  = positionsStateCurrent.getOrDefault(id, ImmutableMap.of());

            // positionState stores SPN and short text under these keys. trimToEmpty turns null or
            // padded values into comparable text, so a missing position yields empty strings here.
            final String previousSPN       = StringUtils.trimToEmpty((String) positionStatePrevious.getOrDefault(EMeasurementHistoryField.MEASUREMENT_POSITION__SPN, ""));
            final String previousShortText = StringUtils.trimToEmpty(
                    (String) positionStatePrevious.getOrDefault(EMeasurementHistoryField.MEASUREMENT_POSITION__SHORT_TEXT, ""));

            final String currentSPN       = StringUtils.trimToEmpty((String) positionStateCurrent.getOrDefault(EMeasurementHistoryField.MEASUREMENT_POSITION__SPN, ""));
            final String currentShortText = StringUtils.trimToEmpty(
                    (String) positionStateCurrent.getOrDefault(EMeasurementHistoryField.MEASUREMENT_POSITION__SHORT_TEXT, ""));

            final boolean hasPreviousId = positionsStatePrevious.containsKey(id);
            final boolean hasCurrentId  = positionsStateCurrent.containsKey(id);

            // clear text of the position: SPN and short text
            final String previousText = String.format("%s: %s", previousSPN, previousShortText);
            final String currentText  = String.format("%s: %s", currentSPN, currentShortText);

            // The note is added before the field items of the same position. Example: a new
            // position with id 5 gets a create note with "10: Wall" as details and new value and
            // "10" as reference, then one CREATE item per non-blank field, each with details "5".
            // A position present on both sides gets no note, only its field diffs.
            if (!hasPreviousId && hasCurrentId)
            {
                // position got added
                historyItemBuilder.add(createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT_POSITION__CREATE,
                        currentText,
                        EMeasurementHistoryField.NOTE, "", currentText, currentSPN));
            }
            else if (hasPreviousId && !hasCurrentId)
            {
                // position got removed
                historyItemBuilder.add(createHistoryItem(measurementId, EHistoryOperation.NOTE, EHistoryEntityAction.MEASUREMENT_POSITION__DELETE,
                        previousText,
                        EMeasurementHistoryField.NOTE, previousText, "", previousSPN));
            }

            // find the differences and add them to the list
            historyItemBuilder.addAll(createHistoryItems(measurementId, details, currentSPN, positionStatePrevious, positionStateCurrent));
        }

        // release order
        final Map<EMeasurementHistoryField, Object> releaseOrderPrevious = measurementHistorySnapShotPrevious.getReleaseOrder();
        final Map<EMeasurementHistoryField, Object> releaseOrderCurrent  = measurementHistorySnapShotCurrent.getReleaseOrder();

        // The release order is diffed last. Its PSS keys exist only while a PSS release order is
        // attached, so attaching or detaching one shows as CREATE or DELETE items for those keys.
        historyItemBuilder.addAll(createHistoryItems(measurementId, "", "", releaseOrderPrevious, releaseOrderCurrent));

        // The list is immutable, and its order is: special notes, common fields, positions in
        // union order, release order.
        return historyItemBuilder.build();
    }

    /** *********************************************************************************************************************************
     *
     * POSITIONS
     *
     ***********************************************************************************************************************************/

    @Nonnull
    private Map<Long, Map<EMeasurementHistoryField, Object>> positions(@NonNull final List<MeasurementPosition> measurementPositions)
    {
        // state of every position, keyed by its id
        final Map<Long, Map<EMeasurementHistoryField, Object>> positionsState = Maps.newLinkedHashMap();

        // Positions are keyed by id, so several positions with the same id, including several with
        // a null id, collapse into one entry holding the last of them.
        measurementPositions.forEach(measurementPosition -> positionsState.put(measurementPosition.getId(), positionState(measurementPosition)));

        return positionsState;
    }

    /** *********************************************************************************************************************************
     *
     * POSITION
     *
     ***********************************************************************************************************************************/

    @Nonnull
    private Map<EMeasurementHistoryField, Object> positionState(@NonNull final MeasurementPosition measurementPosition)
    {
        final Map<EMeasurementHistoryField, Object> positionState = Maps.newLinkedHashMap();

        // difference reads SPN and short text back from these two keys to build the position's
        // readable text and reference.
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__SPN, measurementPosition.getSurrogatePositionNumber());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__SHORT_TEXT, measurementPosition.getShortText());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__AMOUNT, measurementPosition.getAmount());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__FACTOR1, measurementPosition.getFactor1());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__FACTOR2, measurementPosition.getFactor2());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__FACTOR3, measurementPosition.getFactor3());
        positionState.put(EMeasurementHistoryField.MEASUREMENT_POSITION__REMARKS, measurementPosition.getRemarks());

        return positionState;
    }

    @Nonnull
    private Map<EMeasurementHistoryField, Object> releaseOrder(@NonNull final ReleaseOrder releaseOrder)
    {
        // Name and order number are always stored; the PSS id and state are stored only when a PSS
        // release order is present.
        final Map<EMeasurementHistoryField, Object> positionState = Maps.newLinkedHashMap();

        positionState.put(EMeasurementHistoryField.RELEASE_ORDER__NAME, releaseOrder.getName());
        positionState.put(EMeasurementHistoryField.RELEASE_ORDER__ORDER_NUMBER, releaseOrder.getOrderNumber());

        final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();

        if (null != pssReleaseOrder)
        {
            positionState.put(EMeasurementHistoryField.RELEASE_ORDER__PSS_RO__ID, pssReleaseOrder.getPssId());
            positionState.put(EMeasurementHistoryField.RELEASE_ORDER__PSS_RO__STATE, pssReleaseOrder.getPssState());
        }

        return positionState;
    }

    /**
     * Splits the differences between two flat maps into removed, added and differing entries using
     * Guava's Maps.difference, which compares values with equals. createIfChanged then drops pairs
     * whose difference vanishes on a closer comparison. The details and reference text given here
     * are stamped onto every item produced.
     */
    @Nonnull
    private Iterable<? extends HistoryItem> createHistoryItems(@NonNull final Long entityId, @NonNull final String details, @NonNull final String referenceClearText,
                                                              @NonNull final Map<EMeasurementHistoryField, Object> statePrevious, @NonNull final Map<EMeasurementHistoryField, Object> stateCurrent)
    {
        final ImmutableList.Builder<HistoryItem> historyItemBuilder = ImmutableList.builder();

        final MapDifference<EMeasurementHistoryField, Object> difference = Maps.difference(statePrevious, stateCurrent);

        // 1. elements removed
        final Map<EMeasurementHistoryField, Object> differenceRemoved = difference.entriesOnlyOnLeft();

        differenceRemoved.forEach((field, value) -> {
            // Removed and added values are reduced to trimmed toString text before the call. As a
            // result, numbers and dates here skip the helper formatting used for updates, and a
            // null value becomes "" and produces no item.
            final String valueOld = StringUtils.trimToEmpty(MoreObjects.firstNonNull(value, "").toString());

            createIfChanged(entityId, EHistoryOperation.DELETE, details, referenceClearText, field, valueOld, "").ifPresent(historyItemBuilder::add);
        });

        // 2. elements added
        final Map<EMeasurementHistoryField, Object> differenceAdded = difference.entriesOnlyOnRight();

        differenceAdded.forEach((field, value) -> {
            final String valueNew = StringUtils.trimToEmpty(MoreObjects.firstNonNull(value, "").toString());

            createIfChanged(entityId, EHistoryOperation.CREATE, details, referenceClearText, field, "", valueNew).ifPresent(historyItemBuilder::add);
        });

        // 3. elements updated
        final Map<EMeasurementHistoryField, MapDifference.ValueDifference<Object>> differenceUpdated = difference.entriesDiffering();

        // Raw values are passed on so that createIfChanged can compare numbers and dates by value.
        // Example: BigDecimal 1.50 and 1.5 differ under equals and land here, but compareTo finds
        // them equal, so no item is written.
        differenceUpdated.forEach((field, value) -> {
            final Object valueOld = value.leftValue();
            final Object valueNew = value.rightValue();

            createIfChanged(entityId, EHistoryOperation.UPDATE, details, referenceClearText, field, valueOld, valueNew).ifPresent(historyItemBuilder::add);
        });

        return historyItemBuilder.build();
    }

    /** *********************************************************************************************************************************
     *
     * HELPER
     *
     ***********************************************************************************************************************************/

    @Nonnull
    private Optional<HistoryItem> createIfChanged(@NonNull final Long entityId, @NonNull final EHistoryOperation operation, @NonNull final String details,
                                                 @NonNull final String referenceClearText, @NonNull final EMeasurementHistoryField field,
                                                 @Nullable final Object valueOld, @Nullable final Object valueNew)
    {
        boolean isEqual;

        final String valueOldS;
        final String valueNewS;

        // Both sides must be BigDecimal for this branch. If only one is, for example null to 2.5,
        // the string branch compares "" with "2.5" and records an update.
        if (valueOld instanceof BigDecimal && valueNew instanceof BigDecimal)
        {
            final BigDecimal valueOldBD = (BigDecimal) valueOld;
            final BigDecimal valueNewBD = (BigDecimal) valueNew;

            // compareTo ignores scale, so 2.0 and 2.00 count as unchanged. The helper then renders
            // both values for storage.
            isEqual = valueOldBD.compareTo(valueNewBD) == 0;

            valueOldS = BigDecimalHelper.asString(valueOldBD);
            valueNewS = BigDecimalHelper.asString(valueNewBD);
        }
        else if (valueOld instanceof LocalDate && valueNew instanceof LocalDate)
        {
            final LocalDate valueOldLD = (LocalDate) valueOld;
            final LocalDate valueNewLD = (LocalDate) valueNew;

            // Dates are compared on the calendar and written as ISO date text.
            isEqual = valueOldLD.isEqual(valueNewLD);

            valueOldS = DateTimeHelper.toIsoDate(valueOldLD);
            valueNewS = DateTimeHelper.toIsoDate(valueNewLD);
        }
        else if (valueOld instanceof LocalDateTime && valueNew instanceof LocalDateTime)
        {
            final LocalDateTime valueOldLDT = (LocalDateTime) valueOld;
            final LocalDateTime valueNewLDT = (LocalDateTime) valueNew;

            // Date-times are compared on the timeline and written as ISO date-time text.
            isEqual = valueOldLDT.isEqual(valueNewLDT);

            valueOldS = DateTimeHelper.toIsoDateTime(valueOldLDT);
            valueNewS = DateTimeHelper.toIsoDateTime(valueNewLDT);
        }
        else
        {
            // use strings
            valueOldS = StringUtils.trimToEmpty(MoreObjects.firstNonNull(valueOld, "").toString());
            // Any other type, or a mix of types, is compared as trimmed text, with null treated as
            // "".
            valueNewS = StringUtils.trimToEmpty(MoreObjects.firstNonNull(valueNew, "").toString());

            // The comparison ignores case, so "Abc" and " abc" count as unchanged and produce no
            // item.
            isEqual = StringUtils.equalsIgnoreCase(valueOldS, valueNewS);
        }

        // Only a real change produces an item, and its entity action is NONE. This separates field
        // items from the notes built in difference.
        if (!isEqual)
        {
            return Optional.of(createHistoryItem(entityId, operation, EHistoryEntityAction.NONE, details,
                    field, valueOldS, valueNewS, referenceClearText));
        }
        else
        {
            return Optional.empty();
        }
    }

    @Nonnull
    private HistoryItem createHistoryItem(@NonNull final Long entityId, @NonNull final EHistoryOperation operation,
                                         @NonNull final EHistoryEntityAction entityOperation, @NonNull final String details,
                                         @NonNull final EMeasurementHistoryField field, @NonNull final String valueOldS,
                                         @NonNull final String valueNewS, @NonNull final String referenceClearText)
    {
        // The entity class is always MEASUREMENT; every other value comes from the arguments, with
        // the field enum turned into its stored name by HistoryHelper.
        final HistoryItem historyItem = entityFactory.historyItem();

        historyItem.setEntityClass(EEntityClass.MEASUREMENT);
        historyItem.setEntityId(entityId);
        historyItem.setOperation(operation);
        historyItem.setEntityAction(entityOperation);
        historyItem.setField(HistoryHelper.fieldName(field));
        // Each text is cut to its first 250 characters. For example, a 300-character remark keeps
        // only characters 1 to 250 as its old or new value, and shorter text is stored unchanged.
        historyItem.setDetails(StringUtils.left(details, 250));
        historyItem.setValueOld(StringUtils.left(valueOldS, 250));
        historyItem.setValueNew(StringUtils.left(valueNewS, 250));
        historyItem.setReferenceClearText(StringUtils.left(referenceClearText, 250));

        return historyItem;
    }
}

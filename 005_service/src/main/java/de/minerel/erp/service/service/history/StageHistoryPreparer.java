/*
 * Records the tracked state of a quotation stage (a Quotation) and its positions, and turns two
 * such records into history items. snapShot copies stage values, customer, address, contact person
 * and tax key texts, and one value map per position into a StageHistorySnapShot. difference
 * rebuilds a current snapshot from the entity and compares it with a stored one. It first compares
 * the stage map, then walks every position id found on either side, adding a note when a position
 * appears or disappears. It builds one HistoryItem per real field change, each tied to the stage
 * id and created through the injected EntityFactory.
 */
package de.minerel.erp.service.service.history;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.HistoryHelper;
import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.internal.snapshot.StageSnapShotDifference;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.history.type.EHistoryEntityAction;
import de.minerel.erp.service.model.jpa.history.type.EHistoryOperation;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Plugs into HistoryPreparer with Quotation as the tracked entity and StageHistorySnapShot as the
 * stored state; Lombok's RequiredArgsConstructor builds the constructor from the final fields,
 * which Spring uses for injection.
 */
@Service
@RequiredArgsConstructor
public class StageHistoryPreparer extends HistoryPreparer<Quotation, StageHistorySnapShot> {

    /**
     * Source of new HistoryItem instances; historyItem never creates one with new.
     */
    private final EntityFactory entityFactory;
    private final MessageService messageService;

    /**
     * Builds the snapshot in two parts: a flat field-to-value map for the stage head and a map
     * from position id to that position's field map. difference calls this again on the live
     * entity, so both sides of a comparison always come from the same key set.
     */
    @Nonnull
    @Override
    public StageHistorySnapShot snapShot(@NonNull final Quotation stage) {
        // LinkedHashMap keeps the put order below and accepts null values, so a field whose getter
        // returns null is still present as a key with a null value. It then shows up in the
        // comparison as a value change, not as an added or removed key.
        Map<EStageHistoryField, Object> historyState = Maps.newLinkedHashMap();
        historyState.put(EStageHistoryField.STAGE__Q_NUMBER, stage.getQNumber());
        historyState.put(EStageHistoryField.STAGE__ALIAS, stage.getAlias());

        // order value data
        historyState.put(EStageHistoryField.STAGE__ORDER_VALUE, stage.getOrderValue());
        historyState.put(EStageHistoryField.STAGE__ORDER_VALUE_ESTIMATE, stage.getOrderValueEstimate());
        historyState.put(EStageHistoryField.STAGE__BUDGET_OVERDRAFT_PERCENT, stage.getBudgetAllowedOverdraftPercent());
        historyState.put(EStageHistoryField.STAGE__BUDGET_OVERDRAFT_VALUE, stage.getBudgetAllowedOverdraftValue());
        historyState.put(EStageHistoryField.STAGE__ORDER_VALUE_WITH_DISCOUNT, stage.getOrderValueWithDiscount());
        historyState.put(EStageHistoryField.STAGE__GENERAL_DISCOUNT, stage.getGeneralDiscount());
        historyState.put(EStageHistoryField.STAGE__MATERIAL_PERCENTAGE_MIN, stage.getMaterialPercentageMin());
        historyState.put(EStageHistoryField.STAGE__MATERIAL_PERCENTAGE_STANDARD, stage.getMaterialPercentageStandard());
        historyState.put(EStageHistoryField.STAGE__WAGE_PERCENTAGE_MIN, stage.getWagePercentageMin());
        historyState.put(EStageHistoryField.STAGE__WAGE_PERCENTAGE_STANDARD, stage.getWagePercentageStandard());

        // dates / data from the customer
        historyState.put(EStageHistoryField.STAGE__QUOTATION_DATE, stage.getQuotationDate());
        historyState.put(EStageHistoryField.STAGE__QUOTATION_OPENING_DATE, stage.getQuotationOpeningDate());
        historyState.put(EStageHistoryField.STAGE__INQUIRY_DATE, stage.getInquiryDate());
        historyState.put(EStageHistoryField.STAGE__PROCUREMENT_NUMBER, stage.getProcurementNumber());
        historyState.put(EStageHistoryField.STAGE__SUBMISSION_DATE_TIME, stage.getSubmissionDateTime());
        historyState.put(EStageHistoryField.STAGE__FLAG_WITHOUT_SUBMISSION_DEADLINE, stage.getFlagWithoutSubmissionDeadline());
        historyState.put(EStageHistoryField.STAGE__PLANNED_SUBMISSION_DATE, stage.getPlannedSubmissionDate());
        historyState.put(EStageHistoryField.STAGE__SUBMISSION_OF_BID_DATE, stage.getSubmissionOfBidDate());
        historyState.put(EStageHistoryField.STAGE__PLACEMENT_OF_ORDER_DUTY_DATE, stage.getPlacementOfOrderDutyDate());
        historyState.put(EStageHistoryField.STAGE__BINDING_PERIOD_DATE, stage.getBindingPeriodDate());

        // afterwards
        historyState.put(EStageHistoryField.STAGE__COMMISSION_TYPE, stage.getCommissionType());
        historyState.put(EStageHistoryField.STAGE__INQUIRY_TYPE, stage.getInquiryType());
        historyState.put(EStageHistoryField.STAGE__INQUIRY_RECEIVE_TYPE, stage.getInquiryReceiveType());
        historyState.put(EStageHistoryField.STAGE__QUOTATION_SUBMISSION_TYPE, stage.getQuotationSubmissionType());

        // aggregated data after order is put
        historyState.put(EStageHistoryField.STAGE__COMMISSION_DATE, stage.getCommissionDate());
        // The order number field is filled from the primary order number only.
        historyState.put(EStageHistoryField.STAGE__ORDER_NUMBER, stage.getPrimaryOrderNumber());
        historyState.put(EStageHistoryField.STAGE__PROJECT_EXECUTION_START_DATE, stage.getProjectExecutionStartDate());
        historyState.put(EStageHistoryField.STAGE__PROJECT_EXECUTION_END_DATE, stage.getProjectExecutionEndDate());

        // stage documents
        historyState.put(EStageHistoryField.STAGE__HEADLINE_G1, stage.getHeadlineG1());
        historyState.put(EStageHistoryField.STAGE__HEADLINE_G2, stage.getHeadlineG2());
        historyState.put(EStageHistoryField.STAGE__HEADLINE_G3, stage.getHeadlineG3());
        historyState.put(EStageHistoryField.STAGE__HEADLINE_G4, stage.getHeadlineG4());
        historyState.put(EStageHistoryField.STAGE__FLAG_MEASUREMENT_WITHOUT_COMMISSION_NUMBER_ALLOWED, stage.getFlagMeasurementWithoutCommissionNumberAllowed());
        historyState.put(EStageHistoryField.STAGE__FLAG_DISCOUNT_FEE_POSITIONS, stage.getFlagDiscountFeePositions());
        historyState.put(EStageHistoryField.STAGE__FLAG_B2B, stage.getFlagB2B());
        historyState.put(EStageHistoryField.STAGE__ORDER_DESCRIPTION_CUSTOMER, stage.getOrderDescriptionCustomer());
        historyState.put(EStageHistoryField.STAGE__ORDER_DESCRIPTION_INTERNAL, stage.getOrderDescriptionInternal());

        // finance overview
        historyState.put(EStageHistoryField.STAGE__FINANCE_TIME_FOR_PAYMENT, stage.getFinanceTimeForPayment());
        historyState.put(EStageHistoryField.STAGE__FINANCE_CASH_DISCOUNT_TIME1, stage.getFinanceCashDiscountTime1());
        historyState.put(EStageHistoryField.STAGE__FINANCE_CASH_DISCOUNT1, stage.getFinanceCashDiscount1());
        historyState.put(EStageHistoryField.STAGE__FINANCE_CASH_DISCOUNT_TIME2, stage.getFinanceCashDiscountTime2());
        historyState.put(EStageHistoryField.STAGE__FINANCE_CASH_DISCOUNT2, stage.getFinanceCashDiscount2());
        // The VAT field holds the stage's VAT percent, not a computed VAT amount.
        historyState.put(EStageHistoryField.STAGE__FINANCE_VAT, stage.getVatPercent());
        historyState.put(EStageHistoryField.STAGE__FINANCE_DEFAULT_INVOICE_TYPE, stage.getFinanceDefaultInvoiceType());
        historyState.put(EStageHistoryField.STAGE__FINANCE_FLAG_SUBCONTRACTOR, stage.getFinanceFlagSubcontractor());
        historyState.put(EStageHistoryField.STAGE__FINANCE_ROUTING_REFERENCE_ID, stage.getFinanceRoutingReferenceId());

        // stage meta
        historyState.put(EStageHistoryField.STAGE__PDF_EXTRACTOR_TYPE, stage.getPdfExtractType());
        historyState.put(EStageHistoryField.STAGE__STAGE_TYPE, stage.getStageType());
        historyState.put(EStageHistoryField.STAGE__STAGE_STATE, stage.getStageState());
        historyState.put(EStageHistoryField.STAGE__ARCHIVE_REASON, stage.getArchiveReason());

        // stage details
        historyState.put(EStageHistoryField.STAGE__PRICE_WITHOUT_DISCOUNT_SUM, stage.getPriceWithoutDiscountSum());
        historyState.put(EStageHistoryField.STAGE__PRICE_WITH_DISCOUNT_SUM, stage.getPriceWithDiscountSum());
        historyState.put(EStageHistoryField.STAGE__SQUAD_WAGE_SUM, stage.getSquadWageSum());
        historyState.put(EStageHistoryField.STAGE__COMPANY_WAGE_SUM, stage.getCompanyWageSum());
        historyState.put(EStageHistoryField.STAGE__MATERIAL_PURCHASE_PRICE_SUM, stage.getMaterialPurchasePriceSum());
        historyState.put(EStageHistoryField.STAGE__MATERIAL_SELLING_PRICE_SUM, stage.getMaterialSellingPriceSum());
        historyState.put(EStageHistoryField.STAGE__EXTERNAL_SERVICE_PURCHASE_PRICE_SUM, stage.getExternalServicePurchasePriceSum());
        historyState.put(EStageHistoryField.STAGE__EXTERNAL_SERVICE_SELLING_PRICE_SUM, stage.getExternalServiceSellingPriceSum());
        historyState.put(EStageHistoryField.STAGE__WAGE_PERCENTAGE_WEIGHTED_AVERAGE, stage.getWagePercentageWeightedAverage());
        historyState.put(EStageHistoryField.STAGE__MATERIAL_PERCENTAGE_WEIGHTED_AVERAGE, stage.getMaterialPercentageWeightedAverage());
        historyState.put(EStageHistoryField.STAGE__EXTERNAL_SERVICE_PERCENTAGE_WEIGHTED_AVERAGE, stage.getExternalServicePercentageWeightedAverage());
        historyState.put(EStageHistoryField.STAGE__VAT_VALUE_WITHOUT_DISCOUNT_SUM, stage.getVatValueWithoutDiscountSum());
        historyState.put(EStageHistoryField.STAGE__VAT_VALUE_WITH_DISCOUNT_SUM, stage.getVatValueWithDiscountSum());
        historyState.put(EStageHistoryField.STAGE__PRICE_GROSS_WITHOUT_DISCOUNT_SUM, stage.getPriceGrossWithoutDiscountSum());
        historyState.put(EStageHistoryField.STAGE__PRICE_GROSS_WITH_DISCOUNT_SUM, stage.getPriceGrossWithDiscountSum());

        // customer master data
        final Customer customer = stage.getCustomer();
        historyState.putAll(customer(customer, EStageHistoryField.STAGE__CUSTOMER_TEXT));
        final Address address = stage.getAddress();
        historyState.putAll(address(address, EStageHistoryField.STAGE__ADDRESS_TEXT));
        // The invoice customer and invoice address use their own text fields, so changes to them
        // are tracked separately from the main customer and address.
        final Customer customerInvoice = stage.getCustomerInvoice();
        historyState.putAll(customer(customerInvoice, EStageHistoryField.STAGE__CUSTOMER_INVOICE_TEXT));
        final Address customerInvoiceAddress = stage.getCustomerInvoiceAddress();
        historyState.putAll(address(customerInvoiceAddress, EStageHistoryField.STAGE__INVOICE_ADDRESS_TEXT));
        final ContactPerson contactPerson = stage.getContactPerson();
        historyState.putAll(contactPerson(contactPerson, EStageHistoryField.STAGE__CONTACT_PERSON_TEXT));

        // finance detail
        final TaxKey financeTaxKey = stage.getFinanceTaxKey();
        historyState.putAll(taxKey(financeTaxKey));

        final Set<StageNotifyUser> stageNotifyUsers = MoreObjects.firstNonNull(stage.getStageNotifyUsers(), ImmutableSet.of());
        final Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.of());
        final Set<StageSignatureUser> stageSignatureUsers = MoreObjects.firstNonNull(stage.getStageSignatureUsers(), ImmutableSet.of());

        // positions
        final Set<QuotationPosition> positions = MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of());
        final Map<Long, Map<EStageHistoryField, Object>> positionsState = this.positions(positions);

        // Combines the head map and the per-position maps into the stored snapshot type.
        return StageHistorySnapShot.of(historyState, positionsState);
    }

    @Nonnull
    private Map<EStageHistoryField, Object> taxKey(@Nullable final TaxKey financeTaxKey) {
        final ImmutableMap.Builder<EStageHistoryField, Object> builder = ImmutableMap.builder();

        if (null != financeTaxKey) {
            builder.put(EStageHistoryField.STAGE__FINANCE_TAX_KEY_NAME, financeTaxKey.getName());
            builder.put(EStageHistoryField.STAGE__FINANCE_TAX_KEY_VALUE, financeTaxKey.getTaxKey());
            builder.put(EStageHistoryField.STAGE__FINANCE_TAX_KEY_VAT, financeTaxKey.getVat());
        }

        return builder.build();
    }

    @Nonnull
    private Map<EStageHistoryField, Object> contactPerson(@Nullable final ContactPerson contactPerson,
                                                          @NonNull final EStageHistoryField textField) {

        final ImmutableMap.Builder<EStageHistoryField, Object> builder = ImmutableMap.builder();

        if (null != contactPerson) {
            final String text = String.format("%s %s", contactPerson.getFirstName(), contactPerson.getLastName());
            builder.put(textField, text);
        }

        return builder.build();
    }

    @Nonnull
    private Map<EStageHistoryField, Object> address(@Nullable final Address address, @NonNull final EStageHistoryField textField) {
        final ImmutableMap.Builder<EStageHistoryField, Object> builder = ImmutableMap.builder();

        if (null != address) {
            final String text = String.format("%s %s %s", address.getStreet(), address.getStreetNo(), address.getZipCode());
            builder.put(textField, text);
        }

        return builder.build();
    }

    @Nonnull
    private Map<EStageHistoryField, Object> customer(@Nullable final Customer customer, @NonNull final EStageHistoryField textField) {
        final ImmutableMap.Builder<EStageHistoryField, Object> builder = ImmutableMap.builder();

        if (null != customer) {
            builder.put(textField, customer.getName());
        }

        return builder.build();
    }


    /**
     * @param snapshotPrevious A previous stage history snapshot
     * @return a list of history items from an already stored snapshot and its current state
     */
    @Nonnull
    @Override
    public List<HistoryItem> difference(@NonNull final StageHistorySnapShot snapshotPrevious, @NonNull final Quotation stage) {

        // The current state is derived from the entity at call time, so the result describes the
        // change between the stored snapshot and the entity as it is now.
        final StageHistorySnapShot snapshotCurrent = this.snapShot(stage);

        final Map<EStageHistoryField, Object> statePrevious = snapshotPrevious.getStageState();
        final Map<EStageHistoryField, Object> stateCurrent = snapshotCurrent.getStageState();

        // Every item, including those for positions, is stored against the stage id; positions are
        // identified only through the details and reference texts.
        final Long stageId = stage.getId();

        // build stage differences
        final ImmutableList.Builder<HistoryItem> historyItemBuilder = ImmutableList.builder();
        // Head differences get empty details and reference texts, which is how they are told apart
        // from position items that carry the position id.
        final Iterable<StageSnapShotDifference> headDifference = this.snapShotDifferences(statePrevious, stateCurrent);
        historyItemBuilder.addAll(this.historyItems(stageId, "", "", headDifference));

        // build differences of the current stage positions
        final Map<Long, Map<EStageHistoryField, Object>> positionsStatePrevious = snapshotPrevious.getPositionsState();
        final Map<Long, Map<EStageHistoryField, Object>> positionsStateCurrent = snapshotCurrent.getPositionsState();

        // either a new position was added or one position was removed
        final Sets.SetView<Long> allIDs = Sets.union(positionsStatePrevious.keySet(), positionsStateCurrent.keySet());
        for (final Long id : allIDs) {
            // The position id as text becomes the details of every field item for this position.
            final String details = Long.toString(id);
            // A missing side becomes an empty map. For an added position every field then lies
            // only on the right (CREATE), and for a removed one only on the left (DELETE).
            final Map<EStageHistoryField, Object> positionStatePrevious = positionsStatePrevious.getOrDefault(id, ImmutableMap.of());
            final Map<EStageHistoryField, Object> positionStateCurrent = positionsStateCurrent.getOrDefault(id, ImmutableMap.of());

            // getOrDefault returns null, not the default, when the key exists with a null value;
            // trimToEmpty turns that null into an empty string. The casts expect the number and
            // short text to be Strings.
            final String previousSPN = StringUtils.trimToEmpty((String) positionStatePrevious.getOrDefault(EStageHistoryField.STAGE__POSITION__SPN, ""));
            final String previousShortText = StringUtils.trimToEmpty((String) positionStatePrevious.getOrDefault(EStageHistoryField.STAGE__POSITION__SHORT_TEXT, ""));
            final String currentSPN = StringUtils.trimToEmpty((String) positionStateCurrent.getOrDefault(EStageHistoryField.STAGE__POSITION__SPN, ""));
            final String currentShortText = StringUtils.trimToEmpty((String) positionStateCurrent.getOrDefault(EStageHistoryField.STAGE__POSITION__SHORT_TEXT, ""));

            final boolean hasPreviousId = positionsStatePrevious.containsKey(id);
            final boolean hasCurrentId = positionsStateCurrent.containsKey(id);

            // Label such as "01.02: Concrete" for number "01.02" and short text "Concrete"; when
            // both are absent it is just ": ".
            final String previousText = String.format("%s: %s", previousSPN, previousShortText);
            final String currentText = String.format("%s: %s", currentSPN, currentShortText);

            // An id only in the current state means a new position: a NOTE item records the label
            // as the new value and uses the current number as reference.
            if (!hasPreviousId && hasCurrentId) {
                historyItemBuilder.add(this.historyItem(
                    stageId,
                    EHistoryOperation.NOTE,
                    EHistoryEntityAction.STAGE_POSITION__CREATE,
                    currentText,
                    EStageHistoryField.NOTE,
                    "",
                    currentText,
                    currentSPN
                ));
            } else if (hasPreviousId && !hasCurrentId) {
                // An id only in the previous state means a removed position: the NOTE item holds
                // the label as the old value and references the previous number.
                historyItemBuilder.add(this.historyItem(
                    stageId,
                    EHistoryOperation.NOTE,
                    EHistoryEntityAction.STAGE_POSITION__DELETE,
                    previousText,
                    EStageHistoryField.NOTE,
                    previousText,
                    "",
                    previousSPN
                ));
            }

            // new building
            final Iterable<StageSnapShotDifference> positionDifference = this.snapShotDifferences(positionStatePrevious, positionStateCurrent);
            historyItemBuilder.addAll(this.historyItems(stageId, details, currentSPN, positionDifference));
        }

        // Order of the result: head items first, then for each position its create or delete note
        // followed by its field items.
        return historyItemBuilder.build();
    }

    /**
     * @param positions A quotation positions iterables
     * @return An map of quotation positions state
     */
    @Nonnull
    private Map<Long, Map<EStageHistoryField, Object>> positions(@NonNull final Iterable<QuotationPosition> positions) {
        // Keyed by position id in the collection's iteration order; two positions with the same id
        // leave only the later one's state.
        final Map<Long, Map<EStageHistoryField, Object>> positionsState = Maps.newLinkedHashMap();
        positions.forEach(position -> positionsState.put(position.getId(), this.positionState(position)));
        return positionsState;
    }

    /**
     * @param position A single quotation position
     * @return map of a quotation position state
     */
    @Nonnull
    private Map<EStageHistoryField, Object> positionState(@NonNull final QuotationPosition position) {
        // Like the stage map, null values are kept as entries, so each position map always holds
        // the same keys.
        final Map<EStageHistoryField, Object> positionState = Maps.newLinkedHashMap();

        // order sheet
        positionState.put(EStageHistoryField.STAGE__POSITION__G1, position.getGroupingElementLevel1());
        positionState.put(EStageHistoryField.STAGE__POSITION__G2, position.getGroupingElementLevel2());
        positionState.put(EStageHistoryField.STAGE__POSITION__G3, position.getGroupingElementLevel3());
        positionState.put(EStageHistoryField.STAGE__POSITION__G4, position.getGroupingElementLevel4());
        positionState.put(EStageHistoryField.STAGE__POSITION__POSNR, position.getPositionNumber());
        positionState.put(EStageHistoryField.STAGE__POSITION__ALT, position.getAlternativePositionType());
        positionState.put(EStageHistoryField.STAGE__POSITION__SPN, position.getSurrogatePositionNumber());
        positionState.put(EStageHistoryField.STAGE__POSITION__ORDERED_AMOUNT, position.getOrderedAmount());
        positionState.put(EStageHistoryField.STAGE__POSITION__SHORT_TEXT, position.getShortText());
        positionState.put(EStageHistoryField.STAGE__POSITION__LONG_TEXT, position.getLongText());

        // calculation
        positionState.put(EStageHistoryField.STAGE__POSITION__MATERIAL_PP_PU, position.getMaterialWholesalePriceIncludingDiscountPerItem());
        positionState.put(EStageHistoryField.STAGE__POSITION__MATERIAL_PP_AGG, position.getMaterialWholesalePriceIncludingDiscountAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__MATERIAL_PERCENTAGE, position.getMaterialPercentage());
        positionState.put(EStageHistoryField.STAGE__POSITION__MATERIAL_SP_PU, position.getMaterialSellingPricePerUnit());
        positionState.put(EStageHistoryField.STAGE__POSITION__MATERIAL_SP_AGG, position.getMaterialSellingPriceAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__WAGE_PU, position.getSquadWagePerUnit());
        positionState.put(EStageHistoryField.STAGE__POSITION__WAGE_AGG, position.getSquadWageAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__WAGE_FACTOR, position.getWagePercentage());
        positionState.put(EStageHistoryField.STAGE__POSITION__COMPANY_WAGE_PU, position.getCompanyWagePerItem());
        positionState.put(EStageHistoryField.STAGE__POSITION__COMPANY_WAGE_AGG, position.getCompanyWageAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__ES_PP_PU, position.getExternalServicePurchasePricePerUnit());
        positionState.put(EStageHistoryField.STAGE__POSITION__ES_PP_AGG, position.getExternalServicePurchasePriceAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__ES_SURPLUS, position.getExternalServicePercentage());
        positionState.put(EStageHistoryField.STAGE__POSITION__ES_SP_PU, position.getExternalServiceSellingPricePerUnit());
        positionState.put(EStageHistoryField.STAGE__POSITION__ES_SP_AGG, position.getExternalServiceSellingPriceAggregated());
        positionState.put(EStageHistoryField.STAGE__POSITION__PRICE_PU, position.getPricePerUnit());
        positionState.put(EStageHistoryField.STAGE__POSITION__PRICE_AGG, position.getPriceAggregated());

        // details
        positionState.put(EStageHistoryField.STAGE__POSITION__FEE_POSITION, position.getFlagFeePosition());
        positionState.put(EStageHistoryField.STAGE__POSITION__REMARKS, position.getRemarks());
        positionState.put(EStageHistoryField.STAGE__POSITION__BIDDER_COMPLEMENT, position.getBidderComplement());

        // custom fields
        positionState.put(EStageHistoryField.STAGE__POSITION__EXTERNAL_POSITION_NUMBER, position.getPositionNumberExternal());

        return positionState;
    }

    @Nonnull
    private Iterable<HistoryItem> historyItems(
        @NonNull final Long entityId,
        @NonNull final String details,
        @NonNull final String referenceClearText,
        @NonNull final Iterable<StageSnapShotDifference> differences
    ) {
        // Maps each difference to one item with entity action NONE, copying operation, field and
        // string values. The ImmutableSet keeps encounter order and drops items that are equal
        // under HistoryItem's equals.
        return Streams
            .stream(differences)
            .map(item -> this.historyItem(
                entityId,
                item.getOperation(),
                EHistoryEntityAction.NONE,
                details,
                item.getField(),
                item.getValueOldS(),
                item.getValueNewS(),
                referenceClearText
            ))
            .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    public HistoryItem historyItem(
        @NonNull final Long entityId,
        @NonNull final EHistoryOperation operation,
        @NonNull final EHistoryEntityAction entityOperation,
        @NonNull final String details,
        @NonNull final EStageHistoryField field,
        @NonNull final String valueOldS,
        @NonNull final String valueNewS,
        @NonNull final String referenceClearText
    ) {

        // Fills a fresh entity; the caller decides whether it is saved.
        final HistoryItem historyItem = this.entityFactory.historyItem();

        // The entity class is STAGE for position changes too, matching the stage id passed as
        // entity id.
        historyItem.setEntityClass(EEntityClass.STAGE);
        historyItem.setEntityId(entityId);
        historyItem.setOperation(operation);
        historyItem.setEntityAction(entityOperation);
        historyItem.setField(HistoryHelper.fieldName(field));
        // Each text column is cut to its first 250 characters, so a 300-character long text is
        // saved with only those 250; shorter values stay as they are.
        historyItem.setDetails(StringUtils.left(details, 250));
        historyItem.setValueOld(StringUtils.left(valueOldS, 250));
        historyItem.setValueNew(StringUtils.left(valueNewS, 250));
        historyItem.setReferenceClearText(StringUtils.left(referenceClearText, 250));

        return historyItem;
    }

    @Nonnull
    public Iterable<StageSnapShotDifference> snapShotDifferences(
        @NonNull final Map<EStageHistoryField, Object> statePrevious,
        @NonNull final Map<EStageHistoryField, Object> stateCurrent
    ) {

        final ImmutableList.Builder<StageSnapShotDifference> historyItemBuilder = ImmutableList.builder();

        // Maps.difference compares values with equals, so it is a coarse first pass; a type-aware
        // check follows for differing entries.
        final MapDifference<EStageHistoryField, Object> difference = Maps.difference(statePrevious, stateCurrent);

        final Map<EStageHistoryField, Object> differenceRemoved = difference.entriesOnlyOnLeft();
        // Removed values are turned into trimmed strings before the check, so they are compared as
        // text against "". A key removed while its value was null or blank therefore yields no
        // item.
        differenceRemoved.forEach((field, value) -> {
            final String valueOld = StringUtils.trimToEmpty(MoreObjects.firstNonNull(value, "").toString());
            this.stageSnapShotDifference(EHistoryOperation.DELETE, field, valueOld, "")
                .ifPresent(historyItemBuilder::add);
        });

        final Map<EStageHistoryField, Object> differenceAdded = difference.entriesOnlyOnRight();
        // Same as for removals. For a newly added position a blank short text produces no CREATE
        // item, while an amount of 5 produces one with old value "" and new value "5".
        differenceAdded.forEach((field, value) -> {
            final String valueNew = StringUtils.trimToEmpty(MoreObjects.firstNonNull(value, "").toString());
            this.stageSnapShotDifference(EHistoryOperation.CREATE, field, "", valueNew)
                .ifPresent(historyItemBuilder::add);
        });

        // equals is stricter than the later check. BigDecimal 1.0 and 1.00 differ by scale and
        // land here, but compareTo then finds them equal and no item is made. The same holds for
        // "Foo" and "foo " after trimming and case folding.
        final Map<EStageHistoryField, MapDifference.ValueDifference<Object>> differenceUpdated = difference.entriesDiffering();
        differenceUpdated.forEach((field, value) -> {
            // Raw objects are passed so the next method can pick a comparison by type.
            final Object valueOld = value.leftValue();
            final Object valueNew = value.rightValue();
            this.stageSnapShotDifference(EHistoryOperation.UPDATE, field, valueOld, valueNew)
                .ifPresent(historyItemBuilder::add);
        });

        return historyItemBuilder.build();
    }

    /**
     * @param operation State change modifier
     * @param field     the field which state changed
     * @param valueOld  Previous value of type Object
     * @param valueNew  Value that was set as new value
     * @return StageSnapShotDifference item
     */
    @Nonnull
    private Optional<StageSnapShotDifference> stageSnapShotDifference(
        @NonNull final EHistoryOperation operation,
        @NonNull final EStageHistoryField field,
        @Nullable final Object valueOld,
        @Nullable final Object valueNew
    ) {

        // Fields listed as not persisted are dropped before any comparison, whatever the
        // operation.
        if (Iterables.contains(EStageHistoryField.FIELDS_NOT_PERSISTED_IN_HISTORY, field)) {
            return Optional.empty();
        }

        boolean isEqual = false;
        String valueOldS = "";
        String valueNewS = "";

        // The BigDecimal branch applies only when both sides are BigDecimal. Equality ignores
        // scale, so 2.50 and 2.5 count as equal, and both values are formatted by
        // BigDecimalHelper.
        if (valueOld instanceof BigDecimal && valueNew instanceof BigDecimal) {

            final BigDecimal valueOldBD = (BigDecimal) valueOld;
            final BigDecimal valueNewBD = (BigDecimal) valueNew;
            isEqual = valueOldBD.compareTo(valueNewBD) == 0;
            valueOldS = BigDecimalHelper.asString(valueOldBD);
            valueNewS = BigDecimalHelper.asString(valueNewBD);
        } else if (valueOld instanceof LocalDate && valueNew instanceof LocalDate) {

            final LocalDate valueOldLD = (LocalDate) valueOld;
            final LocalDate valueNewLD = (LocalDate) valueNew;
            isEqual = valueOldLD.isEqual(valueNewLD);
            valueOldS = DateTimeHelper.toIsoDate(valueOldLD);
            valueNewS = DateTimeHelper.toIsoDate(valueNewLD);
        } else if (valueOld instanceof LocalDateTime && valueNew instanceof LocalDateTime) {

            // The LocalDateTime branch applies when both values are LocalDateTime; isEqual
            // compares the date-time values, not their representation.
            final LocalDateTime valueOldLDT = (LocalDateTime) valueOld;
            final LocalDateTime valueNewLDT = (LocalDateTime) valueNew;
            isEqual = valueOldLDT.isEqual(valueNewLDT);
            valueOldS = DateTimeHelper.toIsoDateTime(valueOldLDT);
            valueNewS = DateTimeHelper.toIsoDateTime(valueNewLDT);
        } else {
            // Any other pair, including a null on one side or mixed types, is compared as trimmed
            // text ignoring case. For example, old null and new "ABC" become "" and "ABC", which
            // differ, so an item is made.
            valueOldS = StringUtils.trimToEmpty(MoreObjects.firstNonNull(valueOld, "").toString());
            valueNewS = StringUtils.trimToEmpty(MoreObjects.firstNonNull(valueNew, "").toString());
            isEqual = StringUtils.equalsIgnoreCase(valueOldS, valueNewS);
        }

        // Only real changes become differences; an equal pair returns empty.
        if (!isEqual) {
            // Keeps both the raw values and their string forms, and the string forms are what
            // historyItems writes into the history item.
            final StageSnapShotDifference stageSnapShotDifference = StageSnapShotDifference.of(
                operation,
                field,
                valueOld,
                valueNew,
                valueOldS,
                valueNewS
            );
            return Optional.of(stageSnapShotDifference);
        }

        return Optional.empty();
    }
}
